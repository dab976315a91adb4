/*
 * UI tests for grouping, ungrouping, entering and leaving groups, clearing the model and undo,
 * driven through Program's simulated input on the draft tool after each reset. discs() lists the
 * groups whose disc visuals are shown, in display order. tree() renders each kernel's position,
 * normal and up depth first as a string, so whole-model states can be compared after each undo.
 * The assertions check the root group's children, current_root, the shown discs and the selection
 * together.
 */
package ui;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import callafen.fEdge;
import callafen.fFace;

public class GroupingTest {
	DraftTool tool;

	@Before
	public void reset() throws Exception {
		Program.reset();
		tool = DraftTool.draftTool;
	}

	/** The groups whose discs are shown. */
	List<Group> discs() {
		ArrayList<Group> groups = new ArrayList<Group>();
		// The order follows facetonvisuals, so comparing with a group list also checks order.
		for (CallafenVisual disc : tool.asset.facetonvisuals) groups.add(disc.group);
		return groups;
	}

	/** Every kernel's pose, depth first. */
	static String tree(Group g) {
		String s = "(";
		// A group without a kernel adds only its parentheses and its children's text.
		if (g.kernel != null)
			for (teddy.Vector3D v : new teddy.Vector3D[] { g.kernel.position, g.kernel.normal, g.kernel.up }) s += v.x + " " + v.y + " " + v.z + " ";
		for (Group child : g.groups) s += tree(child);
		return s + ")";
	}

	@Test
	public void groupNeedsTwoAndUngroupBringsTheChildrenBack() throws Exception {
		Group a = Program.stroke(-1, -0.5, 1, -0.5);
		Group b = Program.stroke(-0.5, -1, -0.5, 1);
		// With only a selected, G leaves the root children as they were, because grouping needs
		// two.
		Program.run(() -> tool.select_group(a));
		Program.key(KeyEvent.VK_G);
		assertEquals(Arrays.asList(a, b), tool.asset.root_group.groups);

		// Round 0 groups with the button and ungroups with U, and round 1 does the reverse, so
		// each route is tried both ways.
		for (int round = 0; round < 2; round++) {
			Program.run(() -> {
				tool.select_group(a);
				tool.select_group(b);
			});
			if (round == 0) Program.run(() -> Program.buttons().buttonPressed("group"));
			else Program.key(KeyEvent.VK_G);
			Group ab = tool.asset.root_group.groups.get(0);
			// Only the new group's disc is shown; those of a and b are hidden.
			assertEquals(Arrays.asList(ab), discs());
			assertEquals(Arrays.asList(a, b), ab.groups);
			// The new kernel sits at a's kernel position, a being selected first.
			assertEquals(0, teddy.Vector3D.distance1(a.kernel.position, ab.kernel.position), 1e-9);
			assertTrue(tool.selected_groups.isEmpty());

			Program.run(() -> tool.select_group(ab));
			if (round == 0) Program.key(KeyEvent.VK_U);
			else Program.run(() -> Program.buttons().buttonPressed("ungroup"));
			// Ungrouping shows a and b again in their order, ready to be selected in the next
			// round.
			assertEquals(Arrays.asList(a, b), discs());
		}
	}

	@Test
	public void groupsThatLeaveTheModelAreDeselected() throws Exception {
		Group a = Program.stroke(-1, -0.5, 1, -0.5);
		Group b = Program.stroke(-0.5, -1, -0.5, 1);
		Program.run(() -> {
			tool.select_group(a);
			tool.select_group(b);
		});
		// init clears the model while a and b are still selected, so the G that follows finds
		// nothing to group.
		Program.run(() -> Program.buttons().buttonPressed("init"));
		Program.key(java.awt.event.KeyEvent.VK_G);
		assertTrue(tool.asset.root_group.groups.isEmpty());

		Group c = Program.stroke(-1, -0.5, 1, -0.5);
		Group d = Program.stroke(-0.5, -1, -0.5, 1);
		Program.run(() -> {
			tool.select_group(c);
			tool.select_group(d);
		});
		Program.key(java.awt.event.KeyEvent.VK_G);
		Group cd = tool.asset.root_group.groups.get(0);
		Program.run(() -> tool.select_group(cd));
		Program.key(java.awt.event.KeyEvent.VK_U);
		// The ungrouped cd no longer exists, and it has also left the selection.
		assertFalse(tool.selected_groups.contains(cd));
	}

