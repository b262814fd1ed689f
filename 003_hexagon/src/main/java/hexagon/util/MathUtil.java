/*
 * Static helpers that build the matrices used for drawing and picking and convert between
 * block-grid coordinates and world positions on a cylindrical world. Each matrix builder resets
 * and reuses a matrix passed in, or allocates one when given null. Chunk and block conversions
 * wrap z with a non-negative modulo so coordinates stay on the ring, and toBlockCoords rounds a
 * position to the nearest hexagonal cell. The block conversions read the camera of Main.main, so
 * their results depend on its current state.
 */
package hexagon.util;

import hexagon.Camera;
import hexagon.Main;
import hexagon.model.HexagonModel;
import hexagon.world.Chunk;
import hexagon.world.World;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MathUtil {
	
	public static final Vector3f unitX = new Vector3f(1,0,0);
	public static final Vector3f unitY = new Vector3f(0,1,0);
	public static final Vector3f unitZ = new Vector3f(0,0,1);
	
	private MathUtil() {}
	
	/**
	 * The matrix is post-multiplied, so a vertex is scaled first and then moved; the z scale stays
	 * 1.
	 */
	public static Matrix4f transformationMatrix(Vector2f pos, Vector2f scale, Matrix4f matr) {
		if(matr==null)matr = new Matrix4f();
		else matr.setIdentity();
		Matrix4f.translate(pos, matr, matr);
		Matrix4f.scale(new Vector3f(scale.x,scale.y,1), matr, matr);
		return matr;
	}
	
	/**
	 * Because of post-multiplication, vertices are scaled by scale, rotated about Z, Y, then X
	 * (offset by a quarter turn), translated, and finally scaled by globalScale, a step skipped
	 * when it equals 1.
	 */
	public static Matrix4f transformationMatrix(Vector3f pos, Vector3f rotation, float scale, float globalScale, Matrix4f matr) {
		if(matr==null)matr = new Matrix4f();
		else matr.setIdentity();
		Vector3f tempVec = new Vector3f();
		
		tempVec.set(globalScale, globalScale, globalScale);
		if(globalScale!=1)Matrix4f.scale(tempVec, matr, matr);
		Matrix4f.translate(pos, matr, matr);
		Matrix4f.rotate((float)Math.PI/2-rotation.x, unitX, matr, matr);
		Matrix4f.rotate(rotation.y, unitY, matr, matr);
		Matrix4f.rotate(rotation.z, unitZ, matr, matr);
		
		tempVec.set(scale, scale, scale);
		Matrix4f.scale(tempVec, matr, matr);
		return matr;
	}
	
	public static Matrix4f projectionMatrix(float fov, float aspect, float near, float far, Matrix4f matr) {
		if(matr==null)matr = new Matrix4f();
		else matr.setIdentity();
		// fov acts as the horizontal angle: x_scale is 1/tan(fov/2) and y_scale is that times
		// aspect, so fov 90 with aspect 16/9 gives x_scale 1 and y_scale about 1.78.
		float y_scale = (float)((1f/Math.tan(fov*(Math.PI/180)/2))*aspect);
		float x_scale = y_scale/aspect;
		float frustLen = near-far;
		
		matr.m00 = x_scale;
		matr.m11 = y_scale;
		matr.m22 = (near+far)/frustLen;
		matr.m23 = -1;
		matr.m32 = 2*near*far/frustLen;
		matr.m33 = 0;
		return matr;
	}
	
	public static Matrix4f viewMatrix(Camera camera, Matrix4f matr) {
		if(matr==null)matr = new Matrix4f();
		else matr.setIdentity();
		Matrix4f.rotate(camera.rotation.z, unitZ, matr, matr);
		Matrix4f.rotate(camera.rotation.x, unitX, matr, matr);
		Matrix4f.rotate(camera.rotation.y, unitY, matr, matr);
		// Adds a tilt about X from the camera's cylindrical rv divided by World.radius minus a
		// quarter turn, then translates by the negated Euclidean position; negate(null) returns a
		// new vector, so the camera's position is untouched.
		Matrix4f.rotate((float)(camera.realPosition.getCyl().rv/World.radius-Math.PI/2), unitX, matr, matr);
		Matrix4f.translate(camera.realPosition.getEucl().negate(null), matr, matr);
		return matr;
	}
	
	public static void chunkCoordsToReal(Vector3f chunkCoords, Vector3f dest) {
		float xx = chunkCoords.x*(HexagonModel.x60+1);
		// z is sheared by half of x and wrapped into [0, Chunk.ringSize) before scaling by 2*y60;
		// realCoordsToChunk inverts this as (z/y60 - x)/2 and wraps the same way.
		dest.z = fitChunkZ(chunkCoords.z + chunkCoords.x*0.5f)*2f*HexagonModel.y60;
		dest.x = xx;
		dest.y = chunkCoords.y;
	}
	public static void realCoordsToChunk(Vector3f realCoords, Vector3f dest) {
		float xx = realCoords.x/(HexagonModel.x60+1);
		dest.z = fitChunkZ((realCoords.z/HexagonModel.y60 - xx)/2f);
		dest.x = xx;
		dest.y = realCoords.y;
	}
	
	public static float hypot(float a, float b, float c) {
		return (float) Math.sqrt(a*a + b*b + c*c);
	}
	public static float clamp(float a, float low, float high) {
		return a<low ? low:a>high ? high:a;
	}
	
	public static int superMod(int x, int m) {
		// The result carries the sign of m; for example, superMod(-7, 5) turns -7 % 5 = -2 into 3.
		return ((x%=m)<0 ? x+m:x);
	}
	public static float superMod(float x, float m) {
		return ((x%=m)<0 ? x+m:x);
	}
	public static double superMod(double x, double m) {
		return ((x%=m)<0 ? x+m:x);
	}
	
	public static int fitChunkZ(int z) {
		return superMod(z, Chunk.ringSize);
	}
	public static float fitChunkZ(float z) {
		return superMod(z, Chunk.ringSize);
	}
	
	/** @return The block coordinates of the block clicked on, with the clicked point stored in <code>offset</code> as an offset inside the block, if <code>offset</code> is not <code>null</code>, else the unrounded block coordinates of the click. */
	public static Vector3f toBlockCoords(Vector3f vec, Vector3f result, Vector3f offset) {
		if(result == null)
			result = new Vector3f();
		double x, y, z;
		
		float camX = Main.main.camera.camX;
		y = vec.y-100;
		
		// Undoes the camera-dependent shrink 0.99^((camY - y)*xMult) about camX, divides out the
		// cell width to get fractional grid x, then removes the half-x shear from z.
		double mult = Math.pow(0.99, (Main.main.camera.camY-y)*World.xMult);
		
		x = ((vec.x*World.xMult-camX)/mult+camX)/(HexagonModel.x60+1f)/World.xMult;
		z = vec.z/(2*HexagonModel.y60)-x/2;
		
		int xInt, zInt;
		double xx, zz, xp, yp, zp;
		// Hexagonal rounding rounds both axes, then steps to a neighbour when any of xp, yp, zp
		// exceeds 0.5. For x=0.4, z=0.4, xp is 0.6, so xInt becomes 1, and the recomputed xx=-0.6,
		// zz=0.4 give xp=-0.4, yp=0.1 inside the new cell.
		xInt = (int)Math.round(x);
		zInt = (int)Math.round(z);
		xx = x-xInt;
		zz = z-zInt;
		
		xp = xx+0.5*zz;
		yp = zz+0.5*xx;
		zp = yp-xp;
		
		if(Math.abs(xp) > 0.5) {
			if(xp>0) xInt++;
			else xInt--;
		}else if(Math.abs(yp) > 0.5) {
			if(yp>0) zInt++;
			else zInt--;
		}else if(Math.abs(zp) > 0.5) {
			if(zp>0) {
				zInt++;
				xInt--;
			}else {
				zInt--;
				xInt++;
			}
		}
		
		xx = x-xInt;
		zz = z-zInt;
		xp = xx+0.5*zz;
		yp = zz+0.5*xx;
		
		// Only the rounded z is wrapped by Chunk.totalSize, and without offset the unrounded,
		// unwrapped x, y, z are returned. The y offset is y minus its floor minus 0.5, so it lies
		// in [-0.5, 0.5).
		zInt = superMod(zInt,Chunk.totalSize);
		if(offset != null) {
			result.set(xInt, (float)Math.floor(y), zInt);
			offset.set((float)xp, (float)y-result.y-0.5f, (float)yp);
		}
		else
			result.set((float)x, (float)y, (float)z);
		return result;
	}
	
	public static Vec3f fromBlockCoords(Vector3f vec, Vector3f offset, Vec3f result) {
		if(result == null)
			result = new Vec3f();
		float camX = Main.main.camera.camX;
		// Applies the same 0.99-based shrink that toBlockCoords divides out, and offset must be
		// non-null. The angle (x + 2z + offset.z)*angleHalfHexagon reflects z being sheared by
		// half of x.
		double mult = Math.pow(0.99, (Main.main.camera.camY - vec.y - offset.y)*World.xMult);
		
		result.setCyl((float) ((((HexagonModel.x60+1)*vec.x + offset.x)*World.xMult-camX)*mult+camX),
				World.radius*mult,
				(vec.x+2*vec.z + offset.z)*World.angleHalfHexagon);
		return result;
	}

	public static void floorAll(Vector3f vec) {
		vec.x = (float)Math.floor(vec.x);
		vec.y = (float)Math.floor(vec.y);
		vec.z = (float)Math.floor(vec.z);
	}
	
}
