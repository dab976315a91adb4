/*
 * UI tests for the handle and the tool bar, driven through Program's simulated input after a
 * reset. The handle has a pose set by update_position_and_normal and a layout of child pieces that
 * T cycles and S places. Space and the menu item toggle whether it is shown, and Q deletes the
 * group nearest to it. The tool bar switches between select and line drawing, and turns and steps
 * the work plane. shown() picks at the handle's screen point and reports whether the handle's
 * cylinder visual is hit.
 */
package ui;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.vecmath.Vector3d;

import org.junit.Before;
import org.junit.Test;

import callafen.fFace;
import scenegraph.Transformable;
import scenegraph.Vector3;
import teddy.Vector3D;

public class HandleTest {
	DraftTool tool;
	Handle handle;

	@Before
	public void reset() throws Exception {
		Program.reset();
		tool = DraftTool.draftTool;
		handle = Main.main.handle;
	}

	/** Whether the handle's disc is seen where the handle is. */
	boolean shown() throws Exception {
		boolean[] hit = new boolean[1];
		Program.run(() -> {
			Point p = Program.screen(handle.position);
			// Picking is checked, not just attachment, so the disc must actually be hit at the
			// handle's projected point.
			hit[0] = Main.frame.pickVisuals(p.x, p.y).contains(handle.cylinder.visual);
		});
		return hit[0];
	}

	@Test
	public void popupDeleteAndQAtTheHandleDeleteAGroup() throws Exception {
		Group ab = Program.group(Program.stroke(-1, -0.5, 1, -0.5), Program.stroke(-0.5, -1, -0.5, 1));
		Group c = Program.stroke(1, 0.5, 1, 1.5);
		Group d = Program.stroke(1.1, 0.5, 1.1, 1.5);
		Program.click(Program.screen(ab.kernel.position), Program.RIGHT);
		Program.popup("delete");
		// Deleting ab leaves c and d in order, and every remaining face of the root mesh belongs
		// to one of their kernels.
		assertEquals(Arrays.asList(c, d), tool.asset.root_group.groups);
		for (fFace face : tool.asset.root_group.mesh.faces) assertTrue(face.callafen == c.kernel || face.callafen == d.kernel);

		// Q deletes the piece nearest the handle, c at 0.04 rather than d at 0.06
		Program.run(() -> handle.update_position_and_normal(new Vector3D(1.04, 1, 0.2), new Vector3D(1, 0, 0), new Vector3D(0, 0, 1)));
		Program.key(KeyEvent.VK_Q);
		assertEquals(Arrays.asList(d), tool.asset.root_group.groups);
		// The only disc left is d's.
		assertEquals(d, tool.asset.facetonvisuals.get(0).group);
	}

	@Test
	public void spaceAndMenuShowTheHandleTCyclesAndSPlacesAPiece() throws Exception {
		// Space and the menu item toggle the same state, which starts hidden, so the four readings
		// alternate from shown.
		boolean[] seen = new boolean[4];
		Program.key(KeyEvent.VK_SPACE);
		seen[0] = shown();
		Program.menu("show/hide handle");
		seen[1] = shown();
		Program.menu("show/hide handle");
		seen[2] = shown();
		Program.key(KeyEvent.VK_SPACE);
		seen[3] = shown();
		assertEquals("[true, false, true, false]", Arrays.toString(seen));

		// Presses 1 to 7 reach layouts holding 8, 1, 2, 3, 2, 3 and 4 pieces, and press 8 wraps to
		// layout 0 with none.
		int[] children = new int[8];
		for (int i = 0; i < 8; i++) {
			Program.key(KeyEvent.VK_T);
			children[i] = handle.children.size();
		}
		assertEquals("[8, 1, 2, 3, 2, 3, 4, 0]", Arrays.toString(children));

		// layout 0: one piece at the handle's pose
		Program.run(() -> handle.update_position_and_normal(new Vector3D(0.5, 0.3, 0.8), new Vector3D(0, 1, 0), new Vector3D(0, 0, 1)));
		Program.key(KeyEvent.VK_S);
		assertEquals(1, tool.asset.root_group.groups.size());
		Group piece = tool.asset.root_group.groups.get(0);
		assertTrue(piece.groups.isEmpty());
		assertEquals(0, Vector3D.distance1(handle.position, piece.kernel.position) + Vector3D.distance1(handle.normal, piece.kernel.normal)
				+ Vector3D.distance1(handle.up, piece.kernel.up), 1e-9);
	}

