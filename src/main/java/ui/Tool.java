package ui;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * A tool takes the left-button mouse events that Main passes on, and paints its overlay. It is
 * made once the frame exists, so it loads the cursors and keeps the frame.
 */
public abstract class Tool {
	Cursor cursor;
	GLFrame jaliceFrame;

	Tool(Main main) {
		// This reads the static Main.frame, not the argument, so the frame must exist before any
		// tool is made.
		jaliceFrame = Main.frame;
		// Every tool constructor runs this, once per tool made.
		Cursors.init_cursors();
	}

	public abstract void paint(Graphics g);

	public abstract void mousePressed(MouseEvent e);

	public abstract void mouseDragged(MouseEvent e);

	public abstract void mouseReleased(MouseEvent e);

	public abstract void mouseMoved(MouseEvent e);

	public abstract void view_changed();

	/**
	 * Main calls this before clear and undo; a tool that keeps no operation open between events
	 * has nothing to cancel.
	 */
	public void cancel_ongoing_operation() {
	}
}
