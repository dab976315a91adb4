package ui;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Before;
import org.junit.Test;

import teddy.Vector3D;

/**
 * Two pieces are selected and dragged through their discs, shadows and rings, and moved with the
 * arrow keys.
 */
public class MovingTest {
	DraftTool tool;
	Group a, b;

	/** Two parallel walls, a at y = -0.5 and b at y = 0.8, both selected (a by a Shift-press). */
	@Before
	public void reset() throws Exception {
		Program.reset();
		tool = DraftTool.draftTool;
		a = Program.stroke(-1, -0.5, 1, -0.5);
		b = Program.stroke(-1, 0.8, 1, 0.8);
		Program.click(Program.screen(b.kernel.position), Program.LEFT);
		// Shift adds a and keeps b selected, which the next line checks.
		Program.click(Program.screen(a.kernel.position), Program.LEFT | Program.SHIFT);
		assertEquals(2, tool.selected_groups.size());
	}

	static String text(Vector3D v) {
		return "(" + v.x + ", " + v.y + ", " + v.z + ")";
	}

	static void assertNear(Vector3D expected, Vector3D actual) {
		// The message shows both vectors when they differ.
		assertEquals(text(expected) + " vs " + text(actual), 0, Vector3D.distance1(expected, actual), 1e-9);
	}

	static void assertOnGrid(Vector3D p) {
		// Each coordinate must be a multiple of 0.1: 0.3 passes, 0.35 fails.
		for (double c : new double[] { p.x, p.y, p.z }) assertEquals(text(p), Math.round(c * 10) / 10.0, c, 1e-9);
	}

	/** Press at from, drag to to in steps, checking after each step, then release. */
	static void drag(Point from, Point to, int keys, Runnable check) throws Exception {
		Program.mouse(MouseEvent.MOUSE_PRESSED, from, Program.LEFT | keys, 1);
		for (int i = 1; i <= 8; i++) {
			// Integer division truncates toward zero: from x 100 to 107, step 4 of 8 gives 103.
			Program.mouse(MouseEvent.MOUSE_DRAGGED, new Point(from.x + (to.x - from.x) * i / 8, from.y + (to.y - from.y) * i / 8), Program.LEFT | keys, 1);
			check.run();
		}
		Program.mouse(MouseEvent.MOUSE_RELEASED, to, Program.LEFT | keys, 1);
	}

	@Test
	public void draggingADiscMovesTheSelectionInItsPlaneAndAltLeavesACopy() throws Exception {
		Vector3D start = new Vector3D(a.kernel.position);
		drag(Program.screen(start), Program.screen(0.3, -0.5, 0.6), 0, () -> {
			assertOnGrid(a.kernel.position);
			assertEquals(-0.5, a.kernel.position.y, 1e-9);
		});
		assertNear(new Vector3D(0.3, -0.5, 0.6), a.kernel.position);
		// b moves by a's offset: the kernels start at z 0.2, so (0.3, 0, 0.4) takes b from (0,
		// 0.8, 0.2) to (0.3, 0.8, 0.6).
		assertNear(new Vector3D(0.3, 0.8, 0.6), b.kernel.position);
		// Moving does not turn the piece.
		assertNear(new Vector3D(0, -1, 0), a.kernel.normal);
		// A plain drag makes no copies.
		assertEquals(2, tool.asset.root_group.groups.size());

		// Alt: the selection moves on, and copies stay where it was
		drag(Program.screen(a.kernel.position), Program.screen(-0.2, -0.5, 0.6), Program.ALT, () -> {});
		assertNear(new Vector3D(-0.2, -0.5, 0.6), a.kernel.position);
		assertNear(new Vector3D(-0.2, 0.8, 0.6), b.kernel.position);
		// The Alt drag adds one copy for each selected group.
		assertEquals(4, tool.asset.root_group.groups.size());
		java.util.ArrayList<Vector3D> copies = new java.util.ArrayList<Vector3D>();
		for (Group g : tool.asset.root_group.groups)
			if (g != a && g != b) copies.add(g.kernel.position);
		assertEquals(2, copies.size());
		assertTrue(copies.stream().anyMatch(p -> Vector3D.distance1(p, new Vector3D(0.3, -0.5, 0.6)) < 1e-9));
		assertTrue(copies.stream().anyMatch(p -> Vector3D.distance1(p, new Vector3D(0.3, 0.8, 0.6)) < 1e-9));
		// four discs now
		assertEquals(4, tool.asset.facetonvisuals.size());

		// an Alt-click on the ground leaves no copy armed for a later plain drag
		Program.click(Program.screen(1.2, 1.2, 0), Program.LEFT | Program.ALT);
		drag(Program.screen(a.kernel.position), Program.screen(0.1, -0.5, 0.6), 0, () -> {});
		// Still four groups: the Alt-click was not carried over into this plain drag.
		assertEquals(4, tool.asset.root_group.groups.size());
	}