	@Test
	public void toolBarSwitchesDrawingAndTurnsAndMovesTheWorkPlane() throws Exception {
		// In select mode a drag on the ground makes no piece, while in line mode the same stroke
		// makes one.
		Program.run(() -> Program.tool_bar().buttonPressed("select"));
		Program.drag(Program.screen(-1, -0.5, 0), Program.screen(1, -0.5, 0), Program.LEFT);
		int selecting = tool.asset.root_group.groups.size();
		Program.run(() -> Program.tool_bar().buttonPressed("line"));
		Program.stroke(-1, -0.5, 1, -0.5);
		assertEquals(0, selecting);
		assertEquals(1, tool.asset.root_group.groups.size());

		// plane turns the grid from facing z to facing x; up and down step it along its normal
		Transformable plane = tool.workplane.groundVehicle;
		Vector3d[] normals = new Vector3d[4];
		Vector3[] positions = new Vector3[2];
		// The readings follow the button order: the normal goes from z to x, up then down along x,
		// then to y and back to z over three presses.
		Program.run(() -> {
			normals[0] = plane.getOrientation(Main.worldVehicle)[0];
			Program.tool_bar().buttonPressed("plane");
			normals[1] = plane.getOrientation(Main.worldVehicle)[0];
			Program.tool_bar().buttonPressed("up");
			positions[0] = plane.getPosition(Main.worldVehicle);
			Program.tool_bar().buttonPressed("down");
			positions[1] = plane.getPosition(Main.worldVehicle);
			Program.tool_bar().buttonPressed("plane");
			normals[2] = plane.getOrientation(Main.worldVehicle)[0];
			Program.tool_bar().buttonPressed("plane");
			normals[3] = plane.getOrientation(Main.worldVehicle)[0];
		});
		assertEquals(1, normals[0].z, 1e-9);
		assertEquals(1, normals[1].x, 1e-9);
		assertEquals(1, normals[2].y, 1e-9);
		assertEquals(1, normals[3].z, 1e-9);
		// Up steps 0.4 along the current normal x, in a sign the test does not fix, and leaves y
		// and z at zero.
		assertEquals(0.4, Math.abs(positions[0].x), 1e-9);
		assertEquals(0, positions[0].y * positions[0].y + positions[0].z * positions[0].z, 1e-9);
		// Down returns the plane to the origin.
		assertEquals(0, positions[1].length(), 1e-9);
	}

	@Test
	public void doubleClickOnTheHandleEntersNothing() throws Exception {
		// The handle is shown, so the double-click lands on its disc; it enters no group, and a
		// later stroke still goes to the root.
		Program.key(KeyEvent.VK_SPACE);
		Program.double_click(Program.screen(handle.position));
		assertSame(tool.asset.root_group, tool.asset.current_root);
		Program.stroke(-1, -0.5, 1, -0.5);
		assertEquals(1, tool.asset.root_group.groups.size());
	}

	@Test
	public void secondSMovesThePickedGroupToTheHandlesPose() throws Exception {
		// layout 3: two side pieces; S places them with one for the handle in a new group
		for (int i = 0; i < 3; i++) Program.key(KeyEvent.VK_T);
		Program.key(KeyEvent.VK_S);
		Group group = tool.asset.root_group.groups.get(0);
		CallafenVisual disc = tool.asset.facetonvisuals.get(0);

		// A second S, with the group already placed, selects that group, and its disc turns red.
		Program.key(KeyEvent.VK_S);
		assertTrue(tool.selected_groups.contains(group));
		java.awt.Color selected = Program.pixel(Program.screen(disc.position));
		assertTrue(selected.getRed() > 2 * selected.getGreen());

		Program.run(() -> handle.update_position_and_normal(new Vector3D(0.5, 0.3, 0.8), new Vector3D(0, 1, 0), new Vector3D(0, 0, 1)));
		// The third S, after the handle has moved, takes exactly one undo snapshot, deselects the
		// group and moves its kernel onto the handle.
		int snapshots = Undo.undo_history.size();
		Program.key(KeyEvent.VK_S);
		assertEquals(snapshots + 1, Undo.undo_history.size());
		assertFalse(tool.selected_groups.contains(group));
		// every piece keeps its pose relative to the kernel, as the handle's own pieces do
		assertEquals(0, Vector3D.distance1(handle.position, group.kernel.position), 1e-9);
		// Each handle piece's pose must match some kernel in the group, so the group was moved as
		// a whole onto the handle's pieces.
		for (CallafenVisual piece : handle.children) {
			boolean found = false;
			for (Callafen callafen : group.get_all_facetons()) {
				found |= Vector3D.distance1(piece.position, callafen.position) < 1e-9
						&& Vector3D.distance1(piece.normal, callafen.normal) < 1e-9
						&& Vector3D.distance1(piece.up, callafen.up) < 1e-9;
			}
			assertTrue(found);
		}
	}
}
