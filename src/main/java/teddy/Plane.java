package teddy;

/**
 * Plane through base with the given normal. Both vectors are kept as given, not copied.
 */
public class Plane {
	public Vector3D base;
	public Vector3D normal;

	public Plane(Vector3D base, Vector3D normal) {
		this.base = base;
		this.normal = normal;
	}

	/**
	 * Where the infinite line meets the plane. A line parallel to the plane gives infinite or NaN
	 * coordinates.
	 */
	public Vector3D cross_point(Line line) {
		// t solves (line.base + t direction - base) · normal = 0. t may be negative, so a point
		// behind line.base is returned too.
		double t = Vector3D.dot_product(new Vector3D(line.base, base), normal)
				/ Vector3D.dot_product(line.direction, normal);
		return Vector3D.add(line.base, Vector3D.multiply(line.direction, t));
	}
}
