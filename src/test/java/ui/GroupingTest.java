package ui;

import static org.junit.Assert.*;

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

	@Test
	public void groupsThatLeaveTheModelAreDeselected() throws Exception {
		Group a = Program.stroke(-1, -0.5, 1, -0.5);
		Group b = Program.stroke(-0.5, -1, -0.5, 1);
		Program.run(() -> {
			tool.select_group(a);
			tool.select_group(b);
		});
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
		assertFalse(tool.selected_groups.contains(cd));
	}

	@Test
	public void kernelFromThePopupRetrimsTheParent() throws Exception {
		Group a = Program.stroke(-0.5, -1, -0.5, 1);
		Group b = Program.stroke(0.6, 0.3, 2, 0.3);
		// a sibling wall that cuts b
		Program.stroke(0.8, -1, 0.8, 1);
		Program.run(() -> {
			tool.select_group(a);
			tool.select_group(b);
			tool.group();
		});
		Group parent = tool.asset.root_group.groups.get(tool.asset.root_group.groups.size() - 1);
		Program.double_click(Program.screen(parent.kernel.position));
		assertSame(parent, tool.asset.current_root);

		Program.click(Program.screen(b.kernel.position), Program.RIGHT);
		Program.popup("kernel");
		// the parent now keeps only the part of b beyond the cut, around its new kernel
		assertEquals(b.kernel.position.x, parent.kernel.position.x, 1e-9);
		assertEquals(1, parent.mesh.faces.size());
		for (fFace face : parent.mesh.faces)
			for (fEdge edge : face.edges()) assertTrue(edge.start.x > 0.79);
	}
}
