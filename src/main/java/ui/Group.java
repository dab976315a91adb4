/*
 * Rebuilds the polygon meshes of a tree of groups and turns their faces into triangles. A leaf
 * with a kernel becomes a one-face fMesh built from the kernel's loop. A parent first rebuilds its
 * children. It then cuts each pair of children along the places where their faces meet, nearest
 * pair first, keeps the faces reachable from each kernel's position, and merges the child meshes,
 * linking edges whose endpoints match within Callafen.MARGIN. Three triangulation routines each
 * project an fFace into its callafen's 2D frame. Static state is shared through global_count and
 * Util.tmp, and get_parent reads DraftTool.draftTool.asset.root_group.
 */
package ui;

import board.Area;
import board.Chain;

import callafen.Tracer;
import callafen.fEdge;
import callafen.fFace;
import callafen.fFace2D;
import callafen.fMesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import teddy.Delaunay;
import teddy.Edge2D;
import teddy.Line;
import teddy.Line2D;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;
import teddy.Vertex2D;

import triangle.Triangle;

/**
 * Node of a group tree: kernel is the optional Callafen of a leaf, groups holds the children, and
 * mesh is filled in by update_mesh_recursively.
 */
public class Group
{
	Callafen kernel;
	ArrayList<Group> groups = new ArrayList<Group>();
	boolean selected;

	/**
	 * Edges of one child that pair with an edge of another child, collected on the last mesh
	 * update of this parent.
	 */
	ArrayList<fEdge> intersections = new ArrayList<fEdge>();
	/**
	 * Shared by every Group and incremented once per construction.
	 */
	static int global_count = 0;
	int index = 0;

	public String toString() {
		return "group " + index;
	}

	public Group()
	{
		// index starts at 0, so it becomes the count before this construction: the first group
		// gets 0, the second 1.
		index += global_count++;
	}

	/**
	 * Null until update_mesh_recursively runs for this group; edges(), get_group and the bounds
	 * code dereference it.
	 */
	fMesh mesh;

	/**
	 * Pre-order and depth-first: this group's kernel comes before those of its children, and
	 * groups without a kernel add nothing.
	 */
	ArrayList<Callafen> get_all_facetons()
	{
		ArrayList<Callafen> facetons = new ArrayList<Callafen>();

		if (kernel != null)
			facetons.add(kernel);

		for (Group group : groups)
			facetons.addAll(group.get_all_facetons());

		return facetons;
	}

	/**
	 * This group comes first, then each child's subtree in child order.
	 */
	ArrayList<Group> get_all_groups()
	{
		ArrayList<Group> all_groups = new ArrayList<Group>();

		all_groups.add(this);
		for (Group group : groups)
			all_groups.addAll(group.get_all_groups());

		return all_groups;
	}

	/**
	 * The new kernel is built only from position, normal and up; mesh stays null and the copy gets
	 * a fresh index.
	 */
	Group duplicate()
	{
		//everything other than the mesh
		Group new_group = new Group();
		if (kernel != null)
			new_group.kernel = new Callafen(kernel.position, kernel.normal, kernel.up);

		for (Group group : groups)
			new_group.groups.add(group.duplicate());

		return new_group;
	}

	void recursive_delete(Group group_to_delete)
	{
		// Iterates over a copy so that removing from groups cannot disturb the loop; a match
		// deeper in one child's subtree does not stop the search of later siblings.
		ArrayList<Group> _groups = Util.duplicate(groups);

		for (Group group : _groups)
		{
			if (group == group_to_delete)
			{
				groups.remove(group);
				return;
			}
			group.recursive_delete(group_to_delete);
		}
	}

	/**
	 * Searches every group under the root for one listing this as a child, so it returns null for
	 * the root or for a group outside that tree.
	 */
	Group get_parent()
	{
		for (Group group : DraftTool.draftTool.asset.root_group.get_all_groups())
			if (group.groups.contains(this))
				return group;
		return null;
	}

	/**
	 * Concatenates the edges of every face of mesh, so mesh must already be built.
	 */
	ArrayList<fEdge> edges()
	{
		ArrayList<fEdge> edges = new ArrayList<fEdge>();

		for (fFace face : mesh.faces)
			edges.addAll(face.edges());

		return edges;
	}

	/**
	 * Builds a poly2tri polygon from the outer loop with each inner loop as a hole, triangulates
	 * it, and maps each triangle back to 3D on the callafen plane. Any exception prints its trace
	 * and yields an empty list, so a failing face produces no triangles.
	 */
	static ArrayList<Vertex[]> get_triangles(fFace face)
	{
		Callafen callafen = face.callafen;

		try
		{

			List<PolygonPoint> polygonpoints = getPolygoPoints(callafen, face.outer_loop);
			Polygon polygon = new Polygon(polygonpoints);
	
			for (ArrayList<fEdge> inner_loop : face.inner_loops) {
				List<PolygonPoint> inner_polygonpoints = getPolygoPoints(callafen, inner_loop);
				polygon.addHole(new Polygon(inner_polygonpoints));
			}

			// Poly2Tri stores the result inside polygon, which is read back just below.
			Poly2Tri.triangulate(polygon);

			List<DelaunayTriangle> triangles = polygon.getTriangles();

			ArrayList<Vertex[]> _triangles = new ArrayList<Vertex[]>();

			for (DelaunayTriangle triangle : triangles) {


				//undo the rotation applied in getPolygoPoints
				Vector2D point0 = new Vector2D(triangle.points[0].getX(), triangle.points[0].getY());
				Vector2D point1 = new Vector2D(triangle.points[1].getX(), triangle.points[1].getY());
				Vector2D point2 = new Vector2D(triangle.points[2].getX(), triangle.points[2].getY());
				// Points were turned by 5 in getPolygoPoints; turning back by -5 restores the
				// callafen frame before converting to 3D.
				point0 = Vector2D.rotate(point0, -5);
				point1 = Vector2D.rotate(point1, -5);
				point2 = Vector2D.rotate(point2, -5);
				Vertex v0 = new Vertex(callafen.convert(point0));
				Vertex v1 = new Vertex(callafen.convert(point1));
				Vertex v2 = new Vertex(callafen.convert(point2));
				// All three corners take the plane normal, so the triangle is shaded flat.
				v0.normal = callafen.normal;
				v1.normal = callafen.normal;
				v2.normal = callafen.normal;
				// Emitted as v1, v0, v2, reversing the triangle's own order to flip winding
				// against the callafen normal.
				_triangles.add(new Vertex[] {v1, v0, v2});
			}

			return _triangles;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new ArrayList<Vertex[]>();
		}
	}

