package hexagon.util;

import org.lwjgl.util.vector.Vector3f;

/**
 * One point held in both cylindrical and Euclidean form.
 */
public class Vec3f {
	
	private final CylVec3 cyl = new CylVec3();
	private final Vector3f eucl = new Vector3f();
	
	/**
	 * The angle is measured from +z towards +y, so the outward normal at it is (0, sin, cos).
	 */
	public void setCyl(float x, double r, double angle) {
		cyl.x = x;
		cyl.r = r;
		cyl.rv = r * angle;
		eucl.set(x, (float) (r * Math.sin(angle)), (float) (r * Math.cos(angle)));
	}
	
	public CylVec3 getCyl() {
		return cyl;
	}
	
	public Vector3f getEucl() {
		return eucl;
	}
	
}
