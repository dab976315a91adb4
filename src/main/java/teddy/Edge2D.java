package teddy;

import java.io.Serializable;

/**
 * A directed segment from start to end. The two-vertex constructors add the new edge to
 * start.edges and end.edges, which is how tracers find the edges that leave a vertex.
 *
 * left_face is the face whose cycle runs start to end, right_face the other one (Face2D sets
 * them). Edges compare by identity.
 */
public class Edge2D implements Serializable {
	public Vertex2D start, end;
	/** Half-width of a stroke edge (board code); 0 for a plain segment. */
	public double radius;
	public boolean is_intersection;
	public boolean seam;
	public boolean disposed;
	public int index;
	public Face2D left_face, right_face;

	/** The copy made by the last copy(), found again by renew_network. */
	transient Edge2D latest_copy;

	/** An edge with no end points yet; the subclass sets start and end itself. */
	public Edge2D() {
	}

	/** start to end, registered in both vertices' edge lists (once when start == end). */
	public Edge2D(Vertex2D start, Vertex2D end) {
		this.start = start;
		this.end = end;
		start.edges.add(this);
		if (end != start) end.edges.add(this);
	}

	public Edge2D(Vertex2D start, Vertex2D end, double radius) {
		this(start, end);
		this.radius = radius;
	}

	/** True when v is start or end (the same object). */
	public boolean contains(Vertex2D v) {
		return start == v || end == v;
	}

	/** The end point that is not v. */
	public Vertex2D get_the_other_vertex(Vertex2D v) {
		return start == v ? end : start;
	}

	public Vertex2D mid_point() {
		return Vertex2D.mid_point(start, end);
	}

	/** The axis-parallel box of the two end points. */
	public Rectangle2D get_bbox() {
		// Width and height are absolute differences, so the box does not depend on the edge's
		// direction.
		return new Rectangle2D(Math.min(start.x, end.x), Math.min(start.y, end.y),
				Math.abs(end.x - start.x), Math.abs(end.y - start.y));
	}

	/** Distance from p to this segment. */
	public double distance(Vertex2D p) {
		return distance(start, end, p);
	}

	/** Distance from p to this segment, the same as distance(p). */
	public double distance_as_a_segment(Vector2D p) {
		return distance(start, end, p);
	}

	/** Distance from p to the unbounded line through start and end (to start if they coincide). */
	public double distance_as_infinite_line(Vertex2D p) {
		Vector2D dir = new Vector2D(start, end);
		double length = dir.length();
		if (length == 0) return Vector2D.distance(start, p);
		// |d × (p − start)| / |d| is the perpendicular distance. For start (0,0), end (4,0), p
		// (1,3): 12 / 4 = 3.
		return Math.abs(Vector2D.cross_product(dir, new Vector2D(start, p))) / length;
	}

	/** The point of this segment nearest to p, as a new vertex. */
	public Vertex2D find_closest_vertex(Vertex2D p) {
		return new Vertex2D(closest_point(start, end, p));
	}

	public void remove_face(Face2D face) {
		// Both sides are tested, because one face can be on both sides of an edge.
		if (left_face == face) left_face = null;
		if (right_face == face) right_face = null;
	}

	/**
	 * A copy with the same flags that still points at this edge's vertices and faces; after the
	 * vertices and faces are copied too, renew_network on the copy points it at their copies.
	 */
	public Edge2D copy() {
		Edge2D copy = new Edge2D();
		copy.start = start;
		copy.end = end;
		copy.radius = radius;
		copy.is_intersection = is_intersection;
		copy.seam = seam;
		copy.disposed = disposed;
		copy.index = index;
		copy.left_face = left_face;
		copy.right_face = right_face;
		// Only the latest copy is remembered; an earlier one can no longer be found by
		// renew_network.
		latest_copy = copy;
		return copy;
	}

	/**
	 * Replaces the vertices and faces this edge points at by their latest copies, and registers
	 * the edge with its new vertices. Anything without a copy is kept.
	 */
	public void renew_network() {
		if (start != null && start.latest_copy != null) start = start.latest_copy;
		if (end != null && end.latest_copy != null) end = end.latest_copy;
		// Each call appends this edge to the vertices' lists again, so call it once per copy.
		if (start != null) start.edges.add(this);
		if (end != null && end != start) end.edges.add(this);
		if (left_face != null && left_face.latest_copy != null) left_face = left_face.latest_copy;
		if (right_face != null && right_face.latest_copy != null) right_face = right_face.latest_copy;
	}

	// ---- static ----