	/**
	 * One point per edge start, so a loop of n edges gives n points without repeating the first.
	 */
	static List<PolygonPoint> getPolygoPoints(Callafen callafen, ArrayList<fEdge> loop)
	{
		
		List<PolygonPoint> polygonpoints = new ArrayList<PolygonPoint>();
		ArrayList<Vector2D> points = get_2D_points(callafen, loop);

		for (Vector2D p : points) {
			// The same amount must be undone in get_triangles, or the triangles land rotated on
			// the plane.
			p = Vector2D.rotate(p, 5);
			polygonpoints.add(new PolygonPoint(p.x, p.y));
		}

		return polygonpoints;
	}

	/**
	 * Alternative triangulation through Triangle.triangulate_polygon_with_holes. Its indices refer
	 * to single_loop2D, which is the outer loop's points followed by each hole's points in order.
	 * For example, an outer loop of 4 points and one hole of 3 points gives indices 0–3 for the
	 * outer loop and 4–6 for the hole.
	 */
	static ArrayList<Vertex[]> __get_triangles(fFace face)
	{
		Callafen callafen = face.callafen;

		ArrayList<Vector2D> single_loop2D = new ArrayList<Vector2D>();

		//outerloop
		ArrayList<Vector2D> points = get_2D_points(callafen, face.outer_loop);
		ArrayList boundary = convert_Vector2Ds_to_doubles(points);
		single_loop2D.addAll(points);

		//innerloops
		ArrayList holes = new ArrayList();
		for (int i=0;i<face.inner_loops.size();i++)
		{
			ArrayList _points = get_2D_points(callafen, face.inner_loops.get(i));
			holes.add(convert_Vector2Ds_to_doubles(_points));
			single_loop2D.addAll(_points);
		}

		ArrayList indices = Triangle.triangulate_polygon_with_holes(boundary, holes);


		//single loop
		ArrayList<Vector3D> single_loop3D = callafen.convert2Dto3D(single_loop2D);


		//triangles
		ArrayList<Vertex[]> triangles = new ArrayList<Vertex[]>();
		for (int i=0;i<indices.size();i++)
		{
			int[] triangle = (int[])(indices.get(i));
			// A triangle with any index past the combined point list is reported and skipped.
			if (!(triangle[0] < single_loop3D.size() && triangle[1] < single_loop3D.size() && triangle[2] < single_loop3D.size()))
			{//an error
				System.out.println("error in Area.generate_triangles()");
				continue;
			}
			
			
			Vector2D p0 = single_loop2D.get(triangle[0]);
			Vector2D p1 = single_loop2D.get(triangle[1]);
			Vector2D p2 = single_loop2D.get(triangle[2]);
			// The centroid stands for the whole triangle: if it falls inside any hole, the
			// triangle is dropped.
			Vector2D p = new Vector2D( (p0.x + p1.x + p2.x) / 3.0, (p0.y + p1.y + p2.y) / 3.0 );
			
			//check if the triangle is enclosed by the holes
			if (enclosed_by_holes(p, holes))
				continue;

			Vertex v0 = new Vertex(single_loop3D.get(triangle[0]));
			Vertex v1 = new Vertex(single_loop3D.get(triangle[1]));
			Vertex v2 = new Vertex(single_loop3D.get(triangle[2]));
			v0.normal = callafen.normal;
			v1.normal = callafen.normal;
			v2.normal = callafen.normal;
			// Same v1, v0, v2 order as get_triangles, so both routines give the same winding.
			triangles.add(new Vertex[] {v1, v0, v2});
		}
		
		return triangles;
	}

	static boolean enclosed_by_holes(Vector2D p, ArrayList<ArrayList<double[]>> holes)
	{
		for (ArrayList<double[]> hole : holes)
			if (enclosed_by_hole(p, hole))
				return true;

		return false;
	}

	/**
	 * Sums the signed angles that the loop's edges subtend at v; only a total above +180 counts,
	 * so only holes wound the positive way report enclosure.
	 */
	static boolean enclosed_by_hole(Vector2D v, ArrayList<double[]> loop)
	{
		int n = loop.size();

		double total_angle = 0;
		for (int i=0;i<n;i++)
		{
			Vector2D v0 = new Vector2D(loop.get(i));
			Vector2D v1 = new Vector2D(loop.get((i + 1) % n));
			Vector2D vec0 = new Vector2D(v, v0);
			Vector2D vec1 = new Vector2D(v, v1);

			total_angle += Vector2D.get_angle_signed_180(vec0, vec1);
		}
		// A point inside a loop whose per-edge angles add up positively totals about 360, while a
		// point outside totals near 0; 180 splits the two cases.
		if (total_angle > 180)
			return true;
		return false;
	}

	/**
	 * Uses only each edge's start, so the edges must be chained end to start in loop order.
	 */
	static ArrayList<Vector2D> get_2D_points(Callafen callafen, ArrayList<fEdge> edges)
	{
		ArrayList<Vector2D> points = new ArrayList<Vector2D>();
		for (fEdge edge : edges)
			points.add(callafen.convert(edge.start));
		return points;
	}

	/**
	 * Each element must be a Vector2D and becomes a two-element array {x, y}; the raw list type
	 * defers any cast failure to this loop.
	 */
	public static ArrayList convert_Vector2Ds_to_doubles(ArrayList points)
	{
		ArrayList converted_points = new ArrayList();
		for (int i = 0; i < points.size(); i++) {
			Vector2D p = (Vector2D) points.get(i);
			double[] xy = {p.x, p.y};
			converted_points.add(xy);
		}
		return converted_points;
	}
	
	
	
	
	
	
	
