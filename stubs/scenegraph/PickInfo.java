// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/** The result of RenderTarget.pick. */
public class PickInfo {
	private final Visual[] visuals;

	PickInfo(Visual[] visuals) {
		this.visuals = visuals;
	}

	/** Every Visual the ray hits, once each, nearest first; empty on a miss. */
	public Visual[] getVisuals() {
		return visuals;
	}
}