	@Test
	public void draggingAShadowMovesTheSelectionHorizontally() throws Exception {
		// The press is on a's shadow, the ground point under its disc. The offset (0.4, 0.8, 0)
		// keeps z at 0.2.
		drag(Program.screen(0, -0.5, 0), Program.screen(0.4, 0.3, 0), Program.SHIFT, () -> {
			assertOnGrid(a.kernel.position);
			assertEquals(0.2, a.kernel.position.z, 1e-9);
			assertEquals(0.2, b.kernel.position.z, 1e-9);
		});
		assertNear(new Vector3D(0.4, 0.3, 0.2), a.kernel.position);
		assertNear(new Vector3D(0.4, 1.6, 0.2), b.kernel.position);
		assertNear(new Vector3D(0, -1, 0), a.kernel.normal);
	}

	@Test
	public void draggingARingTurnsTheSelectionIn15DegreeSteps() throws Exception {
		// the press on a's disc in reset showed its ring: a circle of radius 0.2 about the
		// horizontal axis through the disc, in the plane across the wall
		Vector3D centre = new Vector3D(a.kernel.position);
		// This is the ring's highest point: the disc at z 0.2 plus the radius 0.2.
		Vector3D top = new Vector3D(0, -0.5, 0.4);
		// 30 degrees on along the ring, toward the camera
		Vector3D end = new Vector3D(0, -0.5 + 0.2 * Math.sin(Math.toRadians(30)), 0.2 + 0.2 * Math.cos(Math.toRadians(30)));
		// pickVisuals runs on the event thread, like the other calls into the view.
		Program.run(() -> {
			Point p = Program.screen(top);
			assertTrue(Main.frame.pickVisuals(p.x, p.y).contains(tool.asset.get_facetonvisual(a).torus.visual));
		});
		// Turning (0, -1, 0) by 30 degrees about -X gives (0, -cos 30, sin 30), the normal
		// expected below.
		Vector3D axis = new Vector3D(-1, 0, 0);
		drag(Program.screen(top), Program.screen(end), 0, () -> {
			double angle = Vector3D.get_angle_2PI(new Vector3D(0, -1, 0), a.kernel.normal, axis);
			double steps = angle / Math.toRadians(15);
			// Every step of the drag lands on a whole number of 15-degree steps.
			assertEquals(Math.round(steps), steps, 1e-6);
			// The turn is about a's own disc, so a's position stays fixed.
			assertNear(centre, a.kernel.position);
		});
		double c = Math.cos(Math.toRadians(30)), s = Math.sin(Math.toRadians(30));
		assertNear(new Vector3D(0, -c, s), a.kernel.normal);
		assertNear(new Vector3D(0, s, c), a.kernel.up);
		assertNear(centre, a.kernel.position);
		// b turns with it, about a's disc
		assertNear(new Vector3D(0, -c, s), b.kernel.normal);
		assertNear(new Vector3D(0, s, c), b.kernel.up);
		// b sits 1.3 from a across the walls (0.8 - (-0.5)). That offset turns with the same 30
		// degrees.
		assertNear(Vector3D.add(centre, Vector3D.rotate(new Vector3D(0, 1.3, 0), axis, Math.toRadians(30))), b.kernel.position);
		// A copy, so the check after the next turn compares with this position.
		Vector3D b_position = new Vector3D(b.kernel.position);

		// a Shift-press on a's shadow shows the flat ring around it; 45 degrees along that ring
		// turn the selection about the vertical through a's disc
		Program.click(Program.screen(0, -0.5, 0), Program.LEFT | Program.SHIFT);
		// A Shift-press on the shadow keeps both groups selected.
		assertEquals(2, tool.selected_groups.size());
		// q is about (0.1414, 0.1414, 0): the drag goes 45 degrees along the flat ring of radius
		// 0.2, starting at (0.2, 0) from the shadow.
		Vector3D z = new Vector3D(0, 0, 1), q = Vector3D.rotate(new Vector3D(0.2, 0, 0), z, Math.toRadians(45));
		drag(Program.screen(0.2, -0.5, 0), Program.screen(q.x, -0.5 + q.y, 0), 0, () -> {
			double steps = Vector3D.get_angle_2PI(new Vector3D(0, -1, 0), a.kernel.normal, z) / Math.toRadians(15);
			assertEquals(Math.round(steps), steps, 1e-6);
			// Turning about the vertical leaves the normal's height at sin 30 = 0.5.
			assertEquals(s, a.kernel.normal.z, 1e-9);
			assertNear(centre, a.kernel.position);
		});
		double turn = Math.toRadians(45);
		assertNear(Vector3D.rotate(new Vector3D(0, -c, s), z, turn), a.kernel.normal);
		assertNear(Vector3D.rotate(new Vector3D(0, -c, s), z, turn), b.kernel.normal);
		// b's offset from a's disc turns 45 degrees about z.
		assertNear(Vector3D.add(centre, Vector3D.rotate(Vector3D.subtract(b_position, centre), z, turn)), b.kernel.position);
	}