	/**
	 * Builds an Area from the outer loop and one Chain per inner loop, takes its single combined
	 * loop, and runs the teddy Delaunay routine on those points. Each result triangle is three
	 * edge indices, and each corner is the vertex shared by two consecutive edges. Unlike the
	 * other two routines, it keeps the v0, v1, v2 order and tests no holes.
	 */
	static ArrayList<Vertex[]> ___get_triangles(fFace face)
	{
		Callafen callafen = face.callafen;

		Area area = new Area();
		for (fEdge edge : face.outer_loop)
			area.addPoint(new Vertex2D(callafen.convert(edge.start)));
		for (ArrayList<fEdge> inner_loop : face.inner_loops) {
			Chain chain = new Chain();
			for (fEdge edge : inner_loop)
				chain.addPoint(new Vertex2D(callafen.convert(edge.start)));
			area.inner_chains.add(chain);
		}

		ArrayList<Vector2D> single_loop2D = area.get_single_loop();
		//single loop
		ArrayList<Vector3D> single_loop3D = callafen.convert2Dto3D(single_loop2D);

		//triangles :  array of {index0, index1, index2}
		Vector points = new Vector();
		points.addAll(single_loop2D);

		

		Vector[] delaunay_result = Delaunay.triangulate(points);
		Vector delaunay_edges = delaunay_result[0];
		Vector delaunay_triangles = delaunay_result[1];

		ArrayList<Vertex[]> triangles = new ArrayList<Vertex[]>();
		for (int i=0;i<delaunay_triangles.size();i++)
		{
			int[] triangle = (int[])(delaunay_triangles.elementAt(i));
			int[] edge0 = (int[])(delaunay_edges.get(triangle[0]));
			int[] edge1 = (int[])(delaunay_edges.get(triangle[1]));
			int[] edge2 = (int[])(delaunay_edges.get(triangle[2]));

			Vertex v0 = new Vertex(single_loop3D.get(get_shared_vertex(edge0, edge1)));
			Vertex v1 = new Vertex(single_loop3D.get(get_shared_vertex(edge1, edge2)));
			Vertex v2 = new Vertex(single_loop3D.get(get_shared_vertex(edge2, edge0)));
			v0.normal = callafen.normal;
			v1.normal = callafen.normal;
			v2.normal = callafen.normal;
			triangles.add(new Vertex[] {v0, v1, v2});
		}
		return triangles;
	}

	/**
	 * Moves each vertex by the sum of its two adjacent edges' directions turned by rotate90 and
	 * scaled to 0.001. Along a straight run both shifts agree, so the point moves 0.002. Util.mod
	 * wraps i - 1 to n - 1 when i is 0.
	 */
	static ArrayList<Vector2D> offset(ArrayList<Vector2D> loop)//loop has to be counter clockwise
	{
		ArrayList<Vector2D> new_loop = new ArrayList<Vector2D>();
		int n = loop.size();
		for (int i=0;i<n;i++)
		{
			Vector2D v0 = loop.get(Util.mod(i - 1, n));
			Vector2D v1 = loop.get(Util.mod(i, n));
			Vector2D v2 = loop.get(Util.mod(i + 1, n));

			Vector2D vec0 = new Vector2D(v0, v1);
			Vector2D vec1 = new Vector2D(v1, v2);
			vec0.normalize_self();
			vec1.normalize_self();
			vec0 = Vector2D.rotate90(vec0);
			vec1 = Vector2D.rotate90(vec1);
			vec0.multiply_self(0.001);
			vec1.multiply_self(0.001);

			new_loop.add(Vector2D.add(v1, vec0, vec1));
		}
		return new_loop;
	}

	/**
	 * Returns the first endpoint of edge0 that also appears in edge1: {2,5} with {5,7} gives 5;
	 * disjoint edges give -1.
	 */
	static int get_shared_vertex(int[] edge0, int[] edge1)
	{
		if (edge0[0] == edge1[0] || edge0[0] == edge1[1])
			return edge0[0];
		else if (edge0[1] == edge1[0] || edge0[1] == edge1[1])
			return edge0[1];
		else
			return -1;
	}

	/**
	 * Post-order: children are rebuilt before their parent, because the pair cutting and merging
	 * below read the children's meshes.
	 */
	static void update_mesh_recursively(Group group)
	{
		//leaf?
		if (group.groups.size() == 0)
		{
			//facetless color-only group
			if (group.kernel == null)
			{
				group.mesh = new fMesh();
				return;
			}

			// The kernel's bounds are initialised, and its loop is reversed and stored back, so
			// each call flips the stored order before building the face.
			group.kernel.init_bounds();

			//create mesh facet
			group.kernel.loop = Util.reverse(group.kernel.loop);
			group.mesh = convert_loop_to_mesh(group.kernel.loop, group.kernel);
			return;
		}

		//update mesh under all the groups
		for (Group child : group.groups)
			update_mesh_recursively(child);

		//sort group by minimum pair distance
		GroupPair2[] pairs = enumerate_and_sort_pairs(group.groups);

		//update tight bounds
		for (GroupPair2 pair : pairs)
		{
			Group group0 = pair.group0;
			Group group1 = pair.group1;
			update_bounds(group0, group1);
		}

		//list intersections
		group.intersections.clear();
		for (GroupPair2 pair : pairs)
		{
			Group group0 = pair.group0;
			Group group1 = pair.group1;
			for (fEdge edge0 : group0.edges())
				for (fEdge edge1 : group1.edges())
					if (is_paired_edge(edge0, edge1))
						group.intersections.add(edge0);
		}

		//merge children's facets
		fMesh mesh = new fMesh();
		for (Group child : group.groups)
			merge(mesh, child.mesh);
		group.mesh = mesh;

		//remove unused edges
		for (fFace face : group.mesh.faces)
		{
			while (remove_unused_intersections_sub_within_face(face, group.mesh.faces));
		}
	}

	/**
	 * Returns the first group whose mesh has a face listing the edge, or null.
	 */
	static Group get_group(fEdge edge, ArrayList<Group> groups)
	{
		for (Group group : groups)
			for (fFace face : group.mesh.faces)
				if (face.edges().contains(edge))
					return group;
		return null;
	}

