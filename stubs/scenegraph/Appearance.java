// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/** How a Visual is drawn: filled and flat lit in its diffuse colour, or as edges only. */
public class Appearance {
	Color diffuseColor = Color.WHITE;
	int fillingStyle = 1;

	public void setDiffuseColor(Color c) {
		diffuseColor = c;
	}

	/** 0 draws the triangle edges only, 1 fills the triangles. */
	public void setFillingStyle(int style) {
		fillingStyle = style;
	}

	/** Every triangle is shaded flat, so the style is not used. */
	public void setShadingStyle(int style) {
	}

	/** Textures are not drawn. */
	public void setDiffuseColorMap(TextureMap map) {
	}
}
