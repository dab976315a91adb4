// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * A vecmath vector with the static helpers the program uses. The static helpers always return a
 * new vector and leave their arguments alone.
 */
public class Vector3 extends Vector3d {
	public static final Vector3 X_AXIS = new Vector3(1, 0, 0);
	public static final Vector3 Y_AXIS = new Vector3(0, 1, 0);
	public static final Vector3 Z_AXIS = new Vector3(0, 0, 1);

	public Vector3() {
	}

	public Vector3(double x, double y, double z) {
		super(x, y, z);
	}

	public Vector3(Tuple3d t) {
		super(t);
	}

	public static Vector3 add(Vector3d a, Vector3d b) {
		Vector3 v = new Vector3(a);
		v.add(b);
		return v;
	}

	/** a - b. */
	public static Vector3 subtract(Vector3d a, Vector3d b) {
		Vector3 v = new Vector3(a);
		v.sub(b);
		return v;
	}

	public static Vector3 multiply(Vector3d a, double s) {
		Vector3 v = new Vector3(a);
		v.scale(s);
		return v;
	}

	public static Vector3 crossProduct(Vector3d a, Vector3d b) {
		Vector3 v = new Vector3();
		v.cross(a, b);
		return v;
	}

	public static double dotProduct(Vector3d a, Vector3d b) {
		return a.dot(b);
	}

	/** A unit-length copy of a. */
	public static Vector3 normalizeV(Vector3d a) {
		Vector3 v = new Vector3(a);
		v.normalize();
		return v;
	}

	public double getLength() {
		return length();
	}

	/** Scales this vector in place. */
	public void multiply(double s) {
		scale(s);
	}
}
