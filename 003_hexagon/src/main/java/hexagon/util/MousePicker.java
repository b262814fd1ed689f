/*
 * Turns the mouse position into a normalised world-space ray and walks it through hexagonal cells
 * to find the first block hit and the face it enters. update must run before updateBlockPointedAt,
 * since it inverts the camera's projection and view matrices (held by reference) and refreshes
 * currentRay. The walk starts in the camera's cell, finds the face the ray leaves through, steps
 * into that neighbour, and repeats until a block is met or the exit lies beyond reach.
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
	
	private Vector4f tempVec4;
	private Vector3f currentRay;
	private Block hoverBlock;
	private int hoverSide;
	
	private Matrix4f projectionMatrix;
	private Matrix4f invProjMatr;
	
	private Matrix4f viewMatrix;
	private Matrix4f invViewMatr;
	
	public MousePicker(Camera camera) {
		this.projectionMatrix = camera.projectionMatrix;
		this.viewMatrix = camera.viewMatrix;
		tempVec4 = new Vector4f();
		currentRay = new Vector3f();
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
		invProjMatr = Matrix4f.invert(projectionMatrix, null);
		invViewMatr = Matrix4f.invert(viewMatrix, null);
		currentRay = calculateMouseRay();
	}
	
	private Vector3f calculateMouseRay() {
		// Mouse position as normalised device coordinates in [-1,1] on the near plane (z=-1, w=1).
		tempVec4.set(2*Mouse.getX()/(float)Display.getWidth()-1,
				2*Mouse.getY()/(float)Display.getHeight()-1,
				-1,
				1);
		return toWorldCoords(toEyeCoords(tempVec4));
	}
	private Vector3f toWorldCoords(Vector4f eyeCoords) {
		// Works in place, so tempVec4 and the currentRay object are reused on every call.
		Matrix4f.transform(invViewMatr, eyeCoords, eyeCoords);
		currentRay.set(eyeCoords.x,eyeCoords.y,eyeCoords.z);
		currentRay.normalise();
		return currentRay;
	}
	private Vector4f toEyeCoords(Vector4f clipCoords) {
		Matrix4f.transform(invProjMatr, clipCoords, clipCoords);
		// Forcing z=-1 and w=0 turns the point into a forward direction, so the inverse view
		// rotates it without translating it.
		clipCoords.set(clipCoords.x, clipCoords.y, -1, 0);
		return clipCoords;
	}
	
	public void updateBlockPointedAt(World world) {
		Block block;
		Vector3f camEucl = Main.main.camera.realPosition.getEucl();
		
		Vector3f current = new Vector3f(Main.main.camera.blockCoords);
		block = world.getBlock((int)current.x, (int)current.y, (int)current.z);
		
		// A side of -1 marks that the camera stands inside the block and no face was crossed.
		if(block != null) {
			hoverBlock = block;
			hoverSide = -1;
			return;
		}
		
		Vector3f points[] = new Vector3f[12];
		for(int i=0; i<12; i++)
			points[i] = new Vector3f();
		
		Vector3f PA = new Vector3f();
		Vector3f PB = new Vector3f();
		Vector3f temp = new Vector3f();
		Vec3f tempVec3f = new Vec3f();
		int side;
		while(true) {
			// corners of the current block: 0-5 on the top, 6-11 on the bottom
			for(int i=0; i<12; i++) {
				// Corner i lies at angle (i%6)*60 degrees, and fromBlockCoords turns each one into
				// a world position.
				double v = (i%6)/3d*Math.PI;
				temp.set((float)Math.cos(v), 1-(i/6), (float)(Math.sin(v)/HexagonModel.y60));
				points[i].set(MathUtil.fromBlockCoords(current, temp, tempVec3f).getEucl());
			}
			
			int index = 0;
			side = -1;
			
			// Each test asks on which side of the plane through the camera and vertical edge index
			// (bottom and top corner) the ray falls; the scans stop where the answer changes,
			// leaving the ray between edges index and index+1.
			Vector3f.sub(points[index+6], camEucl, PA);
			Vector3f.sub(points[index], camEucl, PB);
			boolean startRight = toTheRight(currentRay, PA, PB);
			if(startRight) {
				index = 6;
				while(--index != 0) {
					Vector3f.sub(points[index+6], camEucl, PA);
					Vector3f.sub(points[index], camEucl, PB);
					
					if(!toTheRight(currentRay, PA, PB))
						break;
				}
			}else {
				index = 0;
				while(true) {
					if(++index == 6) {
						// Nothing is hovered then: a block kept from the previous call may have
						// been removed since.
						hoverBlock = null;
						System.err.println("Index == 6. This is a bug!\n\tcurrent: "+current+"\n\tcurrentRay: "+currentRay);
						return;
					}
					Vector3f.sub(points[index+6], camEucl, PA);
					Vector3f.sub(points[index], camEucl, PB);
					
					if(toTheRight(currentRay, PA, PB)) {
						index--;
						break;
					}
				}
			}
			
			// For the plane through top edge index to index+1, "not to the right" means the ray
			// exits through the top (side 0); otherwise the bottom edge chooses between the bottom
			// (side 1) and lateral face index+2.
			Vector3f.sub(points[(index+1)%6], camEucl, PA);
			Vector3f.sub(points[index], camEucl, PB);
			
			if(toTheRight(currentRay, PA, PB)) {
				Vector3f.sub(points[index+6], camEucl, PA);
				Vector3f.sub(points[((index+1)%6)+6], camEucl, PB);
				
				if(toTheRight(currentRay, PA, PB))
					side = index+2;
				else
					side = 1;
			}else
				side= 0;
			
			if(side == 0) {
				// Two edges from a shared corner of the chosen face; their cross product is its
				// normal, and distance is the t where camera + t*ray meets that plane.
				Vector3f.sub(points[(index+5)%6], points[index], PA);
				Vector3f.sub(points[(index+1)%6], points[index], PB);
			}else if(side == 1) {
				Vector3f.sub(points[((index+1)%6)+6], points[index+6], PA);
				Vector3f.sub(points[((index+5)%6)+6], points[index+6], PB);
			}else {
				Vector3f.sub(points[index], points[index+6], PA);
				Vector3f.sub(points[((index+1)%6)+6], points[index+6], PB);
			}
			
			Vector3f pointOnSide = points[side==0?index:index+6];
			Vector3f normal = Vector3f.cross(PA, PB, null);
			float distance = Vector3f.dot(Vector3f.sub(pointOnSide, camEucl, null), normal)/Vector3f.dot(currentRay, normal);
			
			// Within reach, the walk steps through the exit face into the neighbour given by
			// Block.neighbourOffsets; beyond reach nothing is hovered and hoverSide keeps its
			// previous value.
			if(distance <= World.blockToCoordRatio*World.reachDistance*World.xMult) {
				byte[] offsets = Block.neighbourOffsets[side];
				current.set(current.x+offsets[0], current.y+offsets[1], current.z+offsets[2]);
				
				block = world.getBlock((int)current.x, (int)current.y, (int)current.z);
				if(block != null)
					break;
			}else {
				hoverBlock = null;
				return;
			}
				
		}
		
		hoverBlock = block;
		// The face entered on the hit block is opposite the one left: 0 becomes 1, 1 becomes 0,
		// and lateral s becomes ((s+1)%6)+2, so 2 becomes 5 and 7 becomes 4.
		hoverSide = (side<2 ? 1-side : ((side+1)%6)+2);
	}
	
	private boolean toTheRight(Vector3f ray, Vector3f PA, Vector3f PB) {
		// Sign of the triple product PA·(PB×ray), positive when the ray lies on one fixed side of
		// the plane spanned by PA and PB.
		Vector3f cross = Vector3f.cross(PB, ray, null);
		float dot =  Vector3f.dot(PA, cross);
		
		if(dot > 0)
			return true;
		
		return false;
	}
	
}