	/**
	 * n points give n edges, the last closing back to the first: points 0, 1, 2 give edges 0→1,
	 * 1→2 and 2→0, all in one face with no inner loops.
	 */
	static fMesh convert_loop_to_mesh(ArrayList<Vector3D> loop, Callafen callafen)
	{
		fMesh mesh = new fMesh();

		fFace face = new fFace();

		//loop->edges
		face.callafen = callafen;
		int n = loop.size();
		for (int i=0;i<loop.size();i++)
		{
			Vector3D v0 = loop.get(i);
			Vector3D v1 = loop.get((i + 1) % n);
			fEdge edge = new fEdge(v0, v1, face);
			face.outer_loop.add(edge);
		}
		mesh.faces.add(face);

		return mesh;
	}

	/**
	 * n groups give n(n-1)/2 pairs, for example 4 give 6, generated as (0,1), (0,2), (0,3), (1,2),
	 * and so on. They are then sorted by ascending d, and Arrays.sort on objects is stable, so
	 * ties keep this order.
	 */
	static GroupPair2[] enumerate_and_sort_pairs(ArrayList<Group> groups)
	{
		if (groups.size() < 2)
			return new GroupPair2[0];

		int n = groups.size();
		GroupPair2[] pairs = new GroupPair2[n * (n - 1) / 2];
		int index = 0;
		for (int i=0;i<n - 1;i++)
		{
			Group group0 = groups.get(i);
			for (int j=i + 1;j<n;j++)
			{
				Group group1 = groups.get(j);
				pairs[index++] = new GroupPair2(group0, group1);
			}
		}

		Arrays.sort(pairs, new Comparator()
					{
						public int compare(Object first, Object second)
						{
							GroupPair2 p0 = (GroupPair2)first;
							GroupPair2 p1 = (GroupPair2)second;
							if (p0.d > p1.d)
								return 1;
							else if (p0.d < p1.d)
								return -1;
							else
								return 0;
						}
					});
		return pairs;
	}

	/**
	 * Each edge of mesh1 that matches an edge of mesh0 is linked to it both ways before the faces
	 * are appended, so the pairing compares only edges from different meshes.
	 */
	static void merge(fMesh mesh0, fMesh mesh1)
	{
		//merge intersections
		for (fFace face1 : mesh1.faces)
		{
			for (fEdge edge1 : face1.edges())
			{
				for (fFace face0 : mesh0.faces)
				{
					for (fEdge edge0 : face0.edges())
					{
						if (is_paired_edge(edge0, edge1))
						{
							edge1.pairs.add(edge0);
							edge0.pairs.add(edge1);
						}
					}
				}
			}
		}

		//merge faces
		mesh0.faces.addAll(mesh1.faces);

		//convert intersection to outline edges
		for (fFace face : mesh0.faces)
			for (fEdge edge : face.edges())
				edge.is_intersection = false;
	}

	/**
	 * True when the edges run opposite (each start near the other's end) or the same way (starts
	 * near and ends near). Squared distances are compared with MARGIN_squared, which avoids a
	 * square root.
	 */
	static boolean is_paired_edge(fEdge edge0, fEdge edge1)
	{
		if ((Vector3D.distance2(edge0.start, edge1.end) < Callafen.MARGIN_squared && Vector3D.distance2(edge0.end, edge1.start) < Callafen.MARGIN_squared) ||
			(Vector3D.distance2(edge0.start, edge1.start) < Callafen.MARGIN_squared && Vector3D.distance2(edge0.end, edge1.end) < Callafen.MARGIN_squared))
			return true;
		else
			return false;
	}

	/**
	 * Collects the cut segments for every face of both groups, splits both meshes along them, and
	 * flood-fills from the face enclosing each kernel's position. Split faces whose shared edge
	 * the other side does not match are merged back, and both meshes are rebuilt from what was
	 * reached.
	 */
	static void update_bounds(Group group0, Group group1)
	{
		//get all intersection segments
		HashMap<fFace, ArrayList<Vector3D[]>> all_segments = new HashMap<fFace, ArrayList<Vector3D[]>>();

		for (fFace face0 : group0.mesh.faces)
			all_segments.put(face0, new ArrayList<Vector3D[]>());
		for (fFace face1 : group1.mesh.faces)
			all_segments.put(face1, new ArrayList<Vector3D[]>());

		for (fFace face0 : group0.mesh.faces)
		{
			for (fFace face1 : group1.mesh.faces)
			{
				// A sine near zero means parallel normals; the dot test then skips parallel planes
				// set apart by more than 0.001, so only truly coplanar faces compare outlines.
				if (Math.abs(Vector3D.sin(face0.callafen.normal, face1.callafen.normal)) < 0.001)//on the same plane
				{
					if (Math.abs(Vector3D.dot_product(face0.callafen.normal,
													  new Vector3D(face0.callafen.position, face1.callafen.position))) >
						0.001)
						continue;

					all_segments.get(face0).addAll(get_inside_segments_same_plane(face0, face1));
					all_segments.get(face1).addAll(get_inside_segments_same_plane(face1, face0));
				}
				else//get intersection line
				{
					// The crossing pieces lie on both planes, so both faces receive the same
					// segments.
					ArrayList<Vector3D[]> segments = get_intersecting_segments(face0, face1);
					all_segments.get(face0).addAll(segments);
					all_segments.get(face1).addAll(segments);
				}
			}
		}

		//get intersection segment number
		int count = 0;
		for (fFace face0 : group0.mesh.faces)
		{
			count +=  all_segments.get(face0).size();
		}

		if (count == 0)
			return;

		//update mesh
		group0.mesh = divide_mesh(group0.mesh, all_segments);
		group1.mesh = divide_mesh(group1.mesh, all_segments);

		HashSet<fFace> faces0 = new HashSet<fFace>();
		HashSet<fFace> faces1 = new HashSet<fFace>();

		// find_enclosing_face can return null, and propagate then adds nothing for that side.
		propagate_both(find_enclosing_face(group0.mesh, group0.kernel), find_enclosing_face(group1.mesh, group1.kernel), faces0, faces1);

		// Run both ways, because each side keeps a split only where the other side has a matching
		// edge.
		remove_unused_intersections(faces0, faces1);

		remove_unused_intersections(faces1, faces0);

		//create new mesh
		group0.mesh = generate_new_mesh(faces0);
		group1.mesh = generate_new_mesh(faces1);
	}

