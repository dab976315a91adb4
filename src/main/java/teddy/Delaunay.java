package teddy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.poly2tri.Poly2Tri;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;
import org.poly2tri.triangulation.point.TPoint;
import org.poly2tri.triangulation.sets.PointSet;

/**
 * Delaunay triangulation of a 2D point set (no constraints; it covers the convex hull), done by
 * poly2tri.
 */
public class Delaunay {
	/**
	 * @param points Vector2D elements
	 * @return {edges, triangles}: edges holds int[2] point index pairs, each undirected edge once;
	 *         triangles holds int[3] indices into edges, the three sides in counter-clockwise
	 *         order (side k runs from corner k to corner k+1)
	 */
	public static Vector[] triangulate(Vector points) {
		List<TriangulationPoint> tpoints = new ArrayList<TriangulationPoint>();
		// Keyed by identity, so two input points at equal coordinates still keep their own
		// indices.
		Map<TriangulationPoint, Integer> point_index = new IdentityHashMap<TriangulationPoint, Integer>();
		for (int i = 0; i < points.size(); i++) {
			Vector2D p = (Vector2D)points.get(i);
			TPoint tp = new TPoint(p.x, p.y);
			tpoints.add(tp);
			point_index.put(tp, i);
		}
		PointSet set = new PointSet(tpoints);
		Poly2Tri.triangulate(set);

		Vector edges = new Vector();
		Vector triangles = new Vector();
		HashMap<String, Integer> edge_index = new HashMap<String, Integer>();
		for (DelaunayTriangle t : set.getTriangles()) {
			int[] corners = new int[3];
			for (int k = 0; k < 3; k++) corners[k] = point_index.get(t.points[k]);
			int[] sides = new int[3];
			for (int k = 0; k < 3; k++) {
				int a = corners[k], b = corners[(k + 1) % 3];
				// Ordering the pair makes both directions of a side find one edge: sides 3→7 and
				// 7→3 both give "3 7".
				String key = Math.min(a, b) + " " + Math.max(a, b);
				Integer e = edge_index.get(key);
				if (e == null) {
					e = edges.size();
					// Stored in the direction of the first triangle that meets the side.
					edges.add(new int[]{a, b});
					edge_index.put(key, e);
				}
				sides[k] = e;
			}
			triangles.add(sides);
		}
		return new Vector[]{edges, triangles};
	}
}
