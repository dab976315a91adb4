/*
 * Loads custom mouse cursors from GIF files into static fields for the rest of the UI.
 * init_cursors must run after Main.frame exists, because loadImage uses its toolkit and component
 * to fetch each image and wait for it.
 */
package ui;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;

public class Cursors {
  public static Cursor arrowCursor, crossCursor, brushCursor, eraserCursor, bucketCursor, fingerCursor,
    handCursor, zoomCursor, defaultCursor, pullCursor, changeCursor;

  public static void init_cursors() {
    defaultCursor = Cursor.getDefaultCursor();
    arrowCursor  = init_cursor("images/c_arrow.gif", new Point(0, 0));
    crossCursor  = init_cursor("images/c_cross.gif", new Point(11, 11));
    brushCursor  = init_cursor("images/c_brush.gif", new Point(3, 4));
    eraserCursor = init_cursor("images/c_eraser.gif", new Point(3, 4));
    bucketCursor = init_cursor("images/c_bucket.gif", new Point(4, 22));
    fingerCursor = init_cursor("images/c_finger.gif", new Point(0, 0));
    handCursor   = init_cursor("images/c_hand.gif", new Point(11, 14));
    zoomCursor   = init_cursor("images/c_zoom.gif", new Point(10, 10));
    pullCursor   = init_cursor("images/c_pull.gif", new Point(5, 3));
    changeCursor = init_cursor("images/change.gif", new Point(0, 0));
  }

  // hotSpot: where the "tool" is
  public static Cursor init_cursor(String filename, Point hotSpot) {
    // hotSpot is in image pixels from the top-left corner, for example (11, 11) for the cross.
    return Toolkit.getDefaultToolkit().
        createCustomCursor(loadImage(filename), hotSpot, "");
  }

  protected static Image loadImage(String pathname) {
    Image image = null;

    image = Main.frame.getToolkit().getImage(pathname);
    if (image != null) {
      // The tracker blocks until the image has loaded, so the cursor is built from a complete
      // image. An interruption is ignored and the possibly unfinished image is still returned.
      MediaTracker  mt = new MediaTracker(Main.frame.awtComponent);
      try {
        mt.addImage(image, 0);
        mt.waitForAll();
      } catch (InterruptedException e) {}
    }

    return image;
  }
}
