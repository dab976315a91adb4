package teddy;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Triangle mesh. Edges and faces wire themselves to their vertices and edges when constructed, so
 * append only adds to a list. Each element's index matches its list position only after
 * set_indices.
 */
public class Mesh {
	public List<Vertex> vertices = new ArrayList<Vertex>();
	public List<Edge> edges = new ArrayList<Edge>();
	public List<Face> faces = new ArrayList<Face>();
	/** Built on demand by Patch.init_patches. */
	public List<Patch> patches;
	public List<Mesh> submeshes;

	/** Working lists of the builders (NewPolyhedron, PNsubdivision). */
	protected transient LinkedList tmp_polygons;
	protected transient LinkedList _vertices;
	protected transient LinkedList _edges;
	protected transient LinkedList _polygons;

	public Mesh() {}

	/**
	 * @param vs double[3] per vertex
	 * @param indices int[3] of zero-based vertex indices per face
	 * @param seams int[2] vertex index pairs of the seam edges, which all get one Seam
	 * @param sharps int[2] vertex index pairs of the sharp edges
	 */
	public Mesh(Vector vs, Vector indices, Vector seams, Vector sharps) {
		for (Object o : vs) {
			double[] xyz = (double[])o;
			vertices.add(new Vertex(xyz[0], xyz[1], xyz[2]));
		}
		for (Object o : indices) {
			int[] is = (int[])o;
			// get_edge reuses an existing edge, so faces sharing a side share one Edge. The first
			// face to use a side fixes its direction.
			faces.add(new Face(get_edge(is[0], is[1]), get_edge(is[1], is[2]), get_edge(is[2], is[0])));
		}
		// One Seam object is shared by every seam edge.
		Seam seam = new Seam();
		for (Object o : seams) {
			int[] pair = (int[])o;
			// A pair that is no face side gets a new edge appended, on no face.
			get_edge(pair[0], pair[1]).seam = seam;
		}
		for (Object o : sharps) {
			int[] pair = (int[])o;
			get_edge(pair[0], pair[1]).sharp = true;
		}
		// Indices and normals are ready once construction ends.
		set_parameters();
	}

	/** The edge between vertices(i0) and vertices(i1), created and appended if there is none. */
	Edge get_edge(int i0, int i1) {
		Vertex v0 = vertices(i0);
		Vertex v1 = vertices(i1);
		Edge edge = v0.get_common_edge(v1);
		if (edge == null) {
			edge = new Edge(v0, v1);
			edges.add(edge);
		}
		return edge;
	}

	public Vertex vertices(int i) { return vertices.get(i); }
	public Edge edges(int i) { return edges.get(i); }
	public Face faces(int i) { return faces.get(i); }

	public void append(Vertex v) { vertices.add(v); }
	public void append(Edge e) { edges.add(e); }
	public void append(Face f) { faces.add(f); }

	/** Drops the vertex from the list only. */
	public void remove(Vertex v) { vertices.remove(v); }
	/** Drops the edge from the list and from its end vertices. */
	public void remove(Edge e) {
		// Faces built on e keep it in their edges.
		edges.remove(e);
		e.start.remove_edge(e);
		e.end.remove_edge(e);
	}

	public void set_indices() {
		for (int i = 0; i < vertices.size(); i++) vertices.get(i).index = i;
		for (int i = 0; i < edges.size(); i++) edges.get(i).index = i;
		for (int i = 0; i < faces.size(); i++) faces.get(i).index = i;
	}

	/**
	 * Face normals from the current positions; a vertex normal is the normalized sum of the
	 * normals of the faces around it (NaN for a vertex on no face).
	 */
	public void set_normals() {
		// Face normals come first, because the vertex normals below sum them.
		for (Face f : faces) f.normal = f.calc_normal();
		for (Vertex v : vertices) {
			Vector3D n = new Vector3D();
			for (Object f : v.polygons()) n.add_self(((Face)f).normal);
			n.normalize();
			v.normal = n;
		}
	}

	public void set_parameters() {
		set_indices();
		set_normals();
	}

