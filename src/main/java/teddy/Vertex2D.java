package teddy;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * A point of a 2D graph or mesh. {@code edges} holds every Edge2D that was built on this vertex:
 * the Edge2D constructor adds itself here, so walks around a vertex need no other bookkeeping.
 * Vertices compare by identity.
 */
public class Vertex2D extends Vector2D {
	/** Two points closer than this are the same point (touch). */
	static final double TOUCH_TOLERANCE = 0.001;

	public List<Edge2D> edges = new ArrayList<Edge2D>();
	public int index;
	public double depth;
	public boolean fixed;
	public boolean corner;

	/** The copy made by the last copy(), found again by Edge2D.renew_network. */
	transient Vertex2D latest_copy;

	public Vertex2D() {
	}

	public Vertex2D(double x, double y) {
		super(x, y);
	}

	public Vertex2D(Point p) {
		super(p);
	}

	/** A new vertex at v's position; nothing else of v is taken. */
	public Vertex2D(Vector2D v) {
		super(v);
	}

	/** Moves this vertex to v's position, in place. */
	public void warp(Vertex2D v) {
		x = v.x;
		y = v.y;
	}

	/** The screen point nearest to this position. */
	public Point point() {
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/** An edge of this vertex whose other end is v, in either direction; null if there is none. */
	public Edge2D get_common_edge(Vertex2D v) {
		for (Edge2D edge : edges) {
			// Identity comparison. With several edges between the same pair, the first one in
			// edges wins.
			if ((edge.start == this && edge.end == v) || (edge.end == this && edge.start == v))
				return edge;
		}
		return null;
	}

	public void remove_edge(Edge2D edge) {
		edges.remove(edge);
	}

	/**
	 * A vertex at the same place with the same index, depth, fixed and corner, and no edges yet;
	 * Edge2D.renew_network on the copied edges fills them in.
	 */
	public Vertex2D copy() {
		// new Vertex2D(this) takes only x and y, so the copy's edges start empty.
		Vertex2D copy = new Vertex2D(this);
		copy.index = index;
		copy.depth = depth;
		copy.fixed = fixed;
		copy.corner = corner;
		// A later copy() replaces this link. Edges renewed after that find the newer copy.
		latest_copy = copy;
		return copy;
	}

	// ---- static, each returns a new object ----

	/** True when a and b lie within TOUCH_TOLERANCE of each other. */
	public static boolean touch(Vertex2D a, Vertex2D b) {
		// This is a strict test: points exactly 0.001 apart do not touch.
		return distance(a, b) < TOUCH_TOLERANCE;
	}

	/** a + t (b - a) as a new vertex. */
	public static Vertex2D interpolate(Vertex2D a, Vertex2D b, double t) {
		return new Vertex2D(Vector2D.interpolate(a, b, t));
	}

	/** The same as interpolate (the misspelt name some callers use). */
	public static Vertex2D interporate(Vertex2D a, Vertex2D b, double t) {
		return interpolate(a, b, t);
	}

	/** The point halfway between a and b. */
	public static Vertex2D mid_point(Vector2D a, Vector2D b) {
		return new Vertex2D(Vector2D.interpolate(a, b, 0.5));
	}

	/** v moved by vec, as a new vertex. */
	public static Vertex2D translate(Vertex2D v, Vector2D vec) {
		return new Vertex2D(Vector2D.add(v, vec));
	}
}