	/**
	 * Both faces are projected into face0's frame, so every 2D test uses one coordinate system.
	 * The result is the pieces of face1's boundary edges that lie strictly inside face0.
	 */
	static ArrayList<Vector3D[]> get_inside_segments_same_plane(fFace face0, fFace face1)
	{
		ArrayList<Vector3D[]> segments = new ArrayList<Vector3D[]>();

		ArrayList<Chain> chains0 = get_chains(face0.callafen, face0);
		ArrayList<Chain> chains1 = get_chains(face0.callafen, face1);

		for (Chain chain1 : chains1)
		{
			for (int i=0;i<chain1.number_of_edges();i++)
			{
				Edge2D edge1 = chain1.getEdge(i);
				segments.addAll(get_inside_segments_same_plane(edge1, chains0, face0.callafen));
			}
		}

		for (Vector3D[] segment : segments)
		{
			Vector2D v0 = face0.callafen.convert(segment[0]);
			Vector2D v1 = face0.callafen.convert(segment[1]);
			System.out.print(" " + v0 + v1);
		}
		System.out.println();

		return segments;
	}

	/**
	 * Collects the points where edge1 meets the edges of chains0, orders them along edge1, adds
	 * its two endpoints, and keeps each piece whose midpoint lies strictly inside the outer chain
	 * and clear of every hole.
	 */
	static ArrayList<Vector3D[]> get_inside_segments_same_plane(Edge2D edge1,
															   ArrayList<Chain> chains0,
															   Callafen callafen0)
	{
		ArrayList<Vector2D> intersections = new ArrayList<Vector2D>();
		for (Chain chain0 : chains0)
		{
			for (int i=0;i<chain0.number_of_edges();i++)
			{
				Edge2D edge0 = chain0.getEdge(i);

				//intersections?
				if (edge0.distance(edge1.start) < 0.001 || edge0.distance(edge1.end) < 0.001)
					continue;//not an intersection

				if (edge1.distance(edge0.start) < 0.001 )
				{
					add_if_not_exist(intersections, edge0.start);
				}
				else if (edge1.distance(edge0.end) < 0.001 )
				{
					add_if_not_exist(intersections, edge0.end);
				}
				else if (Edge2D.cross(edge0, edge1))//cross
				{
					add_if_not_exist(intersections, Edge2D.cross_point(edge0, edge1));
				}
			}
		}


		// Util.tmp is a shared static that carries the line into the comparator; it must be set
		// just before the sort. Points are ordered by their projection on the direction: with
		// start (0,0) and direction (1,0), the points (3,0) and (1,0) sort as (1,0) then (3,0).
		Util.tmp = new Line2D(edge1.start, Vector2D.normalize(new Vector2D(edge1.start, edge1.end)));
		intersections = Util.sort(intersections, new Comparator()
								{
									public int compare(Object first, Object second)
									{
										Vector2D v0 = (Vector2D)first;
										Vector2D v1 = (Vector2D)second;

										Line2D line = (Line2D)(Util.tmp);
										double d0 = Vector2D.dot_product(new Vector2D(line.base, v0), line.direction);
										double d1 = Vector2D.dot_product(new Vector2D(line.base, v1), line.direction);

										if (d0 > d1)
											return 1;
										else if (d0 < d1)
											return -1;
										else
											return 0;
									}
								});
		// With the endpoints added, k crossing points split edge1 into k+1 pieces.
		intersections.add(0, edge1.start);
		intersections.add(edge1.end);


		chains0.get(0).points();
		ArrayList<ArrayList<Vector2D>> innerloops0 = Util.duplicate(chains0);
		innerloops0.remove(0);

		//keep the pieces of edge1 lying inside chains0
		ArrayList<Vector3D[]> segments = new ArrayList<Vector3D[]>();
		for (int i=0;i<intersections.size() - 1;i++)
		{
			Vector2D v0 = intersections.get(i);
			Vector2D v1 = intersections.get(i + 1);
			if (enclose_without_touch(chains0, Vector2D.interpolate(v0, v1, 0.5)))
				segments.add(new Vector3D[] {
								 callafen0.convert(v0),
								 callafen0.convert(v1)});
		}

		return segments;

	}

	/**
	 * Keeps the list free of points closer than 0.001 to one already in it.
	 */
	static void add_if_not_exist(ArrayList<Vector2D> intersections, Vector2D p)
	{
		for (Vector2D v : intersections)
			if (Vector2D.distance(v, p) < 0.001)
				return;

		intersections.add(p);
	}

	/**
	 * Chain 0 is the outer boundary and must enclose v strictly; any later chain is a hole, and
	 * touching a hole also excludes v.
	 */
	static boolean enclose_without_touch(ArrayList<Chain> chains0, Vector2D v)
	{
		if (!enclose_without_touch(chains0.get(0), v))
			return false;

		for (int i=1;i<chains0.size();i++)
		{
			Chain chain0 = chains0.get(i);
			if (enclose_or_touch(chain0, v))
				return false;
		}

		return true;

	}

	/**
	 * Returns false at once if p lies within 0.001 of any edge. A total beyond ±180 counts, so
	 * either winding encloses.
	 */
	static boolean enclose_without_touch(Chain chain, Vector2D p)
	{
		double total_angle = 0;

		for (int i=0;i<chain.number_of_points();i++)
		{
			Vector2D v0 = chain.getPoint(i);
			Vector2D v1 = chain.getPoint(i + 1);
			Vector2D vec0 = new Vector2D(p, v0);
			Vector2D vec1 = new Vector2D(p, v1);

			total_angle += Vector2D.get_angle_signed_180(vec0, vec1);

			//on the edge?
			if (Edge2D.distance(v0, v1, p) < 0.001)
				return false;
		}

		if (total_angle < -180 || total_angle > 180 )
			return true;
		else
			return false;
	}

	/**
	 * Same winding test as enclose_without_touch, but a point within 0.001 of an edge counts as
	 * enclosed.
	 */
	static boolean enclose_or_touch(Chain chain, Vector2D p)
	{
		double total_angle = 0;

		for (int i=0;i<chain.number_of_points();i++)
		{
			Vector2D v0 = chain.getPoint(i);
			Vector2D v1 = chain.getPoint(i + 1);
			Vector2D vec0 = new Vector2D(p, v0);
			Vector2D vec1 = new Vector2D(p, v1);

			total_angle += Vector2D.get_angle_signed_180(vec0, vec1);

			//on the edge?
			if (Edge2D.distance(v0, v1, p) < 0.001)
				return true;
		}

		if (total_angle < -180 || total_angle > 180 )
			return true;
		else
			return false;
	}

