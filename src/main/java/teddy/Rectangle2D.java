package teddy;

import java.io.Serializable;

/**
 * An axis-parallel box: x, y is the corner with the smallest coordinates, width and height are
 * not negative. Its borders count as inside, so a zero-width box (an axis-parallel segment) still
 * contains and overlaps.
 */
public class Rectangle2D implements Serializable {
	public double x, y, width, height;

	public Rectangle2D(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** True when v lies inside the box or on its border. */
	public boolean contains(Vertex2D v) {
		// The <= on both ends keeps border points inside, so a width-0 box still contains the
		// points of its segment.
		return v.x >= x && v.x <= x + width && v.y >= y && v.y <= y + height;
	}

	/** True when the boxes share at least one point, borders included. */
	public static boolean overlaps(Rectangle2D a, Rectangle2D b) {
		// Closed intervals on both axes: boxes that only touch count as overlapping, e.g. x from 0
		// to 1 and x from 1 to 2.
		return a.x <= b.x + b.width && b.x <= a.x + a.width
				&& a.y <= b.y + b.height && b.y <= a.y + a.height;
	}
}
