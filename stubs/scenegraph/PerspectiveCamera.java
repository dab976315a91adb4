// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/** A perspective view, set by its full vertical viewing angle and its clipping distances. */
public class PerspectiveCamera extends Camera {
	double near = 0.1, far = 100, angle = Math.PI / 4;

	public void setNearClippingPlaneDistance(double d) {
		near = d;
	}

	public void setFarClippingPlaneDistance(double d) {
		far = d;
	}

	/** The full vertical angle, in radians. */
	public void setVerticalViewingAngle(double a) {
		angle = a;
	}
}
