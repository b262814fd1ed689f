package hexagon.util;

import hexagon.Camera;
import hexagon.Main;
import hexagon.model.HexagonModel;
import hexagon.world.Block;
import hexagon.world.World;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

public class MousePicker {

	private Vector3f currentRay;
	private Block hoverBlock;
	private int hoverSide;
	
	private Matrix4f projectionMatrix;
	private Matrix4f viewMatrix;
	
	/**
	 * Stores references to the camera's matrices rather than copies, so later camera changes are
	 * picked up by each ray calculation.
	 */
	public MousePicker(Camera camera) {
		this.projectionMatrix = camera.projectionMatrix;
		this.viewMatrix = camera.viewMatrix;
	}
	
	public Vector3f getCurrentRay() {
		return this.currentRay;
	}
	
	public Block getHoverBlock() {
		return this.hoverBlock;
	}
	
	public int getHoverSide() {
		return this.hoverSide;
	}
	
	public void update() {
		// updateBlockPointedAt reads currentRay, so this must run first each frame.
		this.currentRay = calculateMouseRay();
	}
	
	private Vector3f calculateMouseRay() {
		// normalized device coordinates
		float mouseX = Mouse.getX();
		float mouseY = Mouse.getY();
		// Maps pixels to -1..1 on each axis, e.g. mouseX 400 on an 800-wide display gives 0. z -1
		// and w 1 put the point on the near plane.
		Vector4f ndc = new Vector4f(((2f * mouseX) / Display.getWidth()) - 1f, ((2f * mouseY) / Display.getHeight()) - 1f, -1f, 1f);
		return this.toWorldCoords(this.toEyeCoords(ndc));
	}
	
	/**
	 * eyeCoords has w 0, so the inverted view rotates the direction without translating it.
	 */
	private Vector3f toWorldCoords(Vector4f eyeCoords) {
		Matrix4f invertedView = Matrix4f.invert(this.viewMatrix, null);
		Vector4f rayWorld = Matrix4f.transform(invertedView, eyeCoords, null);
		Vector3f mouseRay = new Vector3f(rayWorld.x, rayWorld.y, rayWorld.z);
		mouseRay.normalise();
		return mouseRay;
	}
	
	private Vector4f toEyeCoords(Vector4f clipCoords) {
		Matrix4f invertedProjection = Matrix4f.invert(this.projectionMatrix, null);
		Vector4f eyeCoords = Matrix4f.transform(invertedProjection, clipCoords, null);
		// Forces z to -1 (pointing forward) and w to 0 so the result is a direction, not a point.
		return new Vector4f(eyeCoords.x, eyeCoords.y, -1f, 0f);
	}
	
