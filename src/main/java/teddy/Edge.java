package teddy;

/**
 * Mesh edge. The constructor adds it to the edges of both end vertices. left_face is the face
 * whose corner cycle runs from start to end, right_face the one running from end to start; the
 * Face constructor sets them.
 */
public class Edge {
	public Vertex start;
	public Vertex end;
	public Face left_face;
	public Face right_face;
	public int index;
	public boolean sharp;
	/** null when the edge is on no seam. */
	public Seam seam;
	public Vertex mid_vertex;
	public Edge original_edge;

	public Edge(Vertex start, Vertex end) {
		this.start = start;
		this.end = end;
		// Construction alone registers the edge with both vertices, whether or not it is appended
		// to a mesh. Constructing the same pair twice registers two edges.
		start.edges.add(this);
		end.edges.add(this);
	}
	public Edge(Vertex start, Vertex end, boolean sharp) {
		this(start, end);
		this.sharp = sharp;
	}

	public boolean contain(Vertex v) {
		return start == v || end == v;
	}
	public Vertex get_the_other_vertex(Vertex v) {
		return (v == start) ? end : start;
	}
	/** The face on the other side of face, or null. */
	public Face get_the_other_polygon(Face face) {
		// For a face on neither side this returns left_face.
		return (face == left_face) ? right_face : left_face;
	}
	public Face get_another_polygon(Face face) {
		return get_the_other_polygon(face);
	}
	public Face left_polygon() { return left_face; }
	public Face right_polygon() { return right_face; }

	public boolean on_seam() {
		return seam != null;
	}

	public double length() {
		return Vector3D.distance1(start, end);
	}

	/** Creates the vertex at the midpoint and keeps it in mid_vertex. */
	public Vertex get_mid_vertex() {
		// Each call replaces mid_vertex with a new interpolated vertex.
		mid_vertex = Vertex.interpolate(start, end, 0.5);
		return mid_vertex;
	}

	/** The normalized sum of the normals of the faces on either side. */
	public Vector3D get_normal() {
		Vector3D n = new Vector3D();
		if (left_face != null) n.add_self(left_face.normal);
		if (right_face != null) n.add_self(right_face.normal);
		// With neither face set, the sum is zero and is normalized as in Mesh.set_normals.
		n.normalize();
		return n;
	}
}