	/**
	 * Copy with its own vertices, edges and faces in the same order and with the same attributes.
	 * The faces of one patch share that patch's copy.
	 */
	public Mesh copy() {
		// The edge and face copies look up vertices and edges by index, so each index must equal
		// its list position first.
		set_indices();
		Mesh clone = new Mesh();
		for (Vertex v : vertices) {
			Vertex u = new Vertex(v);
			if (v.normal != null) u.normal = new Vector3D(v.normal);
			u.prescribed_normal = v.prescribed_normal;
			u.curvature = v.curvature;
			u.fixed = v.fixed;
			u.uv = new Vector2D(v.uv);
			clone.vertices.add(u);
		}
		for (Edge e : edges) {
			// The Edge constructor registers the copy with the copied vertices.
			Edge f = new Edge(clone.vertices(e.start.index), clone.vertices(e.end.index), e.sharp);
			f.seam = e.seam;
			clone.edges.add(f);
		}
		for (Face f : faces) {
			Edge[] es = f.edges;
			// Same edges in the same order and direction, so the Face constructor sets left_face
			// and right_face as on the original.
			Face g = new Face(clone.edges(es[0].index), clone.edges(es[1].index), clone.edges(es[2].index));
			if (f.patch != null) g.patch = f.patch.copy();
			clone.faces.add(g);
		}
		clone.set_indices();
		return clone;
	}

	/** Positions as double[3], in list order. */
	public Vector getVertices() {
		Vector vs = new Vector();
		for (Vertex v : vertices) vs.add(new double[]{v.x, v.y, v.z});
		return vs;
	}
	/** Zero-based corner indices of the faces as int[3]. */
	public Vector getIndices() {
		// get_vertex(k).index must be the list position before it is read.
		set_indices();
		Vector is = new Vector();
		for (Face f : faces) {
			is.add(new int[]{f.get_vertex(0).index, f.get_vertex(1).index, f.get_vertex(2).index});
		}
		return is;
	}
	/** Zero-based end indices of the seam edges as int[2]. */
	public Vector getSeams() {
		set_indices();
		Vector seams = new Vector();
		for (Edge e : edges) {
			if (e.on_seam()) seams.add(new int[]{e.start.index, e.end.index});
		}
		return seams;
	}

	/** The vertex of _vertices at exactly these coordinates; a new one is appended if none. */
	protected Vertex get_vertex(double x, double y, double z) {
		for (Object o : _vertices) {
			Vertex v = (Vertex)o;
			// Exact equality: points that differ only by rounding become separate vertices. The
			// search is linear in _vertices.
			if (v.x == x && v.y == y && v.z == z) return v;
		}
		Vertex v = new Vertex(x, y, z);
		_vertices.append(v);
		return v;
	}

	/**
	 * Builds edges and faces from tmp_polygons into _edges and _polygons, a quad as the two
	 * triangles (v0, v1, v2) and (v0, v2, v3); positions are used as they are.
	 */
	protected void postprocess_no_normalize() {
		for (Object o : tmp_polygons) {
			Vertex[] vs = ((TmpPolygon)o).vertices;
			add_tmp_triangle(vs[0], vs[1], vs[2]);
			// Both triangles keep the quad's corner order, so their normals agree for a planar
			// quad.
			if (vs.length == 4) add_tmp_triangle(vs[0], vs[2], vs[3]);
		}
		postprocess_list_to_array();
	}
	void add_tmp_triangle(Vertex v0, Vertex v1, Vertex v2) {
		_polygons.append(new Face(get_tmp_edge(v0, v1), get_tmp_edge(v1, v2), get_tmp_edge(v2, v0)));
	}
	Edge get_tmp_edge(Vertex v0, Vertex v1) {
		// A side met by an earlier triangle reuses its edge, and the new face takes the edge's
		// other side.
		Edge edge = v0.get_common_edge(v1);
		if (edge == null) {
			edge = new Edge(v0, v1);
			_edges.append(edge);
		}
		return edge;
	}

	/** Replaces the lists by the contents of _vertices, _edges and _polygons, then set_parameters. */
	protected void postprocess_list_to_array() {
		// New lists rather than clearing, so lists held elsewhere keep their old contents.
		vertices = new ArrayList<Vertex>();
		edges = new ArrayList<Edge>();
		faces = new ArrayList<Face>();
		for (Object v : _vertices) vertices.add((Vertex)v);
		for (Object e : _edges) edges.add((Edge)e);
		for (Object f : _polygons) faces.add((Face)f);
		set_parameters();
	}

	/** A triangle or quad waiting for postprocess_no_normalize. */
	public static class TmpPolygon {
		Vertex[] vertices;
		public TmpPolygon(Vertex v0, Vertex v1, Vertex v2) {
			vertices = new Vertex[]{v0, v1, v2};
		}
		public TmpPolygon(Vertex v0, Vertex v1, Vertex v2, Vertex v3) {
			vertices = new Vertex[]{v0, v1, v2, v3};
		}
	}
}