	//returns the segments where the two faces intersect
	static ArrayList<Vector3D[]> get_intersecting_segments(fFace face0, fFace face1)
	{
		ArrayList<Vector3D[]> segments = new ArrayList<Vector3D[]>();

		Callafen callafen0 = face0.callafen;
		Callafen callafen1 = face1.callafen;

		// Null when the planes have no intersection line, and then there are no segments.
		Line intersection_line = Callafen.compute_intersection(callafen0, callafen1);
		if (intersection_line == null)
			return segments;

		//get inside intersections
		ArrayList<Vector3D[]> segments0 = callafen0.get_inside_intersections(intersection_line, get_chains(face0));
		ArrayList<Vector3D[]> segments1 = callafen1.get_inside_intersections(intersection_line, get_chains(face1));

		//get intersection segments
		return Callafen.get_overlap(segments0, segments1);
	}

	/**
	 * Projects each loop into the face's own callafen frame, with the outer loop first and the
	 * holes after it.
	 */
	static ArrayList<Chain> get_chains(fFace face)
	{
		Callafen callafen = face.callafen;

		ArrayList<Chain> chains = new ArrayList<Chain>();

		chains.add(get_chain(face.outer_loop, callafen));
		for (ArrayList<fEdge> inner_loop : face.inner_loops)
		{
			chains.add(get_chain(inner_loop, callafen));
		}

		return chains;
	}

	/**
	 * Same as get_chains(face), but projects into the given frame, which lets a face on a coplanar
	 * but different callafen be compared in another face's coordinates.
	 */
	static ArrayList<Chain> get_chains(Callafen callafen, fFace face)
	{
		ArrayList<Chain> chains = new ArrayList<Chain>();

		chains.add(get_chain(face.outer_loop, callafen));
		for (ArrayList<fEdge> inner_loop : face.inner_loops)
		{
			chains.add(get_chain(inner_loop, callafen));
		}

		return chains;
	}

	/**
	 * One point per edge start, with is_loop set so the chain closes back on itself.
	 */
	static Chain get_chain(ArrayList<fEdge> loop, Callafen callafen)
	{
		Chain chain = new Chain();
		for (fEdge v : loop)
		{
			Vector2D p = callafen.convert(v.start);
			chain.addPoint(new Vertex2D(p));
		}
		chain.is_loop = true;
		return chain;
	}

	/**
	 * After splitting, edges from different pieces that cover the same span are paired both ways.
	 * A non-intersection edge on the same callafen is skipped before that test, so only cut edges
	 * or edges across planes get linked.
	 */
	static fMesh divide_mesh(fMesh mesh, HashMap<fFace, ArrayList<Vector3D[]>> all_segments)
	{
		ArrayList<fFace> new_faces = new ArrayList<fFace>();
		for (fFace face : mesh.faces)
		{
			ArrayList<Vector3D[]> segments = all_segments.get(face);
			ArrayList<fFace> sub_faces = divide_face(face, segments);
			new_faces.addAll(sub_faces);
		}

		// Each unordered pair of faces is compared once; the break links an edge0 to at most one
		// edge of face1.
		for (int i=0;i<new_faces.size() - 1;i++) {
			fFace face0 = new_faces.get(i);
			for (int j = i + 1; j < new_faces.size(); j++) {
				fFace face1 = new_faces.get(j);
				for (fEdge edge0 : face0.edges()) {
					for (fEdge edge1 : face1.edges()) {
						if (edge0.face.callafen == edge1.face.callafen &&
							!edge0.is_intersection && is_paired_edge(edge0, edge1))
							continue;
						if (is_paired_edge(edge0, edge1)) {
							edge0.pairs.add(edge1);
							edge1.pairs.add(edge0);
							break;
						}
					}
				}
			}
		}

		fMesh new_mesh = new fMesh();
		new_mesh.faces = new_faces;
		return new_mesh;
	}

	/**
	 * Turns the face into a planar graph in the callafen's 2D frame, adds each cutting segment as
	 * two opposed intersection edges, then traces closed regions until every edge is used.
	 */
	static ArrayList<fFace> divide_face(fFace face, ArrayList<Vector3D[]> segments)
	{
		Callafen callafen = face.callafen;
		ArrayList<Vertex2D> vertices = new ArrayList<Vertex2D>();
		ArrayList<Edge2D> edges = new ArrayList<Edge2D>();
		// get_vertex2D merges endpoints within 0.001, so consecutive boundary edges share one
		// vertex object.
		for (fEdge edge : face.edges())
		{
			Vertex2D v0 = get_vertex2D(callafen.convert(edge.start), vertices);
			Vertex2D v1 = get_vertex2D(callafen.convert(edge.end), vertices);
			edges.add(new Edge2D(v0, v1));
		}
		for (Vector3D[] segment : segments)
		{
			// An endpoint that falls on an existing edge splits that edge, so the cut joins the
			// graph at a shared vertex.
			Vertex2D v0 = get_vertex2D_with_edgesplit(callafen.convert(segment[0]), vertices, edges);
			Vertex2D v1 = get_vertex2D_with_edgesplit(callafen.convert(segment[1]), vertices, edges);

			//add the segment as a pair of intersection edges unless already connected
			if (v0.get_common_edge(v1) == null) {
				Edge2D edge0 = new Edge2D(v0, v1);
				edges.add(edge0);
				Edge2D edge1 = new Edge2D(v1, v0);
				edges.add(edge1);
				edge0.is_intersection = true;
				edge1.is_intersection = true;
			}
		}

		// Edges are sorted by lowest y, then highest y, then by negated x-extent, so larger dx
		// comes first: dx 2 gives -2 and dx -1 gives 1. Tracing then starts from the lowest edge.
		edges = Util.sort(edges, new Comparator()
						  {
							  public int compare(Object first, Object second)
							  {
								  Edge2D edge0 = (Edge2D)first;
								  Edge2D edge1 = (Edge2D)second;

								  double y0 = Math.min(edge0.start.y, edge0.end.y);
								  double y1 = Math.min(edge1.start.y, edge1.end.y);

								  if (y0 < y1)
									  return -1;
								  else if (y1 < y0)
									  return 1;

								  y0 = Math.max(edge0.start.y, edge0.end.y);
								  y1 = Math.max(edge1.start.y, edge1.end.y);

								  if (y0 < y1)
									  return -1;
								  else if (y1 < y0)
									  return 1;

								  double x0 = -(edge0.end.x - edge0.start.x);
								  double x1 = -(edge1.end.x - edge1.start.x);

								  if (x0 < x1)
									  return -1;
								  else if (x1 < x0)
									  return 1;

								  return 0;
							  }
						  });

		ArrayList<fFace> new_faces = new ArrayList<fFace>();

		// The loop runs while edges remain, so it ends only if each trace takes the edges it uses
		// out of the list.
		while (edges.size() > 0)
		{
			Edge2D edge = edges.get(0);

			fFace2D face2D = Tracer.trace(edge, edges);

			fFace new_face = new fFace();
			new_face.outer_loop = convert_2Dedges_to_3Dedges(callafen, face2D.outer_loop, new_face);
			for (ArrayList<Edge2D> chain : face2D.inner_loops)
			{
				new_face.inner_loops.add(convert_2Dedges_to_3Dedges(callafen, chain, new_face));
			}
			new_face.callafen = callafen;
			new_faces.add(new_face);
		}

		return new_faces;
	}

