// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import javax.vecmath.Matrix4d;

/** The root of the tree; its frame is the absolute one. */
public class Scene extends Container {
	Background background;

	Matrix4d world() {
		return identity();
	}

	public void setBackground(Background background) {
		this.background = background;
	}
}
