package teddy;

/**
 * 3D vector. Methods ending in _self, normalize() and the instance multiply(double) change this
 * vector; the other instance methods and all static methods return new vectors.
 */
public class Vector3D {
	public double x, y, z;

	public Vector3D() {}
	public Vector3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	public Vector3D(Vector3D v) {
		this(v.x, v.y, v.z);
	}
	/** The vector from "from" to "to". */
	public Vector3D(Vector3D from, Vector3D to) {
		this(to.x - from.x, to.y - from.y, to.z - from.z);
	}

	public Vector3D copyVector3() { return new Vector3D(this); }

	public double length() { return Math.sqrt(x*x + y*y + z*z); }

	public Vector3D add(Vector3D v) { return add(this, v); }
	public Vector3D subtract(Vector3D v) { return subtract(this, v); }
	/**
	 * This returns a new vector. multiple_self and the instance multiply(double) change this one
	 * instead.
	 */
	public Vector3D multiple(double d) { return multiply(this, d); }
	public Vector3D reverse() { return multiply(this, -1); }
	public double dot_product(Vector3D v) { return dot_product(this, v); }

	public void add_self(Vector3D v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}
	public void multiple_self(double d) {
		x *= d;
		y *= d;
		z *= d;
	}
	/**
	 * Unlike the static multiply, this instance method changes this vector in place.
	 */
	public void multiply(double d) { multiple_self(d); }
	/** Unit length in place; a zero vector becomes NaN. */
	public void normalize() { multiple_self(1.0 / length()); }
	public void normalize_self() { normalize(); }

	public static Vector3D add(Vector3D a, Vector3D b) {
		return new Vector3D(a.x + b.x, a.y + b.y, a.z + b.z);
	}
	public static Vector3D add(Vector3D a, Vector3D b, Vector3D c) {
		return new Vector3D(a.x + b.x + c.x, a.y + b.y + c.y, a.z + b.z + c.z);
	}
	public static Vector3D subtract(Vector3D a, Vector3D b) {
		return new Vector3D(a.x - b.x, a.y - b.y, a.z - b.z);
	}
	public static Vector3D multiply(Vector3D v, double d) {
		return new Vector3D(v.x * d, v.y * d, v.z * d);
	}
	public static Vector3D average(Vector3D a, Vector3D b) {
		return multiply(add(a, b), 0.5);
	}
	/** a + t(b - a). */
	public static Vector3D interpolate(Vector3D a, Vector3D b, double t) {
		// With t = 0.5 this is the same point as average(a, b).
		return add(a, multiply(new Vector3D(a, b), t));
	}
	public static Vector3D normalize(Vector3D v) {
		// A zero vector gives NaN in every component, unlike Vector2D.normalize.
		return multiply(v, 1.0 / v.length());
	}
	public static double dot_product(Vector3D a, Vector3D b) {
		return a.x*b.x + a.y*b.y + a.z*b.z;
	}
	/** Right-handed a × b. */
	public static Vector3D cross_product(Vector3D a, Vector3D b) {
		return new Vector3D(a.y*b.z - a.z*b.y, a.z*b.x - a.x*b.z, a.x*b.y - a.y*b.x);
	}
	public static double cos(Vector3D a, Vector3D b) {
		// This is NaN when either vector has zero length.
		return dot_product(a, b) / (a.length() * b.length());
	}
	/** |a × b| / (|a| |b|), never negative. */
	public static double sin(Vector3D a, Vector3D b) {
		// The result is NaN for a zero vector. The sign of the turn is lost, so use get_angle_2PI
		// when the direction matters.
		return cross_product(a, b).length() / (a.length() * b.length());
	}
	/** Euclidean distance. */
	public static double distance1(Vector3D a, Vector3D b) {
		return Math.sqrt(distance2(a, b));
	}
	/** Squared Euclidean distance. */
	public static double distance2(Vector3D a, Vector3D b) {
		double dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
		return dx*dx + dy*dy + dz*dz;
	}

	/**
	 * Right-handed rotation of v about axis by angle radians (Rodrigues' formula); the axis need
	 * not be unit length.
	 */
	public static Vector3D rotate(Vector3D v, Vector3D axis, double angle) {
		// A zero axis makes k, and so the result, NaN.
		Vector3D k = normalize(axis);
		double c = Math.cos(angle), s = Math.sin(angle);
		Vector3D r = multiply(v, c);
		r.add_self(multiply(cross_product(k, v), s));
		// Rodrigues: v cos + (k × v) sin + k (k · v)(1 - cos).
		r.add_self(multiply(k, dot_product(k, v) * (1 - c)));
		return r;
	}

	/**
	 * Angle in [0, 2π) of the right-handed rotation about axis that turns a toward b, so that
	 * rotate(a, axis, angle) points along b when both are perpendicular to the axis. a and b are
	 * first projected onto the plane perpendicular to the axis.
	 */
	public static double get_angle_2PI(Vector3D a, Vector3D b, Vector3D axis) {
		Vector3D k = normalize(axis);
		// This removes the component along the axis, leaving a's part in the perpendicular plane.
		Vector3D pa = subtract(a, multiply(k, dot_product(a, k)));
		Vector3D pb = subtract(b, multiply(k, dot_product(b, k)));
		// The sign comes from the triple product along k. a = (1,0,0), b = (0,1,0) and axis
		// (0,0,1) give π/2, and axis (0,0,-1) gives 3π/2.
		double angle = Math.atan2(dot_product(k, cross_product(pa, pb)), dot_product(pa, pb));
		// This moves (-π, 0) up to (π, 2π), so a clockwise quarter turn becomes 3π/2.
		return (angle < 0) ? angle + 2 * Math.PI : angle;
	}
}
