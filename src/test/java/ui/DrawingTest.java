package ui;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.KeyEvent;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

import callafen.fEdge;
import callafen.fFace;
import teddy.Vector2D;
import teddy.Vector3D;

public class DrawingTest {
	DraftTool tool;

	@Before
	public void reset() throws Exception {
		Program.reset();
		tool = DraftTool.draftTool;
	}

	static void assertNear(Vector3D expected, Vector3D actual) {
		assertEquals(expected + " vs " + actual, 0, Vector3D.distance1(expected, actual), 1e-9);
	}

	/** The corners of the piece's trimmed face, as the whole model's mesh holds them. */
	java.util.ArrayList<Vector3D> outline(Callafen piece) {
		java.util.ArrayList<Vector3D> points = new java.util.ArrayList<Vector3D>();
		// Collects the start of every edge, so each corner of the piece's faces appears once per
		// face.
		for (fFace face : tool.asset.root_group.mesh.faces)
			if (face.callafen == piece)
				for (fEdge edge : face.edges()) points.add(edge.start);
		return points;
	}

	/** The piece's face hangs in the scene graph and picking at p hits it. */
	boolean shown(Callafen piece, Vector3D p) throws Exception {
		// An array lets the lambda hand its result back out of Program.run.
		boolean[] shown = new boolean[1];
		Program.run(() -> {
			Point s = Program.screen(p);
			java.util.ArrayList<scenegraph.Visual> visuals = Main.frame.pickVisuals(s.x, s.y);
			boolean picked = visuals.contains(piece.polygon.visual) || visuals.contains(piece.polygon.visual_back);
			boolean attached = piece.polygon.vehicle.getParent() != null;
			// Picking and attachment must agree: a detached face must not be picked, and an
			// attached one must be.
			assertEquals(attached, picked);
			shown[0] = attached;
		});
		return shown[0];
	}

	@Test
	public void strokesMakeUprightSnappedPiecesTrimmedAgainstEachOther() throws Exception {
		// a stroke along x on the ground: a wall through its midpoint, facing across it
		Callafen a = Program.stroke(-1, -0.5, 1, -0.5).kernel;
		// Midpoint of the stroke at (0, -0.5), lifted to z = 0.2; the normal is perpendicular to
		// the stroke.
		assertNear(new Vector3D(0, -0.5, 0.2), a.position);
		assertNear(new Vector3D(0, -1, 0), a.normal);
		assertNear(new Vector3D(0, 0, 1), a.up);
		for (Vector3D p : outline(a)) assertEquals(-0.5, p.y, 1e-9);

		// a slanted stroke crossing it: its normal at -60.8 degrees snaps to -30, position to 0.1
		Callafen b = Program.stroke(-1.0, -1.6, 0.0, 0.2).kernel;
		// Midpoint of (-1, -1.6) and (0, 0.2).
		assertNear(new Vector3D(-0.5, -0.7, 0.2), b.position);
		Vector3D nb = new Vector3D(Math.cos(Math.toRadians(-30)), Math.sin(Math.toRadians(-30)), 0);
		assertNear(nb, b.normal);
		assertNear(new Vector3D(0, 0, 1), b.up);
		// each keeps the part on its kernel's side of the other: a is cut where b crosses it
		// b meets y = -0.5 at x = -0.5 + 0.2 tan 30 degrees
		double cut = -0.5 + 0.2 * Math.tan(Math.toRadians(30));
		double min_x = Double.MAX_VALUE;
		for (Vector3D p : outline(a)) min_x = Math.min(min_x, p.x);
		assertEquals(cut, min_x, 1e-6);
		// b's kernel at y = -0.7 lies below a's plane at y = -0.5, so b keeps only y < -0.5.
		for (Vector3D p : outline(b)) assertTrue(p.y < -0.5 + 1e-6);
		assertFalse(outline(b).isEmpty());

		// under 10 pixels is a click, not a stroke
		Point from = Program.screen(1.2, 1.2, 0);
		// A 6 by 5 pixel drag is about 7.8 pixels, under the threshold, so no piece is added.
		Program.drag(from, new Point(from.x + 6, from.y + 5), Program.LEFT);
		assertEquals(2, tool.asset.root_group.groups.size());

		// a vertical stroke on a's shown face: a piece standing on that face, 0.2 in front of it
		Program.click(Program.screen(a.position), Program.RIGHT);
		Program.popup("show");
		// The stroke below must land on a face that is shown and pickable.
		assertTrue(shown(a, new Vector3D(0.5, -0.5, 0.9)));
		Program.drag(Program.screen(0.5, -0.5, 0.3), Program.screen(0.5, -0.5, 1.5), Program.LEFT);
		assertEquals(3, tool.asset.root_group.groups.size());
		Callafen c = tool.asset.root_group.groups.get(2).kernel;
		// z 0.9 is the midpoint of 0.3 and 1.5; y -0.3 is 0.2 off a's plane at -0.5.
		assertNear(new Vector3D(0.5, -0.3, 0.9), c.position);
		assertNear(new Vector3D(-1, 0, 0), c.normal);
		// its plane holds the stroke, and it is cut at a's plane, on the camera's side
		double max_y = -Double.MAX_VALUE, min_y = Double.MAX_VALUE;
		for (Vector3D p : outline(c)) {
			assertEquals(0.5, p.x, 1e-9);
			max_y = Math.max(max_y, p.y);
			min_y = Math.min(min_y, p.y);
		}
		// A lowest y of exactly -0.5 means c ends at a's plane.
		assertEquals(-0.5, min_y, 1e-6);
		assertTrue(max_y > 1);
	}

