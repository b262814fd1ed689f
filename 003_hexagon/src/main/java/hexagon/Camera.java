/*
 * Moves a first-person camera from keyboard input each tick and publishes the result to the
 * shaders. update() reads keys into playerVelocity, clamps and damps horizontal speed, applies
 * gravity and a ground check against the shared World when fly is off, and then moves position. It
 * then derives camX/camY, realPosition, blockCoords and placeInBlock from the new position,
 * rebuilds viewMatrix and uploads it to every shader. The projection matrix is uploaded separately
 * through loadProjMatrToShader.
 */
package hexagon;

import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.util.MathUtil;
import hexagon.util.Vec3f;
import hexagon.world.World;

import java.util.function.Consumer;

import org.lwjgl.input.Keyboard;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class Camera {
	
	//perspective variables
	public float fov, aspect, near, far;
	
	//rendering variables
	public float camX, camY;
	
	//orientation variables
	public Vector3f position;
	public Vec3f realPosition;
	public Vector3f rotation;
	public Vector3f blockCoords;
	public Vector3f placeInBlock;
	
	//final matrices
	public Matrix4f projectionMatrix;
	public Matrix4f viewMatrix;
	
	//control variables
	public boolean fly = true, F_down;
	
	/**
	 * x and z collect input and are damped each update; y is only applied to position while fly is
	 * off.
	 */
	public Vector3f playerVelocity;
	
	//World reference, set again by Main when it makes a new world
	World world;
	
	//uploads the camera uniforms to a shader
	private Consumer<Shader> updateUniforms = s -> {
		s.setUniformMat4("viewMatrix", viewMatrix);
		
		s.setUniform1f("camX", camX);
		s.setUniform1f("camY", camY);
	};
	
	/**
	 * Uploaded only through loadProjMatrToShader, not on every update like the view uniforms.
	 */
	private Consumer<Shader> setProjMatrix = s -> {
		s.setUniformMat4("projectionMatrix", projectionMatrix);
	};
	
	public Camera(float fov, float aspect, float near, float far, World world) {
		this.fov = fov;
		this.aspect = aspect;
		this.near = near;
		this.far = far;
		
		this.world = world;
		
		position = new Vector3f();
		realPosition = new Vec3f();
		blockCoords = new Vector3f();
		placeInBlock = new Vector3f();
		rotation = new Vector3f();
		playerVelocity = new Vector3f();
	
		projectionMatrix = MathUtil.projectionMatrix(fov, aspect, near, far, null);
		viewMatrix = MathUtil.viewMatrix(this, null);
	}
	
	public void update() {
		float speed = 0.1f, rSpeed = 0.05f;
		// Left control wins if both control keys are held.
		if(Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
			speed = 0.01f;
		} else if(Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)) {
			speed = 10f;
		}
		// Movement follows yaw only: W pushes along (sin y, cos y) in x/z, S the reverse, and D/A
		// use the perpendicular (cos y, -sin y).
		if(Keyboard.isKeyDown(Keyboard.KEY_W)) {
			playerVelocity.z += (float) (speed * Math.cos(rotation.y));
			playerVelocity.x += (float) (speed * Math.sin(rotation.y));
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_S)) {
			playerVelocity.z -= (float) (speed * Math.cos(rotation.y));
			playerVelocity.x -= (float) (speed * Math.sin(rotation.y));
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_D)) {
			playerVelocity.x += (float) (speed * Math.cos(rotation.y));
			playerVelocity.z -= (float) (speed * Math.sin(rotation.y));
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_A)) {
			playerVelocity.x -= (float) (speed * Math.cos(rotation.y));
			playerVelocity.z += (float) (speed * Math.sin(rotation.y));
		}
		// Flying moves position directly; walking only starts a jump when vertical velocity is
		// exactly zero, which the ground check below sets.
		if(Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
			if(fly) {
				position.y += speed;
			} else if(playerVelocity.y == 0)
				playerVelocity.y += speed;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) && fly) {
			position.y -= speed;
		}
		// Caps horizontal speed at speed: W and D at yaw 0 with speed 0.1 give hypot(0.1, 0.1) ≈
		// 0.1414, factor 1.414, so each axis becomes about 0.0707.
		float velocityFactor = (float) Math.hypot(playerVelocity.x, playerVelocity.z) / speed;
		if(velocityFactor > 1) {
			playerVelocity.x /= velocityFactor;
			playerVelocity.z /= velocityFactor;
		}
		if(!fly) {
			// Gravity is added every tick while walking.
			playerVelocity.y -= 0.0027277777f;
			// Falling stops when a block exists two below blockCoords and placeInBlock.y is above
			// -0.2; blockCoords here are still from the previous update.
			if(placeInBlock.y > -0.2f && world.getBlock((int)blockCoords.x, (int)blockCoords.y - 2, (int)blockCoords.z) != null && playerVelocity.y < 0) {
				playerVelocity.y = 0;
			}
		}
		
		position.x += playerVelocity.x;
		if(!fly)
			position.y += playerVelocity.y;
		position.z += playerVelocity.z;
		
		// With no input, horizontal velocity drops to 0.75^10 ≈ 5.6% after ten ticks.
		playerVelocity.x *= 0.75;
		playerVelocity.z *= 0.75;
		
		if(Keyboard.isKeyDown(Keyboard.KEY_UP)) {
			rotation.x -= rSpeed;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_DOWN)) {
			rotation.x += rSpeed;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_LEFT)) {
			rotation.y -= rSpeed;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_RIGHT)) {
			rotation.y += rSpeed;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_PRIOR)) {
			rotation.z -= rSpeed;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_NEXT)) {
			rotation.z += rSpeed;
		}
		// F_down makes a held F toggle fly once, not once per tick.
		if(Keyboard.isKeyDown(Keyboard.KEY_F)) {
			if(!F_down) {
				F_down = true;
				fly = !fly;
			}
		} else {
			F_down = false;
		}
		
		camX = (float) (position.x * World.xMult);
		// The 100 offset matches the spawn height of 100 + 2.7 set by Main, giving camY 2.7 there.
		camY = position.y - 100;
		
		realPosition.setCyl((float) (position.x * World.xMult), World.radius, position.z / HexagonModel.y60 * World.angleHalfHexagon);
		
		// Block coordinates must be refreshed here for the next update's ground check and for
		// block placement in Main.
		MathUtil.toBlockCoords(position, blockCoords, placeInBlock);

		// Rebuilt only after position and rotation are final for this tick.
		MathUtil.viewMatrix(this, viewMatrix);
		Shader.forEachShader(updateUniforms);
	}
	
	/**
	 * Clears velocity so old momentum does not carry past the jump.
	 */
	public void setPosition(float x, float y, float z) {
		position.x = x;
		position.y = y;
		position.z = z;
		
		playerVelocity.set(0, 0, 0);
	}
	
	public void loadProjMatrToShader(Shader shader) {
		shader.enable();
		setProjMatrix.accept(shader);
	}

}
