package ui;

import java.awt.Component;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import scenegraph.Vector3;

import teddy.Vector3D;

/**
 * Starts the program once, as ui.Main does, and drives it on the event thread through the
 * listeners that the program registers on its 3D view.
 */
class Program {
	/**
	 * Extended modifier masks. They serve as the synthetic events' modifiers and also pick the
	 * button.
	 */
	static final int LEFT = InputEvent.BUTTON1_DOWN_MASK;
	static final int RIGHT = InputEvent.BUTTON3_DOWN_MASK;
	static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;
	static final int ALT = InputEvent.ALT_DOWN_MASK;

	/**
	 * A Runnable that may throw checked exceptions.
	 */
	interface Action {
		void run() throws Exception;
	}

	static void start() throws Exception {
		// The program starts only once per JVM. Later tests reuse its window.
		if (Main.frame == null) Main.main(new String[0]);
		while (Main.main.handle == null) Thread.sleep(20);
		// windowOpened, which builds everything, has then ended on the event thread
		run(() -> {});
	}

	/** An empty model, no selection, no undo history, the handle hidden and the first view. */
	static void reset() throws Exception {
		start();
		run(() -> {
			DraftTool tool = DraftTool.draftTool;
			tool.deselect_all_groups();
			tool.asset.clear();
			tool.hide_all_toruses();
			Undo.undo_history.clear();
			Main.main.pick_or_not = Main.FREE;
			Main.main.hide_and_appear = Main.APPEAR;
			Handle handle = Main.main.handle;
			while (handle.primitive_type != 0) handle.switch_primitive();
			handle.update_position_and_normal(new Vector3D(0, 0, 0.5), new Vector3D(1, 0, 0), new Vector3D(0, 0, 1));
			Main.main.hide_handle();
			Main.frame.reset_camera_position();
		});
	}

	/**
	 * Runs action on the event thread and returns when it is done. SwingUtilities.invokeAndWait
	 * throws when called from the event thread, so run must not be nested, and nor may mouse or
	 * key inside an action.
	 */
	static void run(Action action) throws Exception {
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					action.run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (InvocationTargetException e) {
			// Exceptions and failed assertions inside action come out as an AssertionError
			// carrying the cause.
			throw new AssertionError(e.getCause());
		}
	}

	/** The given groups selected and grouped by the draft tool; the new group. */
	static Group group(Group... groups) throws Exception {
		run(() -> {
			for (Group g : groups) DraftTool.draftTool.select_group(g);
			DraftTool.draftTool.group();
		});
		ArrayList<Group> all = DraftTool.draftTool.asset.current_root.groups;
		// The newest group is the last one.
		return all.get(all.size() - 1);
	}

	/** The popup's item with this label, as the menu that MyPopup.show built calls it. */
	static void popup(String label) throws Exception {
		// A fresh MyPopup gets an event whose source is a new item with this label. No menu is
		// shown.
		run(() -> new MyPopup().actionPerformed(new ActionEvent(new JMenuItem(label), ActionEvent.ACTION_PERFORMED, label)));
	}

