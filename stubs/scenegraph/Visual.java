// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/** A mesh drawn in its parent's frame, scale included. */
public class Visual extends Element {
	IndexedTriangleArray geometry;
	public Appearance frontFacingAppearance;

	public void setGeometry(IndexedTriangleArray geometry) {
		this.geometry = geometry;
	}

	public void setFrontFacingAppearance(Appearance a) {
		frontFacingAppearance = a;
	}
}
