package ui;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.File;

import org.junit.Before;
import org.junit.Test;

import teddy.Vector3D;

public class ColumnTest {
	DraftTool tool;

	@Before
	public void reset() throws Exception {
		Program.reset();
		tool = DraftTool.draftTool;
	}

	/** Handle layout 1, then S: a column at the handle. */
	Column column() throws Exception {
		Program.key(KeyEvent.VK_T);
		Program.key(KeyEvent.VK_S);
		return (Column) tool.asset.root_group.groups.get(0);
	}

	@Test
	public void enteringAColumnShowsItsKnobAsAClosedBall() throws Exception {
		Column column = column();
		Program.double_click(Program.screen(column.kernel.position));
		assertSame(column, tool.asset.current_root);
		assertNotNull(tool.asset.column_knob.visual.getParent());
		int[] indices = Ball.ballITA.getIndices();
		int vertices = Ball.ballITA.getVertices().length;
		boolean bottom_pole = false;
		for (int i : indices) {
			assertTrue(i < vertices);
			bottom_pole |= i == vertices - 1;
		}
		assertTrue(bottom_pole);
	}

	@Test
	public void openingASavedColumnKeepsItsBend() throws Exception {
		Column column = column();
		Program.run(() -> {
			column.knob.x = 0.4;
			column.knob.y = 0.3;
			column.update_children_positions();
		});
		File file = File.createTempFile("column", ".txt");
		file.deleteOnExit();
		Program.run(() -> {
			tool.asset.save(file.getPath());
			tool.asset.clear();
			tool.asset.load(file.getPath());
		});
		Column opened = (Column) tool.asset.root_group.groups.get(0);
		assertEquals(column.groups.size(), opened.groups.size());
		for (int i = 0; i < column.groups.size(); i++)
			assertEquals(0, Vector3D.distance1(column.groups.get(i).kernel.position, opened.groups.get(i).kernel.position), 1e-9);
	}
}