	@Test
	public void pressOnDiscOrClickOnFaceSelectsAndClickOnGroundDeselects() throws Exception {
		Group a = Program.stroke(-1, -0.5, 1, -0.5);
		Group b = Program.stroke(-1, 0.8, 1, 0.8);

		Program.click(Program.screen(a.kernel.position), Program.LEFT);
		assertEquals(java.util.Arrays.asList(a), tool.selected_groups);
		assertTrue(a.selected);
		// without Shift a press on another disc replaces the selection; with Shift it adds
		Program.click(Program.screen(b.kernel.position), Program.LEFT);
		assertEquals(java.util.Arrays.asList(b), tool.selected_groups);
		assertFalse(a.selected);
		// Modifier flags combine as a bit mask.
		Program.click(Program.screen(a.kernel.position), Program.LEFT | Program.SHIFT);
		assertTrue(tool.selected_groups.containsAll(java.util.Arrays.asList(a, b)));
		assertEquals(2, tool.selected_groups.size());

		// a click on the empty ground deselects all and makes nothing
		Program.click(Program.screen(1.2, 1.2, 0), Program.LEFT);
		assertTrue(tool.selected_groups.isEmpty());
		assertFalse(a.selected || b.selected);
		assertEquals(2, tool.asset.root_group.groups.size());

		// a click on a's shown face selects a, and the face turns red
		Program.click(Program.screen(a.kernel.position), Program.RIGHT);
		Program.popup("show");
		Point face = Program.screen(0.8, -0.5, 1.0);
		java.awt.Color before = Program.pixel(face);
		// An unselected face is mostly green; once selected, its red must exceed twice its green.
		assertTrue(before.toString(), before.getGreen() > 150);
		Program.click(face, Program.LEFT);
		assertEquals(java.util.Arrays.asList(a), tool.selected_groups);
		assertEquals(2, tool.asset.root_group.groups.size());
		java.awt.Color after = Program.pixel(face);
		assertTrue(after.toString(), after.getRed() > 2 * after.getGreen());
	}