	@Test
	public void kernelFromThePopupRetrimsTheParent() throws Exception {
		// a and b are grouped below, while the third stroke at x = 0.8 stays at the root and
		// crosses b, which runs from x = 0.6 to 2.
		Group a = Program.stroke(-0.5, -1, -0.5, 1);
		Group b = Program.stroke(0.6, 0.3, 2, 0.3);
		// a sibling wall that cuts b
		Program.stroke(0.8, -1, 0.8, 1);
		Group parent = Program.group(a, b);
		// Entering the parent shows the discs of its own children only.
		Program.double_click(Program.screen(parent.kernel.position));
		assertSame(parent, tool.asset.current_root);
		assertEquals(Arrays.asList(a, b), discs());

		Program.click(Program.screen(b.kernel.position), Program.RIGHT);
		Program.popup("kernel");
		// the parent now keeps only the part of b beyond the cut, around its new kernel
		assertEquals(b.kernel.position.x, parent.kernel.position.x, 1e-9);
		// After the retrim, a single face is left and all its corners lie past x = 0.79, beyond
		// the wall at x = 0.8.
		assertEquals(1, parent.mesh.faces.size());
		for (fFace face : parent.mesh.faces)
			for (fEdge edge : face.edges()) assertTrue(edge.start.x > 0.79);

		// a double-click away from the discs steps out
		Program.double_click(Program.screen(1.5, -1.5, 0));
		assertSame(tool.asset.root_group, tool.asset.current_root);
		assertEquals(tool.asset.root_group.groups, discs());
	}

	@Test
	public void initMenuButtonAndPopupClearTheModel() throws Exception {
		Point empty = Program.screen(1.5, -1.5, 0);
		// The model is cleared three ways: the menu item, the tool bar button and the popup on
		// empty ground.
		Program.Action[] clears = { () -> Program.menu("init"), () -> Program.run(() -> Program.buttons().buttonPressed("init")), () -> {
			Program.click(empty, Program.RIGHT);
			Program.popup("clear");
		} };
		for (Program.Action clear : clears) {
			Group a = Program.stroke(-1, -0.5, 1, -0.5);
			Program.stroke(-0.5, -1, -0.5, 1);
			// Each round first enters a, so the clear must also return current_root to the root
			// group.
			Program.double_click(Program.screen(a.kernel.position));
			assertSame(a, tool.asset.current_root);
			clear.run();
			assertTrue(tool.asset.root_group.groups.isEmpty());
			assertSame(tool.asset.root_group, tool.asset.current_root);
			// Discs and wires are emptied along with the groups.
			assertTrue(tool.asset.facetonvisuals.isEmpty());
			assertTrue(tool.asset.wires.isEmpty());
		}
	}

	@Test
	public void undoStepsBackThroughDeleteGroupAndStrokes() throws Exception {
		// The snapshots hold the model empty, with a, with a and b, and grouped.
		ArrayList<String> states = new ArrayList<String>();
		states.add(tree(tool.asset.root_group));
		Group a = Program.stroke(-1, -0.5, 1, -0.5);
		states.add(tree(tool.asset.root_group));
		Group b = Program.stroke(-0.5, -1, -0.5, 1);
		states.add(tree(tool.asset.root_group));
		Program.run(() -> {
			tool.select_group(a);
			tool.select_group(b);
			Program.buttons().buttonPressed("group");
		});
		states.add(tree(tool.asset.root_group));
		// a's kernel position is also the group's, so this popup deletes the whole group and the
		// root becomes empty.
		Program.click(Program.screen(a.kernel.position), Program.RIGHT);
		Program.popup("delete");
		assertTrue(tool.asset.root_group.groups.isEmpty());

		// the last undo finds nothing to undo
		for (int i = states.size() - 1; i >= -1; i--) {
			Program.run(() -> Program.buttons().buttonPressed("undo"));
			assertEquals(states.get(Math.max(i, 0)), tree(tool.asset.root_group));
			// Every undo also returns to the root and keeps the shown discs equal to the root's
			// children.
			assertSame(tool.asset.root_group, tool.asset.current_root);
			assertEquals(tool.asset.root_group.groups, discs());
		}
	}
}
