package teddy;

import java.awt.Point;
import java.util.ArrayList;

/**
 * A path of points on a mesh surface; each element records the face, edge or vertex its point
 * lies on. It also picks surface points under the mouse through the camera.
 */
public class SurfacePath {
	public boolean loop;
	ArrayList<PathElement> elements = new ArrayList<PathElement>();
	Mesh mesh;
	CameraInterface camera;

	public SurfacePath() {}
	public SurfacePath(Mesh mesh, CameraInterface camera) {
		this.mesh = mesh;
		this.camera = camera;
	}

	/** parent is the Face, Edge or Vertex that v lies on. */
	public void add(Object parent, Vertex v) {
		elements.add(new PathElement(parent, v));
	}
	public Vertex getVertex(int i) {
		return elements.get(i).getVertex();
	}
	public int size() {
		return elements.size();
	}
	public void remove_last_element() {
		// Throws IndexOutOfBoundsException when the path is empty.
		elements.remove(elements.size() - 1);
	}

	/**
	 * The nearest point where the ray from the camera through screen point p meets a face of the
	 * mesh, as {Vertex point, Face face}, or null when the ray misses.
	 */
	public Object[] pick(Point p) {
		Vertex eye = camera.get_camera_position();
		Line ray = new Line(eye, camera.get_camera_lay(new Vertex2D(p.x, p.y)));
		Object[] result = null;
		double min = Double.MAX_VALUE;
		for (Face face : mesh.faces) {
			Vector3D n = face.calc_normal();
			Vector3D q = new Plane(face.get_vertex(0), n).cross_point(ray);
			// Drops hits at or behind the eye. A NaN point from a ray parallel to the face passes
			// this test, but the edge test below rejects it.
			if (Vector3D.dot_product(new Vector3D(eye, q), ray.direction) <= 0) continue;
			boolean inside = true;
			for (int k = 0; k < 3; k++) {
				Vertex a = face.get_vertex(k);
				Vertex b = face.get_vertex((k + 1) % 3);
				Vector3D side = Vector3D.cross_product(new Vector3D(a, b), new Vector3D(a, q));
				// The negated >= keeps points on an edge or corner inside, and turns NaN into
				// outside.
				if (!(Vector3D.dot_product(side, n) >= 0)) inside = false;
			}
			// The squared distance is enough to compare hits. On a tie the earlier face in
			// mesh.faces keeps the hit.
			double d = Vector3D.distance2(eye, q);
			if (inside && d < min) {
				min = d;
				result = new Object[]{new Vertex(q), face};
			}
		}
		return result;
	}
	/**
	 * Follow mode, continuing from the previous point and face. The nearest hit does not depend on
	 * where the search starts, so this gives the same result as pick(p).
	 */
	public Object[] pick(Point p, Point prev_p, Face prev_face) {
		return pick(p);
	}
}
