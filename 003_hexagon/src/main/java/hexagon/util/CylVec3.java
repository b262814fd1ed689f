package hexagon.util;

/**
 * A point in cylindrical coordinates around the world's axis.
 */
public class CylVec3 {
	
	//x along the axis, r the radius, rv the radius times the angle
	public float x;
	public double r, rv;
	
}
