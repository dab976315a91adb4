package teddy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vector3DTest {
	static void assertVector(double x, double y, double z, Vector3D v) {
		assertEquals(x, v.x, 1e-9);
		assertEquals(y, v.y, 1e-9);
		assertEquals(z, v.z, 1e-9);
	}

	/** Rotating pieces (disc ring: axis perpendicular to the normal; shadow ring: a tilted normal about z). */
	@Test
	public void get_angle_2PI_undoes_rotate_in_0_to_2PI() {
		Vector3D axis = new Vector3D(0, 0, 1);
		// Both normals are unit length. The second has z = 0.8, which a turn about z must keep.
		Vector3D[] normals = {new Vector3D(1, 0, 0), new Vector3D(0.6, 0, 0.8)};
		for (Vector3D n : normals) {
			// Angles past 180 degrees check that the result covers the full turn and is not folded
			// into 0 to PI.
			for (int degrees : new int[]{15, 90, 180, 200, 345}) {
				double angle = Math.toRadians(degrees);
				Vector3D turned = Vector3D.rotate(n, axis, angle);
				assertEquals(n.z, turned.z, 1e-12);
				assertEquals(1, turned.length(), 1e-12);
				assertEquals(angle, Vector3D.get_angle_2PI(n, turned, axis), 1e-9);
			}
		}
		// right-handed: x turns toward y; turning back by 30 degrees reads as 330
		assertVector(0, 1, 0, Vector3D.rotate(new Vector3D(1, 0, 0), axis, Math.PI / 2));
		Vector3D back = Vector3D.rotate(new Vector3D(1, 0, 0), axis, -Math.PI / 6);
		assertEquals(Math.toRadians(330), Vector3D.get_angle_2PI(new Vector3D(1, 0, 0), back, axis), 1e-9);
	}

	/** Projecting a pointer ray onto the ground or onto a piece's plane. */
	@Test
	public void plane_cross_point_of_a_camera_ray() {
		Vector3D camera = new Vector3D(3, 3, 3);
		Vertex screen_point = new Vertex(2, 2.5, 2);
		// The ray starts at the screen point and runs away from the camera along (-1, -0.5, -1).
		// It reaches z = 0 at t = 2, at (0, 1.5, 0).
		Line ray = new Line(screen_point, new Vector3D(camera, screen_point));
		assertVector(0, 1.5, 0, new Plane(new Vertex(0, 0, 0), new Vector3D(0, 0, 1)).cross_point(ray));

		// Plane x + y = 1. The ray meets it at t = 7/3, at (-1/3, 4/3, -1/3); the asserts check
		// that the point lies on both.
		Plane tilted = new Plane(new Vector3D(0, 1, 0), Vector3D.normalize(new Vector3D(1, 1, 0)));
		Vector3D p = tilted.cross_point(ray);
		assertEquals(0, Vector3D.dot_product(new Vector3D(tilted.base, p), tilted.normal), 1e-9);
		assertEquals(0, ray.distance(new Vertex(p)), 1e-9);
	}

	/** Rest points past the current ones play no part in the match. */
	@Test
	public void shape_match_centres_the_matched_rest_points() {
		Vector3D[] x = {new Vector3D(0, 0, 0), new Vector3D(2, 0, 0), new Vector3D(0, 2, 0)};
		// If the extra point at 30 counted, the centroid would shift and the matched shape would
		// not come back unchanged.
		Vector3D[] x0 = {new Vector3D(0, 0, 0), new Vector3D(2, 0, 0), new Vector3D(0, 2, 0), new Vector3D(30, 30, 30)};
		Vector3D[] g = ShapeMatch.shape_match(x, x0);
		for (int i = 0; i < 3; i++) assertVector(x[i].x, x[i].y, x[i].z, g[i]);
		Vector2D[] y = {new Vector2D(0, 0), new Vector2D(2, 0), new Vector2D(0, 2)};
		Vector2D[] y0 = {new Vector2D(0, 0), new Vector2D(2, 0), new Vector2D(0, 2), new Vector2D(30, 30)};
		Vector2D[] h = ShapeMatch.shape_match(y, y0);
		for (int i = 0; i < 3; i++) assertVector(y[i].x, y[i].y, 0, new Vector3D(h[i].x, h[i].y, 0));
	}
}
