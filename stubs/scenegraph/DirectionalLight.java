// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/** Parallel light travelling along its parent's +Z axis. */
public class DirectionalLight extends Element {
	Color color = Color.WHITE;

	public void setColor(Color c) {
		color = c;
	}
}
