// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/**
 * A parallel view. The program only tests for this type and never creates one, so no projection
 * is provided for it.
 */
public class OrthographicCamera extends Camera {
	public void setPlane(double minX, double minY, double maxX, double maxY) {
	}
}
