package ui;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import scenegraph.IndexedTriangleArray;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import teddy.Vector3D;

public class ViewTest {
	/** The scene's origin, about which the camera orbits: 0.5 above the ground's middle. */
	static final Vector3D ORIGIN = new Vector3D(0, 0, 0.5);

	@Before
	public void reset() throws Exception {
		Program.reset();
	}

	static Vector3D camera() {
		return GLFrame.convert(Main.frame.getCameraPosition(Main.worldVehicle));
	}

	static Vector3D direction() {
		return GLFrame.convert(Main.frame.getCameraDirection(Main.worldVehicle));
	}

	static double distance() {
		return Vector3D.distance1(camera(), ORIGIN);
	}

	/** The camera looks at the scene's origin: it is seen at the middle of the view. */
	static void assertLooksAtOrigin() throws Exception {
		// The camera's view direction must point at ORIGIN.
		Vector3D to_origin = Vector3D.normalize(Vector3D.subtract(ORIGIN, camera()));
		assertEquals(0, Vector3D.distance1(to_origin, direction()), 1e-9);
		Program.run(() -> {
			Point p = Program.screen(ORIGIN);
			// One pixel allows for the rounding in Program.screen.
			assertEquals(Program.view().getWidth() / 2.0, p.x, 1);
			assertEquals(Program.view().getHeight() / 2.0, p.y, 1);
		});
	}

	static double azimuth(Vector3D v) {
		return Math.atan2(v.y, v.x);
	}

	static double elevation(Vector3D v) {
		// Height above ORIGIN against the horizontal distance from the z axis.
		return Math.atan2(v.z - ORIGIN.z, Math.hypot(v.x, v.y));
	}

	@Test
	public void rightDragOrbitsRightEdgeZoomsAndZeroAndMinusMoveInAndOut() throws Exception {
		// After a reset the camera is at (3, 3, 3.5), 3√3 ≈ 5.196 from ORIGIN.
		double r = Math.sqrt(27);
		assertEquals(r, distance(), 1e-9);
		double azimuth = azimuth(camera()), elevation = elevation(camera());

		// a right-drag of 100 pixels across turns the camera one radian about the vertical
		Point middle = new Point(250, 300);
		Program.drag(middle, new Point(350, 300), Program.RIGHT);
		assertEquals(r, distance(), 1e-9);
		// Only the size of the turn is checked, not its sign.
		assertEquals(1, Math.abs(azimuth(camera()) - azimuth), 1e-9);
		assertEquals(elevation, elevation(camera()), 1e-9);
		assertLooksAtOrigin();
		// and back, then 30 pixels up or down tilt it 0.3 radians
		Program.drag(new Point(350, 300), middle, Program.RIGHT);
		assertEquals(azimuth, azimuth(camera()), 1e-9);
		Program.drag(middle, new Point(250, 330), Program.RIGHT);
		assertEquals(r, distance(), 1e-9);
		assertEquals(azimuth, azimuth(camera()), 1e-9);
		assertEquals(0.3, Math.abs(elevation(camera()) - elevation), 1e-9);
		assertLooksAtOrigin();
		Program.drag(new Point(250, 330), middle, Program.RIGHT);
		assertEquals(elevation, elevation(camera()), 1e-9);
		// none of this opened a popup or drew a piece
		assertTrue(DraftTool.draftTool.asset.root_group.groups.isEmpty());

		// a right-drag along the right edge: 10 pixels down move the camera 1 in, up 1 out
		int x = Program.view().getWidth() - 5;
		Program.drag(new Point(x, 200), new Point(x, 220), Program.RIGHT);
		// 20 pixels down move the camera 2 in.
		assertEquals(r - 2, distance(), 1e-9);
		assertLooksAtOrigin();
		Program.drag(new Point(x, 220), new Point(x, 210), Program.RIGHT);
		assertEquals(r - 1, distance(), 1e-9);
		assertEquals(azimuth, azimuth(camera()), 1e-9);
		assertEquals(elevation, elevation(camera()), 1e-9);

		// 0 moves the camera 1.2 in along its view, minus 1.2 out
		Program.key(KeyEvent.VK_0);
		// From r - 1, one press of 0 gives r - 2.2.
		assertEquals(r - 2.2, distance(), 1e-9);
		assertLooksAtOrigin();
		Program.key(KeyEvent.VK_MINUS);
		Program.key(KeyEvent.VK_MINUS);
		// Two presses of minus add 2.4, giving r + 0.2.
		assertEquals(r + 0.2, distance(), 1e-9);
		assertLooksAtOrigin();
	}

	/** An upright tube is refreshed with real ring points, and a missing texture image ends the wait. */
	@Test(timeout = 20000)
	public void uprightTubesAndMissingTexturesAreBuilt() throws Exception {
		// The path runs straight up, then bends sideways at (0, 0, 1).
		java.util.List<Vector3> points = Arrays.asList(new Vector3(0, 0, 0), new Vector3(0, 0, 1), new Vector3(1, 0, 1));
		IndexedTriangleArray tube = Tube.setTubeITA(points, 0.1, new IndexedTriangleArray());
		Tube.updateTubeITA(points, 0.1, tube);
		// The sum is NaN if any coordinate is.
		for (Vertex3d v : tube.getVertices()) assertFalse(Double.isNaN(v.position.x + v.position.y + v.position.z));
		// The test's timeout fails it after 20 s if this load never returns.
		assertNotNull(Main.frame.loadTextureMap(""));
	}
}
