package teddy;

import java.awt.Point;
import java.io.Serializable;

/**
 * A 2D vector or point with public coordinates.
 *
 * Conventions every caller relies on:
 * <ul>
 * <li>{@code new Vector2D(from, to)} is to - from.</li>
 * <li>Instance methods whose names end in {@code _self}, and the instance {@code add}, change this
 * object; every static method returns a new object and leaves its arguments alone.</li>
 * <li>The cross product is a.x*b.y - a.y*b.x, so a turn from the x axis toward the y axis is
 * positive (counter-clockwise in a y-up frame).</li>
 * <li>Angles are in degrees, counter-clockwise positive, like the cross product.</li>
 * <li>A zero-length vector stays zero when normalized, and has angle 0, cos 0 and sin 0 with any
 * other vector, so no NaN comes out of these methods.</li>
 * </ul>
 * Objects compare by identity: callers key maps and lists by the very objects.
 */
public class Vector2D implements Serializable {
	public double x, y;

	public Vector2D() {
	}

	public Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/** x = xy[0], y = xy[1]. */
	public Vector2D(double[] xy) {
		// xy needs at least two elements, else ArrayIndexOutOfBoundsException.
		this(xy[0], xy[1]);
	}

	/** A screen point. */
	public Vector2D(Point p) {
		this(p.x, p.y);
	}

	/** A copy of v. */
	public Vector2D(Vector2D v) {
		this(v.x, v.y);
	}

	/** The vector from from to to, i.e. to - from. */
	public Vector2D(Vector2D from, Vector2D to) {
		// The order matters: new Vector2D(a, b) is b - a, the opposite of subtract(a, b).
		this(to.x - from.x, to.y - from.y);
	}

	// ---- in place ----

	/** this += v, in place (Mesh2D sums vertices into a centre with it). */
	public void add(Vector2D v) {
		add_self(v);
	}

	/** this += v, in place. */
	public void add_self(Vector2D v) {
		x += v.x;
		y += v.y;
	}

	/** this *= d, in place. */
	public void multiply_self(double d) {
		x *= d;
		y *= d;
	}

	/** Makes this unit length in place; a zero vector is left as it is. */
	public void normalize_self() {
		double length = length();
		// This is an exact zero test, so a tiny vector is still divided and comes out unit length.
		if (length == 0) return;
		x /= length;
		y /= length;
	}

	public double length() {
		return Math.sqrt(x * x + y * y);
	}

	/** "(x, y)", for debug prints. */
	public String toString() {
		return "(" + x + ", " + y + ")";
	}

	// ---- static, each returns a new object ----

	public static Vector2D add(Vector2D a, Vector2D b) {
		return new Vector2D(a.x + b.x, a.y + b.y);
	}

	public static Vector2D add(Vector2D a, Vector2D b, Vector2D c) {
		return new Vector2D(a.x + b.x + c.x, a.y + b.y + c.y);
	}

	/** a - b. */
	public static Vector2D subtract(Vector2D a, Vector2D b) {
		return new Vector2D(a.x - b.x, a.y - b.y);
	}

	public static Vector2D multiply(Vector2D v, double d) {
		return new Vector2D(v.x * d, v.y * d);
	}

	/** A unit vector along v; a zero vector gives a zero vector. */
	public static Vector2D normalize(Vector2D v) {
		Vector2D n = new Vector2D(v);
		n.normalize_self();
		return n;
	}

	/** a + t (b - a): a at t = 0, b at t = 1. */
	public static Vector2D interpolate(Vector2D a, Vector2D b, double t) {
		// A t outside [0, 1] extrapolates beyond a or b.
		return new Vector2D(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
	}

	/**
	 * v turned counter-clockwise (from x toward y) by angle degrees, the unit of the get_angle_*
	 * methods, so rotate(rotate(v, a), -a) gives v back.
	 */
	public static Vector2D rotate(Vector2D v, double angle) {
		double r = Math.toRadians(angle);
		double cos = Math.cos(r), sin = Math.sin(r);
		// This is the standard rotation matrix. (1, 0) turned by 90 gives about (6e-17, 1), not
		// exactly (0, 1).
		return new Vector2D(v.x * cos - v.y * sin, v.x * sin + v.y * cos);
	}

	/** v turned counter-clockwise by 90 degrees: (-y, x), the same as rotate(v, 90). */
	public static Vector2D rotate90(Vector2D v) {
		return new Vector2D(-v.y, v.x);
	}

	public static double dot_product(Vector2D a, Vector2D b) {
		return a.x * b.x + a.y * b.y;
	}

	/** a.x b.y - a.y b.x: positive when b lies counter-clockwise of a. */
	public static double cross_product(Vector2D a, Vector2D b) {
		return a.x * b.y - a.y * b.x;
	}

	/** Cosine of the angle between a and b; 0 when either is zero. */
	public static double cos(Vector2D a, Vector2D b) {
		double lengths = a.length() * b.length();
		// This gives 0 instead of the NaN of 0 / 0.
		if (lengths == 0) return 0;
		return dot_product(a, b) / lengths;
	}

	/** Signed sine of the angle from a to b (positive counter-clockwise); 0 when either is zero. */
	public static double sin(Vector2D a, Vector2D b) {
		double lengths = a.length() * b.length();
		if (lengths == 0) return 0;
		return cross_product(a, b) / lengths;
	}

	public static double distance(Vector2D a, Vector2D b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Euclidean distance between two screen points. */
	public static double distance(Point a, Point b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The angle from a to b in degrees, in (-180, 180]: positive when b lies counter-clockwise of
	 * a (cross_product(a, b) > 0). Summed along a loop seen from a point it gives about +360 or
	 * -360 inside (by the loop's sense) and about 0 outside.
	 */
	public static double get_angle_signed_180(Vector2D a, Vector2D b) {
		// atan2(cross, dot) gives the signed angle without normalizing either vector. The lengths
		// cancel.
		double angle = Math.toDegrees(Math.atan2(cross_product(a, b), dot_product(a, b)));
		// atan2 can return -180 for a negative-zero cross product. Mapping it to +180 keeps the
		// range (-180, 180].
		if (angle <= -180) angle = 180;
		return angle;
	}

	/**
	 * The angle from a to b measured counter-clockwise, in degrees in [0, 360): 90 when b is a
	 * turned by +90 degrees, 270 when turned by -90, 0 when they point the same way.
	 */
	public static double get_angle_360(Vector2D a, Vector2D b) {
		double angle = get_angle_signed_180(a, b);
		// -90 becomes 270, so a clockwise quarter turn reads as three quarters counter-clockwise.
		if (angle < 0) angle += 360;
		// a tiny negative angle plus 360 can round to exactly 360
		if (angle >= 360) angle = 0;
		return angle;
	}

	/**
	 * The angle at v from the direction toward p0 to the direction toward p2, as get_angle_360;
	 * 0 when p2 lies on the way back to p0.
	 */
	public static double get_angle_360(Vector2D p0, Vector2D v, Vector2D p2) {
		// new Vector2D(v, p0) is p0 - v. With p0 = (1, 0), v = (0, 0) and p2 = (0, 1) the result
		// is 90.
		return get_angle_360(new Vector2D(v, p0), new Vector2D(v, p2));
	}
}
