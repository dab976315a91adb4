package teddy;

/**
 * The view a SurfacePath picks through. Coordinates are those of the mesh.
 */
public interface CameraInterface {
	/**
	 * A point in mesh coordinates; get_camera_lay gives the directions.
	 */
	public Vertex get_camera_position();
	/** Unit direction of the ray through the screen point. */
	public Vector3D get_camera_lay(Vertex2D v);
}