	@Test
	public void upAndDownArrowsMoveSelectionAndHandleLeftAndRightTurnTheCamera() throws Exception {
		// a alone: a click on the ground deselects, a press on a's disc selects
		Program.click(Program.screen(1.2, 1.2, 0), Program.LEFT);
		Program.click(Program.screen(a.kernel.position), Program.LEFT);
		assertEquals(java.util.Arrays.asList(a), tool.selected_groups);
		Program.key(KeyEvent.VK_UP);
		// Up raises only the selection by 0.1, from 0.2 to 0.3. b stays at 0.2.
		assertNear(new Vector3D(0, -0.5, 0.3), a.kernel.position);
		assertNear(new Vector3D(0, 0.8, 0.2), b.kernel.position);
		Program.key(KeyEvent.VK_DOWN);
		Program.key(KeyEvent.VK_DOWN);
		// Two Downs go from 0.3 to 0.1.
		assertNear(new Vector3D(0, -0.5, 0.1), a.kernel.position);

		// the handle moves with the selection
		Vector3D handle = new Vector3D(Main.main.handle.position);
		Program.key(KeyEvent.VK_UP);
		assertNear(Vector3D.add(handle, new Vector3D(0, 0, 0.1)), Main.main.handle.position);
		Program.key(KeyEvent.VK_DOWN);
		assertNear(handle, Main.main.handle.position);
		assertNear(new Vector3D(0, -0.5, 0.1), a.kernel.position);

		// Left and Right turn the camera about the world's z axis, 0.02 each way
		Program.run(() -> Main.frame.reset_camera_position());
		Vector3D camera = GLFrame.convert(Main.frame.getCameraPosition(Main.worldVehicle));
		Program.key(KeyEvent.VK_LEFT);
		Vector3D left = GLFrame.convert(Main.frame.getCameraPosition(Main.worldVehicle));
		assertNear(Vector3D.rotate(camera, new Vector3D(0, 0, 1), 0.02), left);
		Vector3D direction = GLFrame.convert(Main.frame.getCameraDirection(Main.worldVehicle));
		// The reset view looks along (-1, -1, -1) normalised.
		assertNear(Vector3D.rotate(new Vector3D(-1, -1, -1).multiple(1 / Math.sqrt(3)), new Vector3D(0, 0, 1), 0.02), direction);
		Program.key(KeyEvent.VK_RIGHT);
		Program.key(KeyEvent.VK_RIGHT);
		// Two Rights undo the Left and go one more step, so the net turn is -0.02.
		assertNear(Vector3D.rotate(camera, new Vector3D(0, 0, 1), -0.02), GLFrame.convert(Main.frame.getCameraPosition(Main.worldVehicle)));
		// the selection stays put
		assertNear(new Vector3D(0, -0.5, 0.1), a.kernel.position);
	}
}