	/**
	 * Keeps each 2D edge's is_intersection flag, which later decides where propagation may cross.
	 */
	static ArrayList<fEdge> convert_2Dedges_to_3Dedges(Callafen callafen, ArrayList<Edge2D> edges2D, fFace new_face)
	{
		ArrayList<fEdge> edges = new ArrayList<fEdge>();
		for (Edge2D edge2D : edges2D)
		{
			Vector3D v0 = callafen.convert(edge2D.start);
			Vector3D v1 = callafen.convert(edge2D.end);

			fEdge edge = new fEdge(v0, v1, new_face);
			edge.is_intersection = edge2D.is_intersection;
			edges.add(edge);
		}
		return edges;

	}

	/**
	 * Closes the loop: n points give n edges, the last running back to point 0.
	 */
	static ArrayList<fEdge> convert_2Dpoints_to_3Dedges(Callafen callafen, ArrayList<Vector2D> points, fFace new_face)
	{
		ArrayList<fEdge> edges = new ArrayList<fEdge>();
		int n = points.size();
		for (int i=0;i<n;i++)
		{
			Vector3D v0 = callafen.convert(points.get(i));
			Vector3D v1 = callafen.convert(points.get((i + 1) % n));
			edges.add(new fEdge(v0, v1, new_face));
		}

		return edges;
	}

	/**
	 * Returns the first stored vertex within 0.001 of p, otherwise stores and returns a new one.
	 */
	static Vertex2D get_vertex2D(Vector2D p, ArrayList<Vertex2D> vertices)
	{
		for (Vertex2D v : vertices)
			if (Vector2D.distance(p, v) < 0.001)
				return v;
		Vertex2D v = new Vertex2D(p);
		vertices.add(v);
		return v;
	}

	/**
	 * A new vertex splits every edge lying within 0.001 of it into two edges that keep the flag.
	 * The loop walks a copy because edges changes inside it.
	 */
	static Vertex2D get_vertex2D_with_edgesplit(Vector2D p, ArrayList<Vertex2D> vertices, ArrayList<Edge2D> edges)
	{
		for (Vertex2D v : vertices)
			if (Vector2D.distance(p, v) < 0.001)
				return v;

		Vertex2D v = new Vertex2D(p);
		vertices.add(v);

		ArrayList<Edge2D> _edges = Util.duplicate(edges);
		for (Edge2D edge : _edges)
			if (edge.distance_as_a_segment(p) < 0.001)
			{
				edges.remove(edge);
				Edge2D edge0 = new Edge2D(edge.start, v);
				Edge2D edge1 = new Edge2D(v, edge.end);
				edge0.is_intersection = edge1.is_intersection = edge.is_intersection;
				edges.add(edge0);
				edges.add(edge1);
			}
		return v;
	}

	/**
	 * Repeats passes until a pass merges nothing.
	 */
	static void remove_unused_intersections(HashSet<fFace> faces, HashSet<fFace> partner_faces)
	{
		boolean changed = true;
		while (changed)
			changed = remove_unused_intersections_sub(faces, partner_faces);
	}

	/**
	 * Merges the first pair of faces on one callafen that share an edge not matched in
	 * partner_faces, then returns true so the caller scans again. Each pass restarts because
	 * faces_hash changes.
	 */
	static boolean remove_unused_intersections_sub(HashSet<fFace> faces_hash, HashSet<fFace> partner_faces)
	{
		ArrayList<fFace> faces = new ArrayList<fFace>();
		faces.addAll(faces_hash);

		for (int i=0;i<faces.size() - 1;i++)
		{
			fFace face0 = faces.get(i);
			for (int j=i + 1;j<faces.size();j++)
			{
				fFace face1 = faces.get(j);
				// The same Callafen object stands for the same plane here; faces on coplanar but
				// distinct callafens are never merged.
				if (face0.callafen == face1.callafen)//on the same plane?
				{
					for (fEdge edge0 : face0.edges())
						for (fEdge edge1 : face1.edges())
							//intersection?
							if (is_paired_edge(edge0, edge1)
								//intersection is not contained in the partner?
								&& !edge_is_already_contained(edge0, partner_faces)
							)
							{
								//merge two faces
								fFace new_face = merge_faces(face0, face1, edge0, edge1);
								faces_hash.remove(face0);
								faces_hash.remove(face1);
								faces_hash.add(new_face);
								return true;
							}
				}
			}
		}

		return false;
	}

	/**
	 * Removes the first consecutive pair of outer edges that match, such as a spike A→B followed
	 * by B→A. It returns after one removal because the indices shift.
	 */
	static boolean remove_unused_intersections_sub_within_face(fFace face, ArrayList<fFace> partner_faces)
	{
		for (int i=0;i<face.outer_loop.size();i++)
		{
			fEdge edge0 = face.outer_loop.get(i);
			fEdge edge1 = face.outer_loop.get((i + 1) % face.outer_loop.size());

			if (is_paired_edge(edge0, edge1))
			{
				face.outer_loop.remove(edge0);
				face.outer_loop.remove(edge1);

				return true;
			}
		}
		return false;
	}