	@Test
	public void popupAndKeyAShowAndHideFaces() throws Exception {
		Callafen a = Program.stroke(-1, -0.5, 1, -0.5).kernel;
		Callafen b = Program.stroke(-1, 0.8, 1, 0.8).kernel;
		Vector3D on_a = new Vector3D(0.8, -0.5, 1.0), on_b = new Vector3D(0.8, 0.8, 1.0);
		assertFalse(shown(a, on_a));
		assertFalse(shown(b, on_b));

		// the popup on a disc shows or hides that group's faces
		Program.click(Program.screen(a.position), Program.RIGHT);
		Program.popup("show");
		assertTrue(shown(a, on_a));
		assertFalse(shown(b, on_b));
		Program.click(Program.screen(a.position), Program.RIGHT);
		Program.popup("hide");
		assertFalse(shown(a, on_a));

		// the popup on empty space shows or hides them all
		Point empty = Program.screen(1.5, 1.5, 0);
		Program.click(empty, Program.RIGHT);
		Program.popup("show all");
		assertTrue(shown(a, on_a));
		assertTrue(shown(b, on_b));
		Program.click(empty, Program.RIGHT);
		Program.popup("hide all");
		assertFalse(shown(a, on_a));
		assertFalse(shown(b, on_b));

		// A toggles them all, showing first
		Program.key(KeyEvent.VK_A);
		assertTrue(shown(a, on_a));
		assertTrue(shown(b, on_b));
		Program.key(KeyEvent.VK_A);
		assertFalse(shown(a, on_a));
		assertFalse(shown(b, on_b));
	}

	/** A cut that ends on an earlier cut splits it, and both halves stay cuts. */
	@Test
	public void aCutEndingOnAnotherKeepsItACut() throws Exception {
		// Kernel at the origin, normal -y, up +z. convert maps local 2D points onto that plane.
		Callafen c = new Callafen(new Vector3D(), new Vector3D(0, -1, 0), new Vector3D(0, 0, 1));
		fFace face = new fFace();
		face.callafen = c;
		Vector2D[] corners = {new Vector2D(-1, 0), new Vector2D(-1, 1), new Vector2D(1, 1), new Vector2D(1, 0)};
		// The % 4 closes the square from (1, 0) back to (-1, 0).
		for (int i = 0; i < 4; i++) face.outer_loop.add(new fEdge(c.convert(corners[i]), c.convert(corners[(i + 1) % 4]), face));
		ArrayList<Vector3D[]> cuts = new ArrayList<Vector3D[]>();
		cuts.add(new Vector3D[] {c.convert(new Vector2D(0, 0)), c.convert(new Vector2D(0, 1))});
		// The first cut splits the square into two halves. The second cut ends on the first and
		// splits the right half, so 3 faces result.
		cuts.add(new Vector3D[] {c.convert(new Vector2D(0, 0.5)), c.convert(new Vector2D(1, 0.5))});
		ArrayList<fFace> faces = Group.divide_face(face, cuts);
		assertEquals(3, faces.size());
		int on_first_cut = 0;
		for (fFace f : faces)
			for (fEdge e : f.edges())
				if (Math.abs(c.convert(e.start).x) < 1e-9 && Math.abs(c.convert(e.end).x) < 1e-9) {
					assertTrue(e.is_intersection);
					on_first_cut++;
				}
		// The first cut is split at (0, 0.5) into two segments, each bordering two faces: 4 edges.
		assertEquals(4, on_first_cut);
	}

	/** A patch over wires that already hold their mesh edges adds each of them no second time. */
	@Test
	public void aPatchAddsEachBoundaryEdgeOnce() throws Exception {
		Asset asset = new Asset();
		Program.run(() -> {
			Node a = asset.add_node(new teddy.Vertex(0, 0, 0)), b = asset.add_node(new teddy.Vertex(1, 0, 0)), c = asset.add_node(new teddy.Vertex(0, 1, 0));
			ArrayList<EdgeVisual> loop = new ArrayList<EdgeVisual>();
			loop.add(asset.add_new_wire(a, b, new ArrayList<teddy.Vertex>()));
			loop.add(asset.add_new_wire(b, c, new ArrayList<teddy.Vertex>()));
			loop.add(asset.add_new_wire(c, a, new ArrayList<teddy.Vertex>()));
			asset.create_patch(loop);
		});
		// The totals would rise if the patch added the wire edges a second time.
		assertEquals(6, asset.polyhedron.edges.size());
		assertEquals(3, asset.polyhedron.faces.size());
	}
}
