// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/** The colour a Scene is cleared to. */
public class Background {
	Color color = Color.WHITE;

	public void setColor(Color c) {
		color = c;
	}
}