	/**
	 * Walks face0's outer loop and replaces edge0 with face1's outer edges, starting just after
	 * edge1, wrapping around and omitting edge1. If face1 has 4 edges and edge1 is at index 2, it
	 * inserts indices 3, 0, 1. Only outer loops are joined.
	 */
	static fFace merge_faces(fFace face0, fFace face1, fEdge edge0, fEdge edge1)
	{
		//generate a new face by merging two faces along the edge
		fFace new_face = new fFace();
		new_face.callafen = face0.callafen;

		for (int i=0;i<face0.outer_loop.size();i++)
		{
			fEdge edge = face0.outer_loop.get(i);

			if (edge == edge0)
			{
				for (int j=0;j<face1.outer_loop.size() - 1;j++)
				{
					int index = j + face1.outer_loop.indexOf(edge1) + 1;
					index = index % face1.outer_loop.size();
					edge = face1.outer_loop.get(index);
					new_face.outer_loop.add(edge);
				}
			}
			else
				new_face.outer_loop.add(edge);
		}

		return new_face;
	}

	static fMesh generate_new_mesh(HashSet<fFace> faces)
	{
		fMesh mesh = new fMesh();
		mesh.faces.addAll(faces);
		return mesh;
	}

	/**
	 * First face that contains the kernel position, or null if none does.
	 */
	static fFace find_enclosing_face(fMesh mesh, Callafen callafen)
	{
		for (fFace face : mesh.faces)
			if (encloses(face, callafen.position))
				return face;

		return null;
	}

	/**
	 * v must lie within 0.001 of the face plane, inside the outer loop and outside every hole.
	 */
	static boolean encloses(fFace face, Vector3D v)
	{
		//v on the plane?
		Vector3D vec = new Vector3D(face.callafen.position, v);
		double d = Vector3D.dot_product(face.callafen.normal, vec);
		if (Math.abs(d) > 0.001)
			return false;

		//outer loop encloses v?
		Vector2D p = face.callafen.convert(v);
		if (!encloses(face.callafen, face.outer_loop, p))
			return false;

		for (ArrayList<fEdge> loop : face.inner_loops)
		{
			if (encloses(face.callafen, loop, p))
				return false;
		}

		return true;
	}

	/**
	 * Winding test on the projected loop: a total beyond ±180 means p is inside, whatever the
	 * loop's direction.
	 */
	static boolean encloses(Callafen callafen, ArrayList<fEdge> loop, Vector2D p)
	{
		int n = loop.size();

		double total_angle = 0;
		for (int i=0;i<n;i++)
		{
			fEdge edge = loop.get(i);
			Vector2D v0 = callafen.convert(edge.start);
			Vector2D v1 = callafen.convert(edge.end);
			Vector2D vec0 = new Vector2D(p, v0);
			Vector2D vec1 = new Vector2D(p, v1);

			total_angle += Vector2D.get_angle_signed_180(vec0, vec1);
		}

		if (total_angle < -180 || total_angle > 180)
			return true;
		else
			return false;
	}

	/**
	 * Flood-fills through paired edges that are not cuts, and skips the edge it came in by; the
	 * visited set stops cycles.
	 */
	static HashSet propagate(fFace face, fEdge prev_edge, HashSet faces)
	{
		if (face == null)
			return faces;

		if (faces.contains(face))//reached the corresponding trace
			return faces;

		faces.add(face);

		for (fEdge edge : face.edges())
		{
			//intersection edge or outwards?
			if (edge == prev_edge || edge.is_intersection)
				continue;

			//spread together with other faces with paired edges
			for (fEdge pair : edge.pairs)
			{
				fFace next_face = pair.face;
				propagate(next_face, edge, faces);
			}
		}

		return faces;
	}

	/**
	 * Runs both fronts from one queue, oldest first. A front is dropped when the edge it crosses
	 * already matches an edge on the other side, so neither side claims a region the other reached
	 * first.
	 */
	static void propagate_both(fFace face0, fFace face1, HashSet faces0, HashSet faces1)
	{
		ArrayList<PropagationFront> queue = new ArrayList<PropagationFront>();
		queue.add(new PropagationFront(face0, null, faces0));
		queue.add(new PropagationFront(face1, null, faces1));

		while (queue.size() > 0)
		{
			PropagationFront front = queue.get(0);
			queue.remove(0);

			fEdge edge = front.edge;

			HashSet opposite_faces = front.faces == faces0 ? faces1 : faces0;
			if (edge_is_already_contained(edge, opposite_faces))
			{
				continue;
			}

			propagate(front.face, front.edge, front.faces, queue);
		}
	}

	static boolean edge_is_already_contained(fEdge edge, HashSet<fFace> faces)
	{
		// Starting fronts have no edge and are never blocked.
		if (edge == null)
			return false;

		for (fFace face : faces)
			for (fEdge _edge : face.edges())
				if (is_paired_edge(edge, _edge))
					return true;
		return false;
	}

	/**
	 * Like propagate(face, prev_edge, faces), but crossing a cut edge is queued instead of
	 * followed, so each side fills its current region before the other side's queued fronts run.
	 */
	static HashSet propagate(fFace face, fEdge prev_edge, HashSet faces, ArrayList<PropagationFront> queue)
	{
		if (face == null)
			return faces;

		if (faces.contains(face))//reached the corresponding trace
			return faces;

		faces.add(face);

		for (fEdge edge : face.edges())
		{
			//outwards?
			if (edge == prev_edge)
				continue;

			//intersection edge?
			if (edge.is_intersection)
			{
				for (fEdge pair : edge.pairs)//edge should have only one pair
				{
					//same side?
					if (pair.face != face)
						queue.add(new PropagationFront(pair.face, edge, faces));
				}
				continue;
			}

			//spread together with other faces with paired edges
			for (fEdge pair : edge.pairs)
			{
				fFace next_face = pair.face;
				propagate(next_face, edge, faces, queue);
			}
		}

		return faces;
	}
}
