/*
 * Builds small boxes of Vertex2D corners and checks the region rules on them: an outline with no
 * inside gives no points, an intersection keeps out the second area's hole, a chain's box after a
 * quarter turn, and which loop the flood fill picks from a point inside two.
 */
package board;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.ArrayList;

import org.junit.Test;

import teddy.Rectangle2D;
import teddy.Vertex2D;

/**
 * The 2D region rules: trimming, boolean operations, boxes and the flood fill's walk.
 */
public class AreaTest {
	/**
	 * Corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1), counter-clockwise in a y-up frame when x0 <
	 * x1 and y0 < y1.
	 */
	static ArrayList<Vertex2D> square(double x0, double y0, double x1, double y1) {
		ArrayList<Vertex2D> points = new ArrayList<Vertex2D>();
		points.add(new Vertex2D(x0, y0));
		points.add(new Vertex2D(x1, y0));
		points.add(new Vertex2D(x1, y1));
		points.add(new Vertex2D(x0, y1));
		return points;
	}

	@Test
	public void anOutAndBackOutlineIsADegenerateArea() {
		ArrayList<Vertex2D> spike = new ArrayList<Vertex2D>();
		spike.add(new Vertex2D(0, 0));
		spike.add(new Vertex2D(10, 0));
		spike.add(new Vertex2D(20, 0));
		spike.add(new Vertex2D(10, 0));
		assertNull(new Area(spike, Color.red).points);
	}

	@Test
	public void anIntersectionLeavesOutTheSecondAreasHole() {
		// With right = 8 the hole lies inside area0; with right = 12 it crosses area0's right side
		// at x = 10. Both must leave (7, 5) out.
		for (double right : new double[] {8, 12}) {
			Area area0 = new Area(square(0, 0, 10, 10), new ArrayList(), Color.red);
			ArrayList hole = new ArrayList();
			hole.add(Util.reverseVector(square(5, 2, right, 8)));
			Area area1 = new Area(square(-5, -5, 15, 15), hole, Color.red);
			ArrayList areas = CSG.intersection(area0, area1);
			assertEquals(1, areas.size());
			Area area = (Area) areas.get(0);
			assertFalse(area.pick(new Vertex2D(7, 5), 0));
			assertTrue(area.pick(new Vertex2D(2, 5), 0));
			// (9.5, 9.5) is inside area0 and outside the hole in both cases, so it stays in.
			assertTrue(area.pick(new Vertex2D(9.5, 9.5), 0));
		}
	}

	@Test
	public void aChainsBoxFollowsItsRotation() {
		Chain chain = new Chain(square(0, 0, 10, 2), true);
		assertTrue(chain.get_bbox().width >= 10);
		// A quarter turn moves the long side from x to y, so the width drops to about 2 and the
		// height grows to about 10.
		chain.rotate(90, new Vertex2D(0, 0));
		Rectangle2D box = chain.get_bbox();
		assertTrue(box.width <= 3);
		assertTrue(box.height >= 10);
		for (Object p : chain.points) {
			assertTrue(box.contains((Vertex2D) p));
		}
	}

	@Test
	public void theFillTakesTheNearestStrokeItMeets() {
		ArrayList strokes = new ArrayList();
		Stroke outer = new Stroke(square(-10, -10, 10, 10));
		outer.is_loop = true;
		Stroke inner = new Stroke(square(-1, -1, 1, 1));
		inner.is_loop = true;
		strokes.add(outer);
		strokes.add(inner);
		// (0, 0.5) lies inside both loops. The inner loop is 2 wide and the outer 20, so width ≤ 3
		// shows the inner one was taken.
		ArrayList loop = FloodFill.find_enclosing_loop(new Vertex2D(0, 0.5), strokes);
		Rectangle2D box = Chain.compute_bbox(loop);
		assertTrue(box.width <= 3);
	}
}
