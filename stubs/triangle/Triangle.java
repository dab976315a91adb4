// Stand-in for the outside polygon triangulator: triangulates a polygon with holes, handed on
// to poly2tri.
package triangle;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

public class Triangle {
	/**
	 * boundary and each hole are lists of double[] {x, y}. Returns int[3] indices into boundary
	 * followed by each hole's points; a point the triangulator added gets an index past them.
	 * Input it cannot triangulate gives an empty list.
	 */
	public static ArrayList<int[]> triangulate_polygon_with_holes(ArrayList<double[]> boundary, ArrayList<ArrayList<double[]>> holes) {
		ArrayList<int[]> triangles = new ArrayList<int[]>();
		IdentityHashMap<TriangulationPoint, Integer> indices = new IdentityHashMap<TriangulationPoint, Integer>();
		if (boundary.size() < 3) return triangles;
		Polygon polygon = new Polygon(get_points(boundary, indices));
		for (ArrayList<double[]> hole : holes) {
			List<PolygonPoint> points = get_points(hole, indices);
			if (points.size() >= 3) polygon.addHole(new Polygon(points));
		}
		try {
			Poly2Tri.triangulate(polygon);
		} catch (RuntimeException e) {
			System.out.println("Triangle: " + e);
			return triangles;
		}
		for (DelaunayTriangle t : polygon.getTriangles()) {
			int[] triangle = new int[3];
			for (int k = 0; k < 3; k++) {
				Integer index = indices.get(t.points[k]);
				triangle[k] = index == null ? indices.size() : index;
			}
			triangles.add(triangle);
		}
		return triangles;
	}

	static List<PolygonPoint> get_points(ArrayList<double[]> loop, IdentityHashMap<TriangulationPoint, Integer> indices) {
		ArrayList<PolygonPoint> points = new ArrayList<PolygonPoint>();
		for (double[] xy : loop) {
			PolygonPoint p = new PolygonPoint(xy[0], xy[1]);
			indices.put(p, indices.size());
			points.add(p);
		}
		return points;
	}
}
