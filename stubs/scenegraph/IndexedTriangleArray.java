// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/**
 * A triangle list: each three consecutive indices name one triangle's vertices. The arrays are
 * kept as given and read each time the scene is drawn or picked.
 */
public class IndexedTriangleArray {
	Vertex3d[] vertices;
	int[] indices;

	public void setVertices(Vertex3d[] vertices) {
		this.vertices = vertices;
	}

	public void setIndices(int[] indices) {
		this.indices = indices;
	}

	public Vertex3d[] getVertices() {
		return vertices;
	}

	public int[] getIndices() {
		return indices;
	}

	/** Nothing is held outside the arrays, so there is nothing to free. */
	public void release() {
	}
}
