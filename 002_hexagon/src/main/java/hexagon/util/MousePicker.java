/*
 * Turns the mouse position into a world-space direction and walks through hexagonal pillars along
 * it to find the first solid block and the face the ray enters. The picker keeps the camera's own
 * matrix objects, which Camera.update rewrites in place, so update must follow the camera update
 * each tick. updateBlockPointedAt reads currentRay, so update must run before it. It sets
 * hoverBlock to null when the ray passes beyond range before reaching a block.
 */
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
	
	private Vector3f																	currentRay;
	private Matrix4f																	projectionMatrix, viewMatrix;
	
	private Block																		hoverBlock;
	private int																			hoverSide;
	
	public MousePicker(Camera camera) {
		projectionMatrix = camera.projectionMatrix;
		viewMatrix = camera.viewMatrix;
	}
	
	public Vector3f getCurrentRay() {
		return currentRay;
	}
	
	public Block getHoverBlock() {
		return hoverBlock;
	}
	
	public int getHoverSide() {
		return hoverSide;
	}
	
	public void update() {
		currentRay = calculateMouseRay();
	}
	
	private Vector3f calculateMouseRay(){
		// Pixels map to normalized device coordinates: mouse x 427 on an 854-wide display gives 0,
		// and the left edge gives -1. A z of -1 is the near plane.
		return toWorldCoords(toEyeCoords(new Vector4f(2 * Mouse.getX() / (float) Display.getWidth() - 1,
				2 * Mouse.getY() / (float) Display.getHeight() - 1, -1, 1)));
	}
	
	private Vector3f toWorldCoords(Vector4f eyeCoords){
		// Both inverses are recomputed on every call because the matrices change each tick.
		Matrix4f invView = Matrix4f.invert(viewMatrix, null);
		Vector4f rayWorld = Matrix4f.transform(invView, eyeCoords, null);
		Vector3f mouseRay = new Vector3f(rayWorld.x, rayWorld.y, rayWorld.z);
		mouseRay.normalise();
		return mouseRay;
	}
	
	private Vector4f toEyeCoords(Vector4f clipCoords){
		Matrix4f invProj = Matrix4f.invert(projectionMatrix, null);
		Vector4f eyeCoords = Matrix4f.transform(invProj, clipCoords, null);
		// Forcing z to -1 and w to 0 yields a forward-pointing direction, so the inverse view
		// applies only its rotation.
		return new Vector4f(eyeCoords.x, eyeCoords.y, -1, 0);
	}
	
	public void updateBlockPointedAt(World world) {
		Vector3f camEucl = Main.main.camera.position.getEucl();
		Vector3f current = new Vector3f(Main.main.camera.blockCoords);
		MathUtil.floorAll(current);
		// A camera inside a block picks that block, with side -1.
		Block block = world.getBlock((int) current.x, (int) current.y, (int) current.z);
		if (block != null) {
			hoverBlock = block;
			hoverSide = -1;
			return;
		}
		Vector3f[] points = new Vector3f[12];
		int side;
		do {
			// calculate hexagon corners
			for (int i = 0; i < 12; i++) {
				// Corners 0..5 ring the pillar at layer offset 0 and corners 6..11 at offset 1,
				// spaced 60 degrees apart. The z offset is divided by y60 to fit the skewed grid.
				double v = i % 6 / 3. * Math.PI;
				points[i] = MathUtil.fromBlockCoords(current, new Vector3f((float) Math.cos(v), i / 6, (float) (Math.sin(v) / HexagonModel.y60)), null).getEucl();
			}
			// calculate, and work with, intersection
			// supports whole hexagonal pillar
			int index;
			index = 0;
			side = -1;
			Vector3f PA, PB;
			PA = new Vector3f();
			PB = new Vector3f();
			// first vertical edge
			Vector3f.sub(points[index + 6], camEucl, PA);
			Vector3f.sub(points[index], camEucl, PB);
			// Vertical edge i joins corners i and i+6. The scan stops at the index where the ray
			// passes between vertical edges index and index+1, bounding the face it leaves
			// through.
			if (toTheRight(currentRay, PA, PB)) {
				index = 6;
				do {
					if (--index == 0) break;
					Vector3f.sub(points[index + 6], camEucl, PA);
					Vector3f.sub(points[index], camEucl, PB);
				} while (toTheRight(currentRay, PA, PB));
			} else {
				while (++index != 6) {
					Vector3f.sub(points[index + 6], camEucl, PA);
					Vector3f.sub(points[index], camEucl, PB);
					if (toTheRight(currentRay, PA, PB)) break;
				}
				index--;
			}
			
			Vector3f.sub(points[(index + 1) % 6], camEucl, PA);
			Vector3f.sub(points[index], camEucl, PB);
			// Failing the ring-0 edge test selects the ring-0 cap (side 0). Passing it but failing
			// the ring-1 edge test selects the ring-1 cap (side 1), and passing both selects the
			// vertical face, side index + 2.
			if (toTheRight(currentRay, PA, PB)) {
				Vector3f.sub(points[index + 6], camEucl, PA);
				Vector3f.sub(points[(index + 1) % 6 + 6], camEucl, PB);
				if (toTheRight(currentRay, PA, PB)) {
					side = index + 2;
				} else {
					side = 1;
				}
			} else {
				side = 0;
			}
			
			Vector3f normal;
			if (side == 0){
				normal = Vector3f.cross(Vector3f.sub(points[(index + 1) % 6], points[index], null),
						Vector3f.sub(points[(index + 5) % 6], points[index], null), null);
			} else if (side == 1) {
				normal = Vector3f.cross(Vector3f.sub(points[(index + 5) % 6 + 6], points[index + 6], null),
						Vector3f.sub(points[(index + 1) % 6 + 6], points[index + 6], null), null);
			} else {
				normal = Vector3f.cross(Vector3f.sub(points[(index + 1) % 6 + 6], points[index + 6], null),
						Vector3f.sub(points[index], points[index + 6], null), null);
			}
			// The ray parameter at the chosen face's plane is (P - camera)·n / (ray·n), where P is
			// a corner of that face.
			float distance = Vector3f.dot(Vector3f.sub(points[side == 0 ? index : index + 6], camEucl, null), normal) / Vector3f.dot(currentRay, normal);
			// The limit is 16 at r equal to World.radius and shrinks toward the axis. A ray
			// parallel to the face gives infinity or NaN, and the negated test rejects both.
			if (!(distance <= 16 * Main.main.camera.position.getCyl().r / World.radius)) {
				hoverBlock = null;
				return;
			}
			// find the neighbouring block
			byte[] offsets = Block.neighbourOffsets[side];
			// Steps across the exit face into the neighbouring pillar, and the loop repeats from
			// there until a block exists.
			current.set(current.x + offsets[0], current.y + offsets[1], current.z + offsets[2]);
			block = world.getBlock((int) current.x, (int) current.y, (int) current.z);
		} while (block == null);
		hoverBlock = block;
		// Converts the exit side into the entry face of the found block: caps 0 and 1 swap, and
		// vertical face f (side f + 2) maps to the opposite face (f + 3) mod 6. For example, side
		// 2 becomes 5.
		hoverSide = side < 2 ? 1 - side : (side + 1) % 6 + 2;
	}
	
	private boolean toTheRight(Vector3f ray, Vector3f PA, Vector3f PB){
		// This is the sign of the triple product PA · (PB × ray), and zero counts as not to the
		// right.
		Vector3f cross = Vector3f.cross(PB, ray, null);
		float dot = Vector3f.dot(PA, cross);
		if (dot > 0){
			return true;
		}
		return false;
	}

}
