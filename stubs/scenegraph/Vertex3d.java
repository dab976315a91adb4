// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import javax.vecmath.Point3d;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3d;

/** One mesh vertex. The drawing uses only the position. */
public class Vertex3d {
	public Point3d position = new Point3d();
	public Vector3d normal = new Vector3d();
	public TexCoord2f textureCoordinate0 = new TexCoord2f();

	/** The format flags (1 position, 2 normal, 4 texture coordinate) are ignored: all fields exist. */
	public Vertex3d(int format) {
	}
}
