// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/** Light that reaches every surface equally. */
public class AmbientLight extends Element {
	Color color = Color.BLACK;

	public void setColor(Color c) {
		color = c;
	}
}
