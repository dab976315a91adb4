package teddy;

import java.util.ArrayList;
import java.util.List;

/**
 * Mesh vertex. edges is filled by the Edge constructor; index equals the list position only after
 * Mesh.set_indices.
 */
public class Vertex extends Vector3D {
	public List<Edge> edges = new ArrayList<Edge>();
	public int index;
	public Vector3D normal;
	public Vector3D prescribed_normal;
	public double curvature;
	public boolean fixed;
	public Vector2D uv = new Vector2D();
	public Attachment attachment;
	public Vertex original_vertex;

	public Vertex() {}
	public Vertex(double x, double y, double z) {
		super(x, y, z);
	}
	/** Copies the coordinates only. */
	public Vertex(Vector3D v) {
		// The new vertex has no edges, normal or uv position of v.
		super(v);
	}

	public void warp(Vector3D v) {
		warp(v.x, v.y, v.z);
	}
	public void warp(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void remove_edge(Edge edge) {
		edges.remove(edge);
	}

	/** The edge joining this vertex and v, in either direction, or null. */
	public Edge get_common_edge(Vertex v) {
		for (Edge edge : edges) {
			// Identity comparison: another vertex at the same position does not match.
			if (edge.get_the_other_vertex(this) == v) return edge;
		}
		return null;
	}
	public Edge get_shared_edge(Vertex v) {
		return get_common_edge(v);
	}

	public LinkedList get_surrounding_vertices() {
		LinkedList vs = new LinkedList();
		for (Edge edge : edges) vs.append(edge.get_the_other_vertex(this));
		return vs;
	}

	/** The faces around this vertex, each once. */
	public ArrayList polygons() {
		ArrayList faces = new ArrayList();
		for (Edge edge : edges) {
			// A face reached through two of its edges is added once. Null sides at a border are
			// skipped.
			if (edge.left_face != null && !faces.contains(edge.left_face)) faces.add(edge.left_face);
			if (edge.right_face != null && !faces.contains(edge.right_face)) faces.add(edge.right_face);
		}
		return faces;
	}

	public boolean on_sharp() {
		for (Edge edge : edges) {
			if (edge.sharp) return true;
		}
		return false;
	}

	/**
	 * The normal of this vertex on the side of face: the vertex normal when no sharp edge meets
	 * here, otherwise the normalized sum of the normals of the faces around this vertex that can
	 * be reached from face without crossing a sharp edge.
	 */
	public Vector3D get_sharp_normal(Face face) {
		// This returns the shared normal object itself, so changing the result changes the vertex
		// normal.
		if (!on_sharp()) return normal;
		ArrayList faces = new ArrayList();
		collect_faces_on_side(face, faces);
		Vector3D sum = new Vector3D();
		for (Object f : faces) sum.add_self(((Face)f).normal);
		// When the face normals sum to zero this gives NaN.
		sum.normalize();
		return sum;
	}
	void collect_faces_on_side(Face face, ArrayList faces) {
		faces.add(face);
		for (Edge edge : face.edges) {
			// Only edges through this vertex are crossed, and never sharp ones. The walk stops at
			// sharp edges and at the mesh border.
			if (edge.sharp || !edge.contain(this)) continue;
			Face next = edge.get_the_other_polygon(face);
			// The contains check stops the walk from circling the vertex forever. The recursion
			// depth grows with the number of faces around the vertex.
			if (next != null && !faces.contains(next)) collect_faces_on_side(next, faces);
		}
	}

	/** a + t(b - a) as a new Vertex. */
	public static Vertex interpolate(Vertex a, Vertex b, double t) {
		return new Vertex(Vector3D.interpolate(a, b, t));
	}
	/** v + vec as a new Vertex. */
	public static Vertex translate(Vertex v, Vector3D vec) {
		return new Vertex(Vector3D.add(v, vec));
	}
}
