// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import java.awt.Graphics;

/** Called after each frame is drawn, to paint over it. */
public interface RendererListener {
	/** g is in the component's pixel coordinates; the listener disposes it. */
	void rendered(Graphics g);
}
