package teddy;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The 2D rules the tracers and the face splitting rest on.
 */
public class Geometry2DTest {
	static final double EPS = 1e-9;

	static Vector2D v(double x, double y) {
		return new Vector2D(x, y);
	}

	@Test
	public void anglesAreCounterClockwiseDegreesInTheirRanges() {
		Vector2D east = v(1, 0);
		assertEquals(90, Vector2D.get_angle_360(east, v(0, 1)), EPS);
		assertEquals(270, Vector2D.get_angle_360(east, v(0, -1)), EPS);
		assertEquals(0, Vector2D.get_angle_360(east, v(5, 0)), EPS);
		assertEquals(90, Vector2D.get_angle_signed_180(east, v(0, 1)), EPS);
		assertEquals(-90, Vector2D.get_angle_signed_180(east, v(0, -1)), EPS);
		// straight back is +180 in both, also with a negative zero
		assertEquals(180, Vector2D.get_angle_signed_180(east, v(-1, -0.0)), EPS);
		assertEquals(180, Vector2D.get_angle_360(east, v(-1, -0.0)), EPS);
		// Every 15 degrees over two full turns each way.
		for (int deg = -720; deg <= 720; deg += 15) {
			Vector2D b = Vector2D.rotate(east, deg);
			double a360 = Vector2D.get_angle_360(east, b), a180 = Vector2D.get_angle_signed_180(east, b);
			assertTrue(a360 >= 0 && a360 < 360);
			assertTrue(a180 > -180 && a180 <= 180);
			// This holds when a360 and deg differ by a whole number of half turns, which allows
			// for the wrap at 360.
			assertEquals(0, Math.sin(Math.toRadians(a360 - deg)), EPS);
		}
		// Group.get_triangles turns points by 5 before triangulating and by -5 after
		Vector2D p = v(3, -2), back = Vector2D.rotate(Vector2D.rotate(p, 5), -5);
		assertEquals(p.x, back.x, EPS);
		assertEquals(p.y, back.y, EPS);
	}

	@Test
	public void edgesCrossOnlyProperly() {
		Edge2D a = new Edge2D(new Vertex2D(0, 0), new Vertex2D(2, 2));
		Edge2D b = new Edge2D(new Vertex2D(0, 2), new Vertex2D(2, 0));
		assertTrue(Edge2D.cross(a, b));
		Vertex2D x = Edge2D.cross_point(a, b);
		assertEquals(1, x.x, EPS);
		assertEquals(1, x.y, EPS);
		// Edges that cross are 0 apart.
		assertEquals(0, Edge2D.distance(a, b), EPS);

		Edge2D apart = new Edge2D(new Vertex2D(3, 0), new Vertex2D(4, -1));
		assertFalse(Edge2D.cross(a, apart));
		assertNull(Edge2D.cross_point(a, apart));
		// only touching at an end point is a touch, not a crossing
		Edge2D touching = new Edge2D(new Vertex2D(1, 1), new Vertex2D(2, 0));
		// (1, 1) lies on a. Meeting only at an end point makes cross false while touch holds.
		assertFalse(Edge2D.cross(a, touching));
		assertTrue(Edge2D.touch(a, touching.start));
		// A null edge gives false.
		assertFalse(Edge2D.touch(null, touching.start));
	}

	@Test
	public void line2DFindsTheCrossingOfAnEdgeOrNone() {
		Line2D line = new Line2D(v(0, 0), v(1, 0));
		// d0 = 1 and d1 = 3: a quarter of the way from start
		Vector2D p = Line2D.get_intersection(line, new Edge2D(new Vertex2D(2, -1), new Vertex2D(2, 3)));
		assertEquals(2, p.x, EPS);
		assertEquals(0, p.y, EPS);
		// This edge lies wholly above y = 0, so it meets the line nowhere.
		assertNull(Line2D.get_intersection(line, new Edge2D(new Vertex2D(2, 1), new Vertex2D(3, 2))));
		// the margin lengthens the edge: an edge ending 0.05 short is hit with margin 0.1
		Edge2D shorter = new Edge2D(new Vertex2D(5, 0.05), new Vertex2D(5, 1));
		assertNull(Line2D.get_intersection(line, shorter, 0.0));
		assertEquals(5, Line2D.get_intersection(line, shorter, 0.1).x, EPS);
	}

	@Test
	public void mesh2DWiresFacesAndSumsItsCentreInPlace() {
		// two triangles sharing the edge 1-2, both counter-clockwise
		Mesh2D mesh = new Mesh2D(new double[][] {{0, 0}, {2, 0}, {0, 2}, {2, 2}}, new int[] {0, 1, 2, 2, 1, 3});
		// Two triangles have six sides. The shared side is counted once, giving 5.
		assertEquals(5, mesh.edges.size());
		Edge2D shared = mesh.vertices(1).get_common_edge(mesh.vertices(2));
		// Face 0 holds the edge as 1 → 2 and face 1 as 2 → 1, so they lie on opposite sides.
		assertSame(mesh.faces(0), shared.left_face);
		assertSame(mesh.faces(1), shared.right_face);
		Vertex2D corner = mesh.vertices(0);
		Vertex2D center = mesh.get_center_vertex();
		// (1, 1) is the mean of the four corners.
		assertEquals(1, center.x, EPS);
		assertEquals(1, center.y, EPS);

		// the face's two border edges go, and with them the corner left without edges
		mesh.remove(mesh.faces(0));
		// Edges 0-1 and 0-2 go. The shared edge stays, now bordering face 1 only.
		assertEquals(3, mesh.edges.size());
		assertNull(shared.left_face);
		// Vertex 0 had only those two edges.
		assertFalse(mesh.vertices.contains(corner));
		assertTrue(corner.edges.isEmpty());
	}
}
