/*
 * Moves a first-person viewpoint around a cylindrical world once per tick. Keyboard state drives a
 * velocity held in cylindrical components (x along the axis, r radial, rv around), which is
 * clamped, damped and added to the cylindrical position. The Euclidean position, block coordinates
 * and view matrix are then derived from that position. The view matrix object is rewritten in
 * place, so holders of its reference see the update, and every shader receives it together with
 * camX. The projection matrix is built once, and loadProjMatrToShader must be called again
 * whenever shaders are recreated.
 */
package hexagon;

import hexagon.graphics.Shader;
import hexagon.util.CylVec3;
import hexagon.util.MathUtil;
import hexagon.util.Vec3f;
import hexagon.world.World;

import java.util.function.Consumer;

import org.lwjgl.input.Keyboard;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class Camera {
	
	public float																		fov, aspect, near, far, camX;
	public Vec3f																		position;
	public Vector3f																		blockCoords, placeInBlock;
	public Vector3f																		rotation;
	public Matrix4f																		projectionMatrix, viewMatrix;
	public boolean 																		fly = false, F_down;
	public CylVec3 																		playerVelocity;
	private World																		world;

	/**
	 * Both lambdas read the fields when they run, so each call pushes the current matrix and camX
	 * rather than the values at construction.
	 */
	private Consumer<Shader> setViewMatrix = s -> { s.setUniformMat4("viewMatrix", viewMatrix); s.setUniform1f("camX", camX); };
	private Consumer<Shader> setProjMatrix = s -> s.setUniformMat4("projectionMatrix", projectionMatrix);

	public Camera(float fov, float aspect, float near, float far, World world) {
		this.fov = fov;
		this.aspect = aspect;
		this.near = near;
		this.far = far;
		this.world = world;
		position = new Vec3f();
		blockCoords = new Vector3f();
		placeInBlock = new Vector3f();
		rotation = new Vector3f();
		playerVelocity = new CylVec3();
		projectionMatrix = MathUtil.projectionMatrix(fov, aspect, near, far, null);
		// position and rotation must already exist here, because viewMatrix reads both from this
		// camera.
		viewMatrix = MathUtil.viewMatrix(this, null);
	}

	public void update() {
		CylVec3 cylPos = position.getCyl();
		
		float speed = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) ? 0.01f : 
			Keyboard.isKeyDown(Keyboard.KEY_RCONTROL) ? 10 : 0.5f, rSpeed = 0.05f;
		// Speed scales with distance from the axis: at r equal to World.radius it is unchanged,
		// and at half that radius it is halved.
		speed *= cylPos.r / World.radius;

		if (Keyboard.isKeyDown(Keyboard.KEY_W)) {
			playerVelocity.rv += Math.cos(rotation.y) * speed;
			playerVelocity.x += Math.sin(rotation.y) * speed;
		}
		if (Keyboard.isKeyDown(Keyboard.KEY_S)) {
			playerVelocity.rv -= Math.cos(rotation.y) * speed;
			playerVelocity.x -= Math.sin(rotation.y) * speed;
		}
		if (Keyboard.isKeyDown(Keyboard.KEY_D)) {
			playerVelocity.x += Math.cos(rotation.y) * speed;
			playerVelocity.rv -= Math.sin(rotation.y) * speed;
		}
		if (Keyboard.isKeyDown(Keyboard.KEY_A)) {
			playerVelocity.x -= Math.cos(rotation.y) * speed;
			playerVelocity.rv += Math.sin(rotation.y) * speed;
		}
		
		if (Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
			if (fly){
				// The compound assignment keeps the old rv, then r / (r += speed) divides the old
				// r by the new r, so rv is scaled by new/old and rv/r stays fixed; e.g. r 100, rv
				// 50 and speed 0.5 give r 100.5 and rv 50.25.
				cylPos.rv /= cylPos.r / (cylPos.r += speed);
			} else if (playerVelocity.r == 0){
				// A jump starts only when vertical velocity is exactly zero, which the landing
				// check below sets.
				playerVelocity.r += speed;
			}
		}
		if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)){
			if (fly){
				cylPos.rv /= cylPos.r / (cylPos.r -= speed);
			}
		}
		
		// Caps horizontal speed at speed while keeping its direction: x 0.4, rv 0.4 and speed 0.5
		// give length 0.566 and factor 1.13, which scales both to about 0.354.
		float velocityFactor = (float) Math.hypot(playerVelocity.x, playerVelocity.rv) / speed;
		if (velocityFactor > 1){
			playerVelocity.x /= velocityFactor;
			playerVelocity.rv /= velocityFactor;
			
		}
		
		if (!fly){
			playerVelocity.r -= 0.0027277777f; // gravity
			// Larger block y means smaller r, so this looks three layers toward the axis.
			// placeInBlock.y runs from -0.5 to 0.5.
			if (placeInBlock.y > 0.1f && world.getBlock((int) blockCoords.x, (int) blockCoords.y + 3, (int) blockCoords.z) != null && playerVelocity.r < 0) {
				playerVelocity.r = 0;
			}
		}
		// This is the same angle-preserving radial step as flying, driven by the vertical
		// velocity.
		cylPos.rv /= cylPos.r / (cylPos.r += playerVelocity.r);
		cylPos.rv += playerVelocity.rv;
		cylPos.x += playerVelocity.x;
		
		// Only horizontal velocity is damped, so gravity keeps accumulating in r until landing
		// zeroes it.
		playerVelocity.x *= 0.75;
		playerVelocity.rv *= 0.75;

		if (Keyboard.isKeyDown(Keyboard.KEY_UP))
			this.rotation.x -= rSpeed;
		if (Keyboard.isKeyDown(Keyboard.KEY_DOWN))
			this.rotation.x += rSpeed;
		if (Keyboard.isKeyDown(Keyboard.KEY_LEFT))
			this.rotation.y -= rSpeed;
		if (Keyboard.isKeyDown(Keyboard.KEY_RIGHT))
			this.rotation.y += rSpeed;
		if (Keyboard.isKeyDown(Keyboard.KEY_PRIOR))
			this.rotation.z -= rSpeed;
		if (Keyboard.isKeyDown(Keyboard.KEY_NEXT))
			this.rotation.z += rSpeed;
		
		if (Keyboard.isKeyDown(Keyboard.KEY_DELETE)) {
			if (Keyboard.isKeyDown(Keyboard.KEY_P)) {
				cylPos.x = 0;
				cylPos.rv = 0;
				cylPos.r = (float) World.radius + 2;
			}
			if (Keyboard.isKeyDown(Keyboard.KEY_R)) {
				rotation.x = rotation.y = rotation.z = 0;
			}
		}
		
		if (Keyboard.isKeyDown(Keyboard.KEY_F)) {
			// F_down remembers that the key is held, so holding F toggles fly once rather than
			// every tick.
			if (!F_down) {
				F_down = true;
				fly = !fly;
			}
		} else {
			F_down = false;
		}
		
		// camX must be set before toBlockCoords, which reads it back through Main.main.camera.
		camX = position.getCyl().x;
		position.updateEucl();
		
		MathUtil.toBlockCoords(position.getCyl(), blockCoords, placeInBlock);
		
		MathUtil.viewMatrix(this, viewMatrix);
		Shader.forEachShader(setViewMatrix);
	}

	public void loadProjMatrToShader(Shader shader) {
		shader.enable();
		setProjMatrix.accept(shader);
	}
	
}