	/**
	 * Steps from the camera's block into one neighbour after another along the ray until a loaded
	 * block is found or the next face is more than 16 units away. If the camera is inside a block,
	 * that block is hovered with side -1.
	 */
	public void updateBlockPointedAt(World world) {
		Vec3f camPos = Main.main.camera.position;
		Vector3f camEucl = camPos.getEucl();
		Vector3f iter = MathUtil.toBlockCoords(camPos.getCyl(), null);
		Block block = world.getBlock((int) iter.x, (int) iter.y, (int) iter.z);
		if(block != null) {
			this.hoverBlock = block;
			this.hoverSide = -1;
			return;
		}
		Vector3f[] points = new Vector3f[12];
		int side;
		do {
			// convert block-coordinates to cartesian coordinates for all 12 vertices
			for(int i = 0; i < 12; i++) {
				double v = (i % 6) / 3.0 * Math.PI;
				// Integer i / 6 puts vertices 0-5 on the y 0 ring and 6-11 on the y 1 ring, spaced
				// 60 degrees apart.
				Vector3f vert = new Vector3f((float) Math.cos(v), i / 6, (float) (Math.sin(v) / HexagonModel.y60));//<- this vertex
				points[i] = MathUtil.fromBlockCoords(iter, vert, null).getEucl();
			}
			side = -1;
			Vector3f PA = new Vector3f();// vector from camera to one vertex
			Vector3f PB = new Vector3f();// vector from camera to next vertex
			Vector3f.sub(points[6], camEucl, PA);
			Vector3f.sub(points[0], camEucl, PB);
			int i = 0;
			// Tests the ray against the vertical edge between points[6] and points[0] to choose
			// the search direction.
			boolean right = this.toTheRight(this.currentRay, PA, PB);
			if(right) {
				// search leftwards (by decrementing from 6)
				i = 6;
				// Stops at i 0 when no edge is found left of the ray.
				while(--i != 0) {
					Vector3f.sub(points[i + 6], camEucl, PA);
					Vector3f.sub(points[i], camEucl, PB);
					if(!this.toTheRight(this.currentRay, PA, PB)) {
						// we have found the first point that is left of the vector
						break;
					}
				}
			} else {
				// search rightwards (by incrementing from 0)
				while(++i != 6) {
					Vector3f.sub(points[i + 6], camEucl, PA);
					Vector3f.sub(points[i], camEucl, PB);
					if(this.toTheRight(this.currentRay, PA, PB)) {
						// we have found the first point that is right of the vector
						break;
					}
				}
				// we need to decrement by 1 to get the point that is left of the vector and of this block side
				i--;
			}
			// Tests the ray against the y 0 ring edge from i to i+1; not right of it means the ray
			// leaves through the face on vertices 0-5.
			Vector3f.sub(points[(i + 1) % 6], camEucl, PA);
			Vector3f.sub(points[i % 6], camEucl, PB);
			if(this.toTheRight(this.currentRay, PA, PB)) {
				Vector3f.sub(points[(i % 6) + 6], camEucl, PA);
				Vector3f.sub(points[((i + 1) % 6) + 6], camEucl, PB);
				if(this.toTheRight(this.currentRay, PA, PB)) {
					// side
					side = i + 2;
				} else {
					// bottom
					side = 1;
				}
			} else {
				// top
				side = 0;
			}
			Vector3f plane;
			if(side == 0) {
				// cull normal (up)
				plane = Vector3f.cross(Vector3f.sub(points[(i + 1) % 6], points[i % 6], null), Vector3f.sub(points[(i + 5) % 6], points[i % 6], null), null);
			} else if(side == 1) {
				// cull normal (down)
				plane = Vector3f.cross(Vector3f.sub(points[((i + 5) % 6) + 6], points[(i % 6) + 6], null), Vector3f.sub(points[((i + 1) % 6) + 6], points[(i % 6) + 6], null), null);
			} else {
				// cull normal (side)
				plane = Vector3f.cross(Vector3f.sub(points[(((i + 1) % 6) + 6)], points[(i % 6) + 6], null), Vector3f.sub(points[i % 6], points[(i % 6) + 6], null), null);
			}
			// intersection point between line camera-pointer and plane
			float t = Vector3f.dot(Vector3f.sub(points[(i % 6) + 6], camEucl, null), plane) / Vector3f.dot(this.currentRay, plane);
			if(t <= 16) {
				// plane is in range
				byte[] offsets = Block.neighbourOffsets[side];
				// Moves iter to the neighbour across the chosen face; empty cells are passed
				// through.
				iter.set(iter.x + offsets[0], iter.y + offsets[1], iter.z + offsets[2]);
				block = world.getBlock((int) iter.x, (int) iter.y, (int) iter.z);
				if(block != null) {
					// block already loaded
					this.hoverBlock = block;
					// convert current side so that BlockSide gets synced with neighbourOffsets
					this.hoverSide = side < 2 ? 1 - side : ((side + 1) % 6) + 2;
					return;
				}
			} else {
				break;
			}
		} while (true);
		this.hoverBlock = null;
	}
	
	/**
	 * True only if the triple product PA · (PB × ray) is strictly positive; a ray exactly on the
	 * edge counts as not right.
	 */
	private boolean toTheRight(Vector3f ray, Vector3f PA, Vector3f PB) {
		Vector3f cross = Vector3f.cross(PB, ray, null);
		float dot = Vector3f.dot(PA, cross);
		if(dot > 0f) {
			return true;
		}
		return false;
	}
}
