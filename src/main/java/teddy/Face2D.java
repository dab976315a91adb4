package teddy;

import java.io.Serializable;

/**
 * A triangle of a Mesh2D, given by its three edges in cycle order: corner k is the vertex shared
 * by edges[k-1] and edges[k], so edges[k] joins corner k and corner k+1. The edges may point
 * either way; the constructor makes this face the left_face of each edge that runs along the
 * cycle and the right_face of each edge that runs against it.
 */
public class Face2D implements Serializable {
	public Edge2D[] edges = new Edge2D[3];
	public int index;
	public boolean disposed;

	/** The copy made by the last copy(), found again by the renew_network methods. */
	transient Face2D latest_copy;

	/** A face with no edges yet. */
	public Face2D() {
	}

	public Face2D(Edge2D e0, Edge2D e1, Edge2D e2) {
		edges = new Edge2D[] {e0, e1, e2};
		for (int k = 0; k < 3; k++) {
			// If corner(k) is null because the edges do not meet, the test fails and this face
			// becomes the right_face.
			if (edges[k].start == corner(k)) edges[k].left_face = this;
			else edges[k].right_face = this;
		}
	}

	/** The vertex shared by edges[k-1] and edges[k]. */
	private Vertex2D corner(int k) {
		Edge2D prev = edges[(k + 2) % 3], edge = edges[k];
		if (prev.contains(edge.start)) return edge.start;
		if (prev.contains(edge.end)) return edge.end;
		// Reached only when edges[k-1] and edges[k] share no vertex.
		return null;
	}

	/** The centroid of the three corners. */
	public Vertex2D get_center() {
		Vertex2D center = new Vertex2D(0, 0);
		for (int k = 0; k < 3; k++) center.add_self(corner(k));
		center.multiply_self(1.0 / 3);
		return center;
	}

	/**
	 * A copy that still points at this face's edges; after the edges are copied too,
	 * renew_network on the copy points it at their copies.
	 */
	public Face2D copy() {
		Face2D copy = new Face2D();
		// Clones the array, not the edges, so renew_network on the copy leaves this face's edges
		// as they are.
		copy.edges = edges.clone();
		copy.index = index;
		copy.disposed = disposed;
		latest_copy = copy;
		return copy;
	}

	/** Replaces each edge by its latest copy (an edge without a copy is kept). */
	public void renew_network() {
		for (int k = 0; k < edges.length; k++) {
			// Null entries are skipped; a face made with no arguments has three.
			if (edges[k] != null && edges[k].latest_copy != null) edges[k] = edges[k].latest_copy;
		}
	}
}
