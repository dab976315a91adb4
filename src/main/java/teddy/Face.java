package teddy;

/**
 * Triangle given by three edges in cycle order. Corner k is the vertex shared by edges[k-1] and
 * edges[k], so edges[k] joins corner k and corner k+1, whichever way the edge itself points.
 */
public class Face {
	public Edge[] edges;
	public int index;
	/** Unit normal, right-handed in corner order. */
	public Vector3D normal;
	public Patch patch;
	public Face original_face;

	/** Makes this the left face of each edge running along the cycle, the right face of the others. */
	public Face(Edge e0, Edge e1, Edge e2) {
		edges = new Edge[]{e0, e1, e2};
		for (int k = 0; k < 3; k++) {
			// edges must be set before this loop, since get_vertex reads them. The three edges
			// must share vertices pairwise to form a closed cycle.
			if (edges[k].start == get_vertex(k)) edges[k].left_face = this;
			else edges[k].right_face = this;
		}
		normal = calc_normal();
	}
	public Face(Edge e0, Edge e1, Edge e2, Patch patch) {
		this(e0, e1, e2);
		this.patch = patch;
	}

	public Edge edges(int i) {
		return edges[i];
	}

	public Vertex get_vertex(int k) {
		// (k + 2) % 3 is k − 1 wrapped, so corner 0 is shared by edges[2] and edges[0].
		Edge prev = edges[(k + 2) % 3];
		Edge e = edges[k];
		return (e.start == prev.start || e.start == prev.end) ? e.start : e.end;
	}

	/** k with get_vertex(k) == v, or -1. */
	public int get_vertex_index(Vertex v) {
		for (int k = 0; k < 3; k++) {
			if (get_vertex(k) == v) return k;
		}
		return -1;
	}

	/** The corner not on edge. */
	public Vertex get_opposite_vertex(Edge edge) {
		for (int k = 0; k < 3; k++) {
			if (!edge.contain(get_vertex(k))) return get_vertex(k);
		}
		// Only reached if every corner lies on edge.
		return null;
	}

	/** (v1 - v0) × (v2 - v0) from the current corner positions. */
	Vector3D cross() {
		Vertex v0 = get_vertex(0);
		return Vector3D.cross_product(new Vector3D(v0, get_vertex(1)), new Vector3D(v0, get_vertex(2)));
	}
	public Vector3D calc_normal() {
		return Vector3D.normalize(cross());
	}
	public double area() {
		// The cross product's length is twice the triangle's area.
		return cross().length() / 2;
	}
}
