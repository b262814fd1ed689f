/*
 * Holds static helpers for matrices and for the game's coordinate systems. Each matrix builder
 * writes into the given matrix after resetting it to identity, or into a new one when null is
 * passed, so callers can reuse one object every frame. Cylindrical positions (x along the axis, r
 * radius, rv) are converted to hexagonal block coordinates and back, with layers shrinking
 * geometrically toward the axis. Both directions read camX from the camera through Main.main, so
 * they only work after Main has built its camera.
 */
package hexagon.util;

import hexagon.Camera;
import hexagon.Main;
import hexagon.model.HexagonModel;
import hexagon.world.World;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MathUtil {
	
	public static final Vector3f													unitX = new Vector3f(1, 0, 0), unitY = new Vector3f(0, 1, 0), unitZ = new Vector3f(0, 0, 1);
	
	private MathUtil() {}
	
	public static Matrix4f transformationMatrix(Vector2f pos, Vector2f scale, Matrix4f matr) {
		if (matr == null){
			matr = new Matrix4f();
		} else {
			matr.setIdentity();
		}
		
		// LWJGL post-multiplies, so a vertex is scaled first and then translated.
		Matrix4f.translate(pos, matr, matr);
		Matrix4f.scale(new Vector3f(scale.x, scale.y, 1), matr, matr);
		return matr;
	}
	
	public static Matrix4f transformationMatrix(Vector3f pos, Vector3f rotation, float scale, float globalScale, Matrix4f matr) {
		if (matr == null){
			matr = new Matrix4f();
		} else {
			matr.setIdentity();
		}
		Vector3f tempVec = new Vector3f();
		
		tempVec.set(globalScale, globalScale, globalScale);
		// Because this call comes first, globalScale acts last, on the already placed, rotated and
		// scaled model.
		if (globalScale != 1) Matrix4f.scale(tempVec, matr, matr);
		Matrix4f.translate(pos, matr, matr);
		// The X rotation is offset by a quarter turn, so a rotation.x of 0 still turns the model
		// 90 degrees about X.
		Matrix4f.rotate((float) (Math.PI/2) - rotation.x, unitX, matr, matr);
		Matrix4f.rotate(rotation.y, unitY, matr, matr);
		Matrix4f.rotate(rotation.z, unitZ, matr, matr);
		tempVec.set(scale, scale, scale);
		Matrix4f.scale(tempVec, matr, matr);
		return matr;
	}
	
	public static Matrix4f projectionMatrix(float fov, float aspect, float near, float far, Matrix4f matr) {
		if (matr == null){
			matr = new Matrix4f();
		} else {
			matr.setIdentity();
		}
		// fov acts as the horizontal angle: x_scale is cot(fov/2) and y_scale is that times
		// aspect. For example, fov 70 and aspect 16/9 give about 1.428 and 2.539.
		float y_scale = (float) ((1f / Math.tan((fov * (Math.PI / 180)) / 2f)) * aspect);
		float x_scale = y_scale / aspect;
		float frustLen = near - far;
		
		matr.m00 = x_scale;
		matr.m11 = y_scale;
		// frustLen is negative, which maps depths between near and far into -1..1. m23 = -1 copies
		// -z into w for the perspective divide.
		matr.m22 = (far + near)/frustLen;
		matr.m23 = -1;
		matr.m32 = (2 * near * far)/frustLen;
		matr.m33 = 0;
		
		return matr;
	}
	
	public static Matrix4f viewMatrix(Camera camera, Matrix4f matr) {
		if (matr == null){
			matr = new Matrix4f();
		} else {
			matr.setIdentity();
		}
		Matrix4f.rotate(camera.rotation.z, unitZ, matr, matr);
		Matrix4f.rotate(camera.rotation.x, unitX, matr, matr);
		Matrix4f.rotate(camera.rotation.y, unitY, matr, matr);
		// rv/r is treated as the camera's angle about the X axis, and this rotation cancels that
		// angle less a quarter turn. The view therefore follows the camera as it circles the axis.
		Matrix4f.rotate((float) (camera.position.getCyl().rv / camera.position.getCyl().r - Math.PI/2), unitX, matr, matr);
		
		// Applied last in the chain, the translation acts on vertices before all rotations, moving
		// the camera to the origin.
		Matrix4f.translate(camera.position.getEucl().negate(null), matr, matr);

		return matr;
	}
	
	public static void chunkCoordsToReal(Vector2f chunkCoords, Vector2f dest){
		// This is the inverse of realCoordsToChunk apart from wrapping: y is skewed by half of x,
		// wrapped into 0..16 and scaled by 2·y60.
		float xx = chunkCoords.x * (HexagonModel.x60 + 1);
		dest.y = fitChunkZ(chunkCoords.y + chunkCoords.x * 0.5f) * 2 * HexagonModel.y60;
		dest.x = xx;
	}
	
	public static void realCoordsToChunk(Vector2f realCoords, Vector2f dest){
		float xx = realCoords.x / (HexagonModel.x60 + 1);
		// real.y / y60 equals 2·cy + cx here, so subtracting x and halving recovers cy, wrapped
		// into 0..16.
		dest.y = fitChunkZ((realCoords.y / HexagonModel.y60 - xx) / 2);
		dest.x = xx;
	}
	
	public static float hypot(float a, float b, float c) {
		return (float) Math.sqrt(a * a + b * b + c * c);
	}
	
	// returns first arg clamped between second and third
	public static float clamp(float a, float low, float high) {
		return a < low ? low : (a > high ? high : a);
	}
	
	// positive modulo, removes negative coords
	public static int superMod(int x, int m) {
		// Java's % keeps the dividend's sign: -3 % 16 is -3, and adding m gives 13. An m of zero
		// throws ArithmeticException here.
		x %= m;
		if (x < 0) x += m;
		return x;
	}
	
	public static float superMod(float x, float m) {
		x %= m;
		if (x < 0) x += m;
		return x;
	}
	
	public static double superMod(double x, double m) {
		x %= m;
		if (x < 0) x += m;
		return x;
	}
	
	// fits a z-coordinate into the chunk hexagon
	public static int fitChunkZ(int z) {
		return superMod(z, 16);
	}
	
	public static float fitChunkZ(float z) {
		return superMod(z, 16);
	}
	
	// turns absolute cylindrical coordinates into convenient block-hexagons coordinates [x, y, z]
	public static Vector3f toBlockCoords(CylVec3 vec, Vector3f result, Vector3f offset) {
		if (result == null) result = new Vector3f();
		float camX = Main.main.camera.camX;
		double mult = vec.r / World.radius;
		// y counts the factors (1 - 1/R) between R and r: r = R·(1 - 1/R)^k gives y = k. So y
		// grows toward the axis and is negative outside R.
		double y = Math.log(mult) / Math.log(1.0 - 1.0 / World.radius);
		// The axial distance from camX is stretched by 1/mult, undoing the shrink that
		// fromBlockCoords applies to inner layers, then divided by the column spacing 1 + x60.
		double x = ((vec.x - camX) / mult + camX) / (1 + HexagonModel.x60);
		// The angle rv/r is counted in steps of this constant. The step count equals x + 2z, which
		// is solved for z.
		double z = (vec.rv / vec.r / 0.01227184630308513 - x) / 2;
		double xx, zz, xp, yp, zp;
		int xInt, zInt;
		
		xInt = (int) Math.round(x);
		xx = x - xInt;
		zInt = (int) Math.round(z);
		zz = z - zInt;
		// The rounding residual is projected onto three skewed axes, and one beyond 0.5 means a
		// neighbouring centre is nearer. For example, x 0.4 and z 0.4 give xp 0.6, so xInt becomes
		// 1, and the new residuals give xp -0.4 and yp 0.1.
		xp = xx + .5 * zz;
		yp = zz + .5 * xx;
		zp = yp - xp;
		// the three planes are there so an x can be adjusted accordingly if necessary
		if (Math.abs(xp) > .5) {
			xInt += xp > 0 ? 1 : -1;
		} else if (Math.abs(yp) > .5) {
			zInt += yp > 0 ? 1 : -1;
		} else if (Math.abs(zp) > .5) {
			zInt += zp > 0 ? 1 : -1;
			xInt += zp > 0 ? -1 : 1;
		}
		xx = x - xInt;
		zz = z - zInt;
		xp = xx + .5 * zz;
		yp = zz + .5 * xx;
		// The z column index wraps into 0..255.
		zInt %= 256;
		if (zInt < 0) zInt += 256;
		zInt %= 256;
		result.set(xInt, (float) Math.floor(y), zInt);
		// The offset holds the position inside the hexagon and the height within the layer, from
		// -0.5 up to 0.5.
		if (offset != null) offset.set((float) xp, (float) y - result.y - .5f, (float) yp);
		return result;
	}
	
	public static Vec3f fromBlockCoords(Vector3f vec, Vec3f result) {
		if (result == null) result = new Vec3f();
		float camX = Main.main.camera.camX;
		// Inverts the layer and axial formulas of toBlockCoords: y 1 gives radius R - 1 and
		// shrinks the axial distance from camX by the same factor.
		double mult = Math.pow(1.0 - 1.0 / World.radius, vec.y);
		result.setCyl((float) (((1 + HexagonModel.x60) * vec.x - camX) * mult + camX), World.radius * mult, (vec.x + 2 * vec.z) * 0.01227184630308513);
		return result;
	}
	
	public static Vec3f fromBlockCoords(Vector3f vec, Vector3f offset, Vec3f result) {
		if (result == null) result = new Vec3f();
		float camX = Main.main.camera.camX;
		// Offset components enter the layer exponent, the axial distance in world units and the
		// angle steps. A fractional offset therefore lands between block centres.
		double mult = Math.pow(1.0 - 1.0 / World.radius, vec.y + offset.y);
		result.setCyl((float) (((1 + HexagonModel.x60) * vec.x + offset.x - camX) * mult + camX), World.radius * mult, (vec.x + 2 * vec.z + offset.z) * 0.01227184630308513);
		return result;
	}
	
	public static void floorAll(Vector3f vec) {
		vec.x = (float) Math.floor(vec.x);
		vec.y = (float) Math.floor(vec.y);
		vec.z = (float) Math.floor(vec.z);
	}

}
