// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/** An RGB colour with components from 0 to 1. */
public class Color {
	public static final Color WHITE = new Color(1, 1, 1);
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color RED = new Color(1, 0, 0);
	public static final Color BLUE = new Color(0, 0, 1);

	final double r, g, b;

	public Color(double r, double g, double b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	/** The program always passes an alpha of 1, so it is not kept. */
	public Color(double r, double g, double b, double a) {
		this(r, g, b);
	}
}
