/*
 * Unit tests for the teddy mesh classes, built from small hand-made geometry or from an OBJ text
 * read in memory. They check how a Face orders its corners and sets its normal and the left and
 * right face links of its edges when its edges point either way. They check that Mesh.copy keeps
 * indices, flags, seams and face links while holding its own vertices. They also check that
 * Remesh2D.triangulate fills a bare boundary with triangles that wind the same way as the
 * boundary.
 */
package teddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MeshTest {
	/** Edges given in cycle order, some pointing against it. */
	@Test
	public void face_corners_normal_and_sides_from_three_edges() {
		Vertex a = new Vertex(0, 0, 0), b = new Vertex(1, 0, 0), c = new Vertex(0, 1, 0), d = new Vertex(1, 1, 0);
		// ab and ca run with the cycle a, b, c, while cb runs against it, so f should be the left
		// face of ab and ca and the right face of cb.
		Edge ab = new Edge(a, b), cb = new Edge(c, b), ca = new Edge(c, a);
		// Corners come back as a, b, c despite the reversed edge; (b - a) x (c - a) = (1,0,0) x
		// (0,1,0) gives the normal (0,0,1).
		Face f = new Face(ab, cb, ca);
		assertSame(a, f.get_vertex(0));
		assertSame(b, f.get_vertex(1));
		assertSame(c, f.get_vertex(2));
		assertEquals(1, f.calc_normal().z, 1e-12);
		assertEquals(1, f.normal.z, 1e-12);
		assertSame(f, ab.left_face);
		assertSame(f, cb.right_face);
		assertSame(f, ca.left_face);

		// g cycles c, b, d, so cb now runs with it and g becomes its left face; (b - c) x (d - c)
		// = (1,-1,0) x (1,0,0) = (0,0,1).
		Face g = new Face(cb, new Edge(b, d), new Edge(d, c));
		assertSame(g, cb.left_face);
		// The edge shared by b and c is cb, and seen from f its other face is g.
		assertSame(g, b.get_common_edge(c).get_the_other_polygon(f));
		assertEquals(1, g.normal.z, 1e-12);
	}

	/** Duplicating a mesh: copies are looked up by the original's index (Asset.duplicate). */
	@Test
	public void copy_keeps_order_with_its_own_connectivity() throws Exception {
		// OBJ indices are 1-based, so the two triangles share the diagonal from vertex 0 to vertex
		// 2, and the seam line marks the edge from 0 to 1.
		String obj = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n"
				+ "f 1 2 3\nf 1 3 4\n#seam 1 2\n";
		Mesh mesh = ObjFileHandler.load(new BufferedReader(new StringReader(obj)));
		mesh.vertices(2).fixed = true;
		Mesh copy = mesh.copy();

		assertEquals(4, copy.vertices.size());
		// Five edges are the four sides plus the shared diagonal, each counted once.
		assertEquals(5, copy.edges.size());
		for (int i = 0; i < 4; i++) {
			assertNotSame(mesh.vertices(i), copy.vertices(i));
			assertEquals(0, Vector3D.distance2(mesh.vertices(i), copy.vertices(i)), 0);
			assertEquals(i, copy.vertices(i).index);
			for (Edge e : copy.vertices(i).edges) assertTrue(copy.edges.contains(e));
		}
		assertTrue(copy.vertices(2).fixed);
		assertTrue(copy.vertices(0).get_common_edge(copy.vertices(1)).on_seam());
		for (int i = 0; i < 2; i++) {
			for (int k = 0; k < 3; k++) {
				// Each copied face has the copied vertex with the same index at each corner
				// position.
				assertSame(copy.vertices(mesh.faces(i).get_vertex(k).index), copy.faces(i).get_vertex(k));
			}
		}
		// Face 0 runs the diagonal from 2 to 0 and face 1 runs it from 0 to 2, so they end up on
		// opposite sides.
		Edge diagonal = copy.vertices(0).get_common_edge(copy.vertices(2));
		assertSame(copy.faces(0), diagonal.left_face);
		assertSame(copy.faces(1), diagonal.right_face);

		// Moving a copied vertex leaves the original at x = 0.
		copy.vertices(0).warp(5, 5, 5);
		assertEquals(0, mesh.vertices(0).x, 0);
	}

	/** A face cut by no inner edge: its boundary square comes back as two counter-clockwise triangles. */
	@Test
	public void remesh_of_a_boundary_alone_fills_it() {
		// Indices match array positions, so the int triples that triangulate returns can be looked
		// up in p.
		Vertex[] p = {new Vertex(0, 0, 0), new Vertex(1, 0, 0), new Vertex(1, 1, 0), new Vertex(0, 1, 0)};
		for (int i = 0; i < 4; i++) p[i].index = i;
		Edge e01 = new Edge(p[0], p[1]), e12 = new Edge(p[1], p[2]);
		Face face = new Face(e01, e12, new Edge(p[2], p[0]));
		ArrayList boundary = new ArrayList(Arrays.asList(e01, e12, new Edge(p[2], p[3]), new Edge(p[3], p[0])));
		// No inner edges are given, only the four sides of the square.
		ArrayList triangles = Remesh2D.triangulate(face, new ArrayList(), boundary);
		assertEquals(2, triangles.size());
		for (Object t : triangles) {
			int[] f = (int[]) t;
			Face g = new Face(new Edge(p[f[0]], p[f[1]]), new Edge(p[f[1]], p[f[2]]), new Edge(p[f[2]], p[f[0]]));
			// Rebuilt as a Face, each triangle has the normal +z, so it winds counter-clockwise
			// like the boundary.
			assertEquals(1, g.normal.z, 1e-12);
		}
	}
}
