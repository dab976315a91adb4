package ui;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Before;
import org.junit.Test;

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

	@Test
	public void doubleClickOnTheHandleEntersNothing() throws Exception {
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

		Program.key(KeyEvent.VK_S);
		assertTrue(tool.selected_groups.contains(group));
		java.awt.Color selected = Program.pixel(Program.screen(disc.position));
		assertTrue(selected.getRed() > 2 * selected.getGreen());

		Program.run(() -> handle.update_position_and_normal(new Vector3D(0.5, 0.3, 0.8), new Vector3D(0, 1, 0), new Vector3D(0, 0, 1)));
		int snapshots = Undo.undo_history.size();
		Program.key(KeyEvent.VK_S);
		assertEquals(snapshots + 1, Undo.undo_history.size());
		assertFalse(tool.selected_groups.contains(group));
		// every piece keeps its pose relative to the kernel, as the handle's own pieces do
		assertEquals(0, Vector3D.distance1(handle.position, group.kernel.position), 1e-9);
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