	/** The point of segment ab nearest to p. */
	private static Vector2D closest_point(Vector2D a, Vector2D b, Vector2D p) {
		Vector2D ab = new Vector2D(a, b);
		// Compares the squared length, so no square root is needed. A zero-length segment has only
		// the point a.
		double length2 = Vector2D.dot_product(ab, ab);
		if (length2 == 0) return new Vector2D(a);
		// t is p's projection along ab. For a (0,0), b (2,0), p (3,1): t = 6/4 = 1.5, clamped to
		// 1, giving b at distance √2.
		double t = Vector2D.dot_product(new Vector2D(a, p), ab) / length2;
		// The clamp keeps the nearest point on the segment rather than on its line.
		t = Math.max(0, Math.min(1, t));
		return Vector2D.interpolate(a, b, t);
	}

	/** Distance from p to segment ab. */
	public static double distance(Vector2D a, Vector2D b, Vector2D p) {
		return Vector2D.distance(closest_point(a, b, p), p);
	}

	/** Distance from p to segment ab, the same as distance(a, b, p). */
	public static double distance_as_a_segment(Vector2D a, Vector2D b, Vector2D p) {
		return distance(a, b, p);
	}

	/** The smallest distance between the two segments; 0 when they cross. */
	public static double distance(Edge2D e0, Edge2D e1) {
		// Crossing segments need the early 0, since no end point need be near the other segment.
		// Otherwise the nearest pair always involves an end point.
		if (cross(e0, e1)) return 0;
		return Math.min(Math.min(e0.distance(e1.start), e0.distance(e1.end)),
				Math.min(e1.distance(e0.start), e1.distance(e0.end)));
	}

	/**
	 * True when the segments cross properly: each one's end points lie strictly on opposite sides
	 * of the other's line. Touching at an end point, or running along each other, is not a
	 * crossing (callers test those cases with touch first).
	 */
	public static boolean cross(Edge2D e0, Edge2D e1) {
		Vector2D d0 = new Vector2D(e0.start, e0.end);
		Vector2D d1 = new Vector2D(e1.start, e1.end);
		double s0 = Vector2D.cross_product(d0, new Vector2D(e0.start, e1.start));
		double s1 = Vector2D.cross_product(d0, new Vector2D(e0.start, e1.end));
		double s2 = Vector2D.cross_product(d1, new Vector2D(e1.start, e0.start));
		double s3 = Vector2D.cross_product(d1, new Vector2D(e1.start, e0.end));
		// The tests are strict, so a zero cross product (an end point on the other's line) is
		// never a crossing.
		return ((s0 > 0 && s1 < 0) || (s0 < 0 && s1 > 0))
				&& ((s2 > 0 && s3 < 0) || (s2 < 0 && s3 > 0));
	}

	/**
	 * The point where the two segments meet, as a new vertex, end points included; null when
	 * they do not meet or are parallel.
	 */
	public static Vertex2D cross_point(Edge2D e0, Edge2D e1) {
		Vector2D d0 = new Vector2D(e0.start, e0.end);
		Vector2D d1 = new Vector2D(e1.start, e1.end);
		double det = Vector2D.cross_product(d0, d1);
		// det is 0 for parallel and for collinear segments, so overlapping collinear segments also
		// give null.
		if (det == 0) return null;
		Vector2D w = new Vector2D(e0.start, e1.start);
		// e0.start + t d0 = e1.start + s d1
		double t = Vector2D.cross_product(w, d1) / det;
		// For e0 (0,0)–(2,0) and e1 (1,−1)–(1,1): det 4, w (1,−1), t = 2/4 and s = 2/4, which meet
		// at (1,0).
		double s = Vector2D.cross_product(w, d0) / det;
		// Inclusive bounds, so meeting at an end point counts.
		if (t < 0 || t > 1 || s < 0 || s > 1) return null;
		return new Vertex2D(Vector2D.interpolate(e0.start, e0.end, t));
	}

	/** True when v lies on the segment, within Vertex2D's touch tolerance; false for no edge. */
	public static boolean touch(Edge2D edge, Vertex2D v) {
		// Strictly less than the tolerance.
		return edge != null && edge.distance(v) < Vertex2D.TOUCH_TOLERANCE;
	}

	/** The same as touch(edge, v). */
	public static boolean touch(Vertex2D v, Edge2D edge) {
		return touch(edge, v);
	}

	/** True when v lies on the edge's unbounded line, within the touch tolerance; false for no edge. */
	public static boolean touch_as_infinite_line(Edge2D edge, Vertex2D v) {
		return edge != null && edge.distance_as_infinite_line(v) < Vertex2D.TOUCH_TOLERANCE;
	}
}
