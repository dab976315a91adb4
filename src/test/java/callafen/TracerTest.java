package callafen;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import teddy.Edge2D;
import teddy.Vertex2D;

public class TracerTest {
	/** Edges around the points, in their order, closing the loop. */
	static ArrayList<Vertex2D> loop(ArrayList<Edge2D> edges, double... xy) {
		ArrayList<Vertex2D> vertices = new ArrayList<Vertex2D>();
		for (int i = 0; i < xy.length; i += 2) vertices.add(new Vertex2D(xy[i], xy[i + 1]));
		// (i + 1) % size joins the last point back to the first.
		for (int i = 0; i < vertices.size(); i++) edges.add(new Edge2D(vertices.get(i), vertices.get((i + 1) % vertices.size())));
		return vertices;
	}

	@Test
	public void tracesASquareWithItsHole() {
		ArrayList<Edge2D> edges = new ArrayList<Edge2D>();
		// the outline runs clockwise (y up), the hole counter-clockwise, as Group.divide_face gives them
		ArrayList<Vertex2D> square = loop(edges, 0, 0, 0, 4, 4, 4, 4, 0);
		loop(edges, 1, 1, 3, 1, 3, 3, 1, 3);
		// (2, 0.5) lies in the square but outside the hole. (5, 2) lies beyond x = 4.
		assertTrue(Tracer.enclose(square, new Vertex2D(2, 0.5)));
		assertFalse(Tracer.enclose(square, new Vertex2D(5, 2)));

		fFace2D face = Tracer.trace(edges.get(0), edges);
		assertEquals(4, face.outer_loop.size());
		assertEquals(1, face.inner_loops.size());
		assertEquals(4, face.inner_loops.get(0).size());
		// trace removes the edges it uses from the list, so one trace used all eight.
		assertTrue(edges.isEmpty());
	}

	@Test
	public void aCutSplitsTheSquareByTheTightestTurn() {
		ArrayList<Edge2D> edges = new ArrayList<Edge2D>();
		ArrayList<Vertex2D> square = loop(edges, 0, 0, 0, 4, 4, 4, 4, 0);
		// a cut along the diagonal, as the pair of opposed intersection edges
		edges.add(new Edge2D(square.get(0), square.get(2)));
		edges.add(new Edge2D(square.get(2), square.get(0)));

		fFace2D first = Tracer.trace(edges.get(0), edges);
		// The first face runs (0,0) → (0,4) → (4,4) and closes along the cut. Its third edge
		// therefore starts at (4,4).
		assertEquals(3, first.outer_loop.size());
		assertSame(square.get(2), first.outer_loop.get(2).start);
		// The other half takes the three edges that are left.
		fFace2D second = Tracer.trace(edges.get(0), edges);
		assertEquals(3, second.outer_loop.size());
		assertTrue(edges.isEmpty());
	}
}
