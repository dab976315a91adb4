/*
 * Checks that the program starts with its menus, buttons, tool bar, brush cursor and ground in
 * view, and that frames from a local capture server move the handle. Each test begins from the
 * empty model that Program.reset leaves. The capture test names a free port for the server, runs
 * the server on a daemon thread, makes the client, then polls the handle until it settles.
 */
package ui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Point;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.AbstractButton;

import org.junit.Before;
import org.junit.Test;

import evartserver.CaptureServer;
import jp.ralritec.evart.EVaRT2;
import teddy.Vector3D;

public class StartTest {
	@Before
	public void reset() throws Exception {
		Program.reset();
	}

	/**
	 * Walks the component tree depth first, adding the label of each AWT button and the text of
	 * each Swing button; an AbstractButton is also a Container, so its children are searched too.
	 */
	static void labels(Container container, ArrayList<String> labels) {
		for (Component c : container.getComponents()) {
			if (c instanceof java.awt.Button) labels.add(((java.awt.Button) c).getLabel());
			if (c instanceof AbstractButton) labels.add(((AbstractButton) c).getText());
			if (c instanceof Container) labels((Container) c, labels);
		}
	}

	@Test
	public void windowOpensWithGroundMenusButtonsAndToolBar() throws Exception {
		assertTrue(Main.frame.isShowing());
		assertTrue(Main.main.current_tool instanceof DraftTool);
		assertSame(Cursors.brushCursor, Main.frame.getCursor());
		assertNotNull(Cursors.brushCursor);

		MenuBar bar = Main.frame.getMenuBar();
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			Menu menu = bar.getMenu(i);
			items.add(menu.getLabel());
			for (int j = 0; j < menu.getItemCount(); j++) items.add(menu.getItem(j).getLabel());
		}
		// Each menu's label is followed by its items' labels, in bar order.
		assertEquals("[File, init, open, save, exit, Option, show/hide handle]", items.toString());

		ArrayList<String> buttons = new ArrayList<String>();
		labels(Main.frame, buttons);
		assertTrue(buttons.containsAll(java.util.Arrays.asList("init", "undo", "group", "ungroup",
				"select", "line", "line2", "rect", "circle", "move", "rub", "plane", "up", "down")));

		// the middle of the ground is seen on its tiles
		Program.run(() -> {
			Point p = Program.screen(0.2, 0.2, 0);
			assertTrue(Main.frame.pickVisuals(p.x, p.y).stream().anyMatch(Main.ground.tileVisuals::contains));
		});
	}

	@Test
	public void captureFramesMoveTheHandle() throws Exception {
		// The socket is bound to any free port and closed at once, so that port number can be
		// named in the property before the server and client are made.
		try (DatagramSocket s = new DatagramSocket()) {
			System.setProperty(EVaRT2.SERVER_PROPERTY, "localhost:" + s.getLocalPort());
		}
		Path file = Files.createTempFile("markers", ".txt");
		file.toFile().deleteOnExit();
		// left, right, top, bottom (mm): a prop held upright 0.9 above the ground
		Files.write(file, "-50 0 500  50 0 500  0 0 550  0 0 450".getBytes());
		Thread server = new Thread(new CaptureServer(file));
		server.setDaemon(true);
		server.start();

		new SampleClientExpanded();
		Handle handle = Main.main.handle;
		// Polls at most 100 times, 50 ms apart (about 5 s), and stops early once z is within 1e-3
		// of 0.9.
		for (int i = 0; i < 100 && Math.abs(handle.position.z - 0.9) > 1e-3; i++) Thread.sleep(50);
		assertEquals(0, Vector3D.distance1(new Vector3D(0, 0, 0.9), handle.position), 1e-3);
		// the prop faces the camera's heading (the camera stands at x = y)
		assertEquals(0, Vector3D.distance1(new Vector3D(Math.sqrt(0.5), Math.sqrt(0.5), 0), handle.normal), 1e-3);
		assertEquals(0, Vector3D.distance1(new Vector3D(0, 0, 1), handle.up), 1e-3);
	}
}
