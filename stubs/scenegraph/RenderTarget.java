// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * An AWT component that shows the scene holding its camera, drawn in software each time it is
 * painted: flat lit triangles with a depth buffer, then the listeners' overlay. Viewport
 * coordinates are the component's pixels (origin top left, y down) plus a depth from 0 at the
 * near plane to 1 at the far plane.
 */
public class RenderTarget {
	private final Canvas canvas = new Canvas() {
		public void update(Graphics g) {
			paint(g);
		}

		public void paint(Graphics g) {
			render(g);
		}
	};
	private PerspectiveCamera camera;
	private final List<RendererListener> listeners = new ArrayList<>();

	private BufferedImage image;
	private int[] pixels;
	/** 1/Z of the nearest surface drawn at each pixel. */
	private float[] depth;

	/** Filled by collect: the attached Visuals, their vertices in camera space, the lights. */
	private final List<Visual> visuals = new ArrayList<>();
	private final List<double[]> coords = new ArrayList<>();
	private final double[] ambient = new double[3];
	/** Per directional light: its direction of travel in camera space, then its colour. */
	private final List<double[]> lights = new ArrayList<>();

	RenderTarget() {
		canvas.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				canvas.requestFocus();
			}
		});
	}

	public Component getAWTComponent() {
		return canvas;
	}

	/** The program uses PerspectiveCameras only. */
	public void addCamera(Camera c) {
		camera = (PerspectiveCamera) c;
	}

	public void addRendererListener(RendererListener l) {
		listeners.add(l);
	}

	/** Pixels per camera unit at depth 1. */
	private double scale(PerspectiveCamera c) {
		return canvas.getHeight() / 2.0 / Math.tan(c.angle / 2);
	}

	public Vector3 transformFromCameraToViewport(Vector3d p, Camera camera) {
		PerspectiveCamera c = (PerspectiveCamera) camera;
		double k = scale(c);
		return new Vector3(canvas.getWidth() / 2.0 + k * p.x / p.z, canvas.getHeight() / 2.0 - k * p.y / p.z,
				(1 / c.near - 1 / p.z) / (1 / c.near - 1 / c.far));
	}

	public Vector3 transformFromViewportToCamera(Vector3d p, Camera camera) {
		PerspectiveCamera c = (PerspectiveCamera) camera;
		double k = scale(c), z = 1 / (1 / c.near - p.z * (1 / c.near - 1 / c.far));
		return new Vector3((p.x - canvas.getWidth() / 2.0) * z / k, (canvas.getHeight() / 2.0 - p.y) * z / k, z);
	}

	/** The root of the camera's chain of parents, or null when that is not a Scene. */
	private Scene scene() {
		Element e = camera;
		while (e != null && e.parent != null)
			e = e.parent;
		return e instanceof Scene ? (Scene) e : null;
	}

	/** Gathers what hangs under c; m maps c's coordinates to camera space. */
	private void collect(Container c, Matrix4d m) {
		for (Element e : c.children) {
			if (e instanceof Transformable) {
				Matrix4d n = new Matrix4d(m);
				n.mul(((Transformable) e).local);
				collect((Transformable) e, n);
			} else if (e instanceof Visual) {
				IndexedTriangleArray g = ((Visual) e).geometry;
				if (g == null || g.vertices == null || g.indices == null)
					continue;
				double[] p = new double[g.vertices.length * 3];
				for (int i = 0; i < g.vertices.length; i++) {
					Point3d v = new Point3d(g.vertices[i].position);
					m.transform(v);
					p[3 * i] = v.x;
					p[3 * i + 1] = v.y;
					p[3 * i + 2] = v.z;
				}
				visuals.add((Visual) e);
				coords.add(p);
			} else if (e instanceof AmbientLight) {
				Color k = ((AmbientLight) e).color;
				ambient[0] += k.r;
				ambient[1] += k.g;
				ambient[2] += k.b;
			} else if (e instanceof DirectionalLight) {
				Color k = ((DirectionalLight) e).color;
				Vector3d d = new Vector3d(m.m02, m.m12, m.m22);
				d.normalize();
				lights.add(new double[] { d.x, d.y, d.z, k.r, k.g, k.b });
			}
		}
	}

	/** Fills the lists for the current tree; false when the camera is not in a Scene. */
	private boolean collect() {
		visuals.clear();
		coords.clear();
		lights.clear();
		Arrays.fill(ambient, 0);
		Scene scene = scene();
		if (scene == null)
			return false;
		Matrix4d m = camera.parent.world();
		m.invert();
		collect(scene, m);
		return true;
	}

	/** Triangle t of visual i as three offsets into its coordinates, or null if an index is out of range. */
	private int[] triangle(int i, int t) {
		int[] idx = visuals.get(i).geometry.indices;
		int n = coords.get(i).length / 3, a = idx[t], b = idx[t + 1], c = idx[t + 2];
		if (a < 0 || b < 0 || c < 0 || a >= n || b >= n || c >= n)
			return null;
		return new int[] { 3 * a, 3 * b, 3 * c };
	}

	/**
	 * Casts the ray from the eye through pixel (x, y) at every triangle of every attached Visual.
	 * The two flags are not used.
	 */
	public PickInfo pick(int x, int y, boolean b1, boolean b2) {
		Map<Visual, Double> hits = new HashMap<>();
		if (collect()) {
			double k = scale(camera);
			double[] d = { (x - canvas.getWidth() / 2.0) / k, (canvas.getHeight() / 2.0 - y) / k, 1 };
			for (int i = 0; i < visuals.size(); i++) {
				double[] p = coords.get(i);
				for (int t = 0; t + 2 < visuals.get(i).geometry.indices.length; t += 3) {
					int[] v = triangle(i, t);
					if (v == null)
						continue;
					double z = intersect(d, p, v[0], v[1], v[2]);
					if (z > 0)
						hits.merge(visuals.get(i), z, Math::min);
				}
			}
		}
		Visual[] result = hits.keySet().toArray(new Visual[0]);
		Arrays.sort(result, (a, b) -> Double.compare(hits.get(a), hits.get(b)));
		return new PickInfo(result);
	}

	/**
	 * The distance along ray d from the eye (in units of d) to the triangle of points a, b, c in p,
	 * from either side; 0 on a miss.
	 */
	private static double intersect(double[] d, double[] p, int a, int b, int c) {
		double e1x = p[b] - p[a], e1y = p[b + 1] - p[a + 1], e1z = p[b + 2] - p[a + 2];
		double e2x = p[c] - p[a], e2y = p[c + 1] - p[a + 1], e2z = p[c + 2] - p[a + 2];
		double qx = d[1] * e2z - d[2] * e2y, qy = d[2] * e2x - d[0] * e2z, qz = d[0] * e2y - d[1] * e2x;
		double det = e1x * qx + e1y * qy + e1z * qz;
		if (det == 0)
			return 0;
		double sx = -p[a], sy = -p[a + 1], sz = -p[a + 2];
		double u = (sx * qx + sy * qy + sz * qz) / det;
		if (!(u >= 0 && u <= 1))
			return 0;
		double rx = sy * e1z - sz * e1y, ry = sz * e1x - sx * e1z, rz = sx * e1y - sy * e1x;
		double v = (d[0] * rx + d[1] * ry + d[2] * rz) / det;
		if (!(v >= 0 && u + v <= 1))
			return 0;
		return (e2x * rx + e2y * ry + e2z * rz) / det;
	}

	private void render(Graphics g) {
		int w = canvas.getWidth(), h = canvas.getHeight();
		if (w <= 0 || h <= 0 || !collect())
			return;
		if (image == null || image.getWidth() != w || image.getHeight() != h) {
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
			depth = new float[w * h];
		}
		Color bg = scene().background.color;
		Arrays.fill(pixels, rgb(bg.r, bg.g, bg.b));
		Arrays.fill(depth, (float) (1 / camera.far));
		double k = scale(camera);
		for (int i = 0; i < visuals.size(); i++) {
			Appearance ap = visuals.get(i).frontFacingAppearance;
			double[] p = coords.get(i);
			for (int t = 0; t + 2 < visuals.get(i).geometry.indices.length; t += 3) {
				int[] v = triangle(i, t);
				if (v == null)
					continue;
				int a = v[0], b = v[1], c = v[2];
				if (!(p[a + 2] >= camera.near && p[b + 2] >= camera.near && p[c + 2] >= camera.near))
					continue;
				double e1x = p[b] - p[a], e1y = p[b + 1] - p[a + 1], e1z = p[b + 2] - p[a + 2];
				double e2x = p[c] - p[a], e2y = p[c + 1] - p[a + 1], e2z = p[c + 2] - p[a + 2];
				double nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
				// Counter-clockwise seen from the eye (the origin) is the front.
				if (!(nx * p[a] + ny * p[a + 1] + nz * p[a + 2] < 0))
					continue;
				double[] s = new double[9];
				for (int j = 0; j < 3; j++) {
					int q = v[j];
					s[3 * j] = w / 2.0 + k * p[q] / p[q + 2];
					s[3 * j + 1] = h / 2.0 - k * p[q + 1] / p[q + 2];
					s[3 * j + 2] = 1 / p[q + 2];
				}
				Color col = ap.diffuseColor;
				if (ap.fillingStyle == 0) {
					int rgb = rgb(col.r, col.g, col.b);
					for (int j = 0; j < 3; j++)
						line(s, j, (j + 1) % 3, rgb);
				} else {
					double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
					double r = ambient[0], gr = ambient[1], bl = ambient[2];
					for (double[] d : lights) {
						double f = Math.max(0, -(nx * d[0] + ny * d[1] + nz * d[2]) / l);
						r += d[3] * f;
						gr += d[4] * f;
						bl += d[5] * f;
					}
					fill(s, rgb(col.r * Math.min(r, 1), col.g * Math.min(gr, 1), col.b * Math.min(bl, 1)));
				}
			}
		}
		for (RendererListener l : listeners)
			l.rendered(image.createGraphics());
		g.drawImage(image, 0, 0, null);
	}

	private static int rgb(double r, double g, double b) {
		return (int) (Math.min(Math.max(r, 0), 1) * 255 + 0.5) << 16 | (int) (Math.min(Math.max(g, 0), 1) * 255 + 0.5) << 8
				| (int) (Math.min(Math.max(b, 0), 1) * 255 + 0.5);
	}

	/** Fills the triangle s = {x, y, 1/Z} x 3 where it is nearer than what is drawn. */
	private void fill(double[] s, int rgb) {
		int w = image.getWidth(), h = image.getHeight();
		double x0 = s[0], y0 = s[1], x1 = s[3], y1 = s[4], x2 = s[6], y2 = s[7];
		double area = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
		if (!(Math.abs(area) > 0))
			return;
		int minX = Math.max(0, (int) Math.ceil(Math.min(x0, Math.min(x1, x2))));
		int maxX = Math.min(w - 1, (int) Math.floor(Math.max(x0, Math.max(x1, x2))));
		int minY = Math.max(0, (int) Math.ceil(Math.min(y0, Math.min(y1, y2))));
		int maxY = Math.min(h - 1, (int) Math.floor(Math.max(y0, Math.max(y1, y2))));
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				double l0 = ((x1 - x) * (y2 - y) - (x2 - x) * (y1 - y)) / area;
				double l1 = ((x2 - x) * (y0 - y) - (x0 - x) * (y2 - y)) / area;
				double l2 = 1 - l0 - l1;
				if (!(l0 >= 0 && l1 >= 0 && l2 >= 0))
					continue;
				float z = (float) (l0 * s[2] + l1 * s[5] + l2 * s[8]);
				int i = y * w + x;
				if (z > depth[i]) {
					depth[i] = z;
					pixels[i] = rgb;
				}
			}
		}
	}

	/**
	 * Draws the edge between points a and b of s where it is not behind what is drawn. A slight
	 * bias lets it show on a filled surface in the same place.
	 */
	private void line(double[] s, int a, int b, int rgb) {
		int w = image.getWidth(), h = image.getHeight();
		double dx = s[3 * b] - s[3 * a], dy = s[3 * b + 1] - s[3 * a + 1];
		int n = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)));
		for (int j = 0; j <= n; j++) {
			double f = n == 0 ? 0 : (double) j / n;
			int x = (int) Math.round(s[3 * a] + f * dx), y = (int) Math.round(s[3 * a + 1] + f * dy);
			if (x < 0 || y < 0 || x >= w || y >= h)
				continue;
			float z = (float) ((s[3 * a + 2] + f * (s[3 * b + 2] - s[3 * a + 2])) * 1.0001);
			int i = y * w + x;
			if (z >= depth[i]) {
				depth[i] = z;
				pixels[i] = rgb;
			}
		}
	}
}
