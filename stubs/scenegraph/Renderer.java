// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import java.util.ArrayList;
import java.util.List;

/** Owns render targets and asks them to redraw. */
public class Renderer {
	private final List<RenderTarget> targets = new ArrayList<>();

	public RenderTarget createRenderTarget() {
		RenderTarget t = new RenderTarget();
		targets.add(t);
		return t;
	}

	/** Asks every target's component to repaint; AWT merges requests that pile up. */
	public void repaint() {
		for (RenderTarget t : targets)
			t.getAWTComponent().repaint();
	}
}
