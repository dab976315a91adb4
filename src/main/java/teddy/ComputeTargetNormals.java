package teddy;

/**
 * Normals the smoothed surface should have, used in place of Mesh.set_parameters.
 */
public class ComputeTargetNormals {
	/**
	 * Recomputes indices and normals of the mesh and returns a copy of each vertex normal, indexed
	 * by vertex index.
	 */
	public static Vector3D[] compute_target_normals(Mesh mesh) {
		// This sets each vertex index to its list position, so normals[v.index] fills every slot
		// exactly once.
		mesh.set_parameters();
		Vector3D[] normals = new Vector3D[mesh.vertices.size()];
		for (Vertex v : mesh.vertices) normals[v.index] = new Vector3D(v.normal);
		return normals;
	}
}