	/** The frame's menu item with this label. */
	static void menu(String label) throws Exception {
		run(() -> {
			MenuBar bar = Main.frame.getMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
					MenuItem item = bar.getMenu(i).getItem(j);
					// Every matching item in every menu fires. A label that matches nothing does
					// nothing.
					if (!item.getLabel().equals(label)) continue;
					for (ActionListener l : item.getActionListeners()) l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
				}
			}
		});
	}

	/** The tool bar beside the view. */
	static ToolBar tool_bar() {
		for (Component c : Main.frame.getComponents())
			if (c instanceof ToolBar) return (ToolBar) c;
		// null when the frame holds none.
		return null;
	}

	/** The row of buttons under the view. */
	static Buttons buttons() {
		for (Component c : Main.frame.getComponents())
			if (c instanceof Buttons) return (Buttons) c;
		return null;
	}

	static Component view() {
		return Main.frame.awtComponent;
	}

	/** The pixel at which a point in the world's frame is seen. */
	static Point screen(Vector3D p) {
		Vector3 s = Main.frame.local_coords_to_screen_coords(GLFrame.convert(p), Main.worldVehicle);
		// Rounded to the nearest pixel, so checks of the result allow one pixel.
		return new Point((int) Math.round(s.x), (int) Math.round(s.y));
	}

	static Point screen(double x, double y, double z) {
		return screen(new Vector3D(x, y, z));
	}

	static void mouse(int id, Point p, int modifiers, int clicks) throws Exception {
		run(() -> {
			// Drag events carry NOBUTTON, as AWT's do. Other events use the right button if RIGHT
			// is set, else the left.
			int button = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : (modifiers & RIGHT) != 0 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
			MouseEvent e = new MouseEvent(view(), id, System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false, button);
			// Listeners are called directly, bypassing the event queue, so AWT adds no click of
			// its own.
			for (MouseListener l : view().getMouseListeners()) {
				if (id == MouseEvent.MOUSE_PRESSED) l.mousePressed(e);
				if (id == MouseEvent.MOUSE_RELEASED) l.mouseReleased(e);
				if (id == MouseEvent.MOUSE_CLICKED) l.mouseClicked(e);
			}
			for (MouseMotionListener l : view().getMouseMotionListeners()) {
				if (id == MouseEvent.MOUSE_DRAGGED) l.mouseDragged(e);
			}
		});
	}

	/** Press, drag in a few steps, release, and a click when the mouse did not move. */
	static void drag(Point from, Point to, int modifiers) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, from, modifiers, 1);
		for (int i = 1; i <= 4; i++) {
			Point p = new Point(from.x + (to.x - from.x) * i / 4, from.y + (to.y - from.y) * i / 4);
			// Steps that round back to from are skipped, so a click sends no drag.
			if (!p.equals(from)) mouse(MouseEvent.MOUSE_DRAGGED, p, modifiers, 1);
		}
		mouse(MouseEvent.MOUSE_RELEASED, to, modifiers, 1);
		// As in AWT, a click is sent only when the mouse ended where it was pressed.
		if (to.equals(from)) mouse(MouseEvent.MOUSE_CLICKED, to, modifiers, 1);
	}

	static void click(Point p, int modifiers) throws Exception {
		drag(p, p, modifiers);
	}

	static void double_click(Point p) throws Exception {
		click(p, LEFT);
		// The second press, release and click carry a click count of 2.
		mouse(MouseEvent.MOUSE_PRESSED, p, LEFT, 2);
		mouse(MouseEvent.MOUSE_RELEASED, p, LEFT, 2);
		mouse(MouseEvent.MOUSE_CLICKED, p, LEFT, 2);
	}

	/** The colour drawn at p. */
	static java.awt.Color pixel(Point p) throws Exception {
		BufferedImage image = new BufferedImage(view().getWidth(), view().getHeight(), BufferedImage.TYPE_INT_RGB);
		// Paints on the event thread into an image sized to the view.
		run(() -> view().paint(image.getGraphics()));
		return new java.awt.Color(image.getRGB(p.x, p.y));
	}

	/** A stroke on the ground from (x0, y0) to (x1, y1); the new piece's group. */
	static Group stroke(double x0, double y0, double x1, double y1) throws Exception {
		// A left drag on the ground plane, z = 0.
		drag(screen(x0, y0, 0), screen(x1, y1, 0), LEFT);
		ArrayList<Group> groups = DraftTool.draftTool.asset.current_root.groups;
		return groups.get(groups.size() - 1);
	}

	static void key(int code) throws Exception {
		run(() -> {
			// Sends no modifiers, and only keyPressed: no release or typed event.
			KeyEvent e = new KeyEvent(view(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener l : view().getKeyListeners()) l.keyPressed(e);
		});
	}
}
