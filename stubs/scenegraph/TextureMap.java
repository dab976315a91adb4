// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import java.awt.Image;

/** A texture image. Textures are not drawn, so the image is not used. */
public class TextureMap {
	public void setImage(Image image) {
	}
}
