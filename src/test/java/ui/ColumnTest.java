/*
 * UI tests for Column groups, driven through Program's simulated keys, clicks and drags on the
 * draft tool after a reset. column() places a column from handle layout 1. same() compares two
 * group trees by class, kernel pose, column knob and children, recursing in order. The tests cover
 * entering a column and dragging its knob, a save, clear and load round trip that must keep the
 * bend, and loading a text record where a Group follows a Column.
 */
package ui;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;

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
		ArrayList<Group> groups = tool.asset.root_group.groups;
		// S appends the new column as the last child of the root group.
		return (Column) groups.get(groups.size() - 1);
	}

	/** The same tree, kernel poses and knobs. */
	static void same(Group expected, Group actual) {
		// The classes are compared first, so a plain Group cannot pass for a Column.
		assertEquals(expected.getClass(), actual.getClass());
		Callafen e = expected.kernel, a = actual.kernel;
		// The summed distances of position, normal and up must be zero together within 1e-9.
		assertEquals(0, Vector3D.distance1(e.position, a.position) + Vector3D.distance1(e.normal, a.normal) + Vector3D.distance1(e.up, a.up), 1e-9);
		if (expected instanceof Column) {
			assertEquals(((Column) expected).knob.x, ((Column) actual).knob.x, 1e-9);
			assertEquals(((Column) expected).knob.y, ((Column) actual).knob.y, 1e-9);
		}
		assertEquals(expected.groups.size(), actual.groups.size());
		// Children are compared pairwise by position in the list, so order matters as well as
		// content.
		for (int i = 0; i < expected.groups.size(); i++) same(expected.groups.get(i), actual.groups.get(i));
	}

	@Test
	public void enteringAColumnShowsItsKnobAsAClosedBall() throws Exception {
		Column column = column();
		Program.double_click(Program.screen(column.kernel.position));
		assertSame(column, tool.asset.current_root);
		assertNotNull(tool.asset.column_knob.visual.getParent());
		// The ball mesh used for the knob must have every index point at an existing vertex and
		// must use the last vertex, its bottom pole, so the ball is closed.
		int[] indices = Ball.ballITA.getIndices();
		int vertices = Ball.ballITA.getVertices().length;
		boolean bottom_pole = false;
		for (int i : indices) {
			assertTrue(i < vertices);
			bottom_pole |= i == vertices - 1;
		}
		assertTrue(bottom_pole);

		// dragging the knob (at kernel + 0.5 normal) bends the closed ring into an arc
		Vector3D first = new Vector3D(column.groups.get(0).kernel.position);
		// A drag to (-0.4, 0.3, 0.5) is expected to read as knob (0.4, 0.3), within 0.02.
		Program.drag(Program.screen(column.get_knob()), Program.screen(-0.4, 0.3, 0.5), Program.LEFT);
		assertEquals(0.4, column.knob.x, 0.02);
		assertEquals(0.3, column.knob.y, 0.02);
		// The knob's visual sits in world space exactly where get_knob says.
		assertEquals(0, Vector3D.distance1(column.get_knob(), GLFrame.convert(tool.asset.column_knob.vehicle.getPosition(Main.worldVehicle))), 1e-9);
		assertEquals(13, column.groups.size());
		// Bending moves the first child's kernel by more than 0.1.
		assertTrue(Vector3D.distance1(first, column.groups.get(0).kernel.position) > 0.1);
	}

	@Test
	public void openingASavedColumnKeepsItsBend() throws Exception {
		// a tree of groups ((a b) c) beside the column
		Group ab = Program.group(Program.stroke(-1, -0.5, 1, -0.5), Program.stroke(-0.5, -1, -0.5, 1));
		Program.group(ab, Program.stroke(1, -1, 1.5, 1));
		Column column = column();
		// The column is bent by setting the knob directly, and its children are then laid out for
		// that knob.
		Program.run(() -> {
			column.knob.x = 0.4;
			column.knob.y = 0.3;
			column.update_children_positions();
		});
		File file = File.createTempFile("column", ".txt");
		file.deleteOnExit();
		// The list is copied before the clear, so the original group objects stay available for
		// comparison after the load.
		ArrayList<Group> saved = new ArrayList<Group>(tool.asset.root_group.groups);
		Program.run(() -> {
			tool.asset.save(file.getPath());
			tool.asset.clear();
			tool.asset.load(file.getPath());
		});
		// The two root children are the ((a b) c) tree and the column.
		assertEquals(2, saved.size());
		assertEquals(saved.size(), tool.asset.root_group.groups.size());
		for (int i = 0; i < saved.size(); i++) same(saved.get(i), tool.asset.root_group.groups.get(i));
	}

	@Test
	public void aRecordAfterAColumnIsOpenedToo() throws Exception {
		File file = File.createTempFile("column", ".txt");
		file.deleteOnExit();
		// The pose lines are position, normal and up, then the closing tag; both kernel records
		// share this pose.
		String pose = "0 0 0.2\n0 -1 0\n0 0 1\n</Callafen>\n";
		java.nio.file.Files.write(file.toPath(), ("<Callafen>\n0\n" + pose + "<Callafen>\n1\n" + pose
				+ "<Group>\n0\n\n 1 2\n</Group>\n<Column>\n1\n0\n0.4 0.3\n</Column>\n<Group>\n2\n1\n\n</Group>\n").getBytes());
		Program.run(() -> tool.asset.load(file.getPath()));
		ArrayList<Group> groups = tool.asset.root_group.groups;
		// The loaded roots are the column and then the group whose kernel has index 1, so the
		// record after the Column is read too.
		assertEquals(2, groups.size());
		assertTrue(groups.get(0) instanceof Column);
		assertEquals(1, groups.get(1).kernel.index);
	}
}
