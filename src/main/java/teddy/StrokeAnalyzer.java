/*
 * Geometric helpers for hand-drawn strokes stored as lists of Vertex2D: offsetting, drawing,
 * measuring, smoothing, corner detection and resampling. The resampling paths build on one
 * another. Resampling by length turns a target spacing into a segment count for
 * resample_by_number, which measures the stroke with get_length. The corner-aware variants split a
 * stroke at get_corner_indices, resample each piece separately and flag the piece ends as corners.
 * Many methods come in List/Vector and ArrayList forms that run the same steps.
 */
package teddy;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class StrokeAnalyzer {

	//=============================================================================================

	///////////
	// shift //
	///////////

	public static List get_shifted (List stroke, double d) {

		List shifted = new ArrayList();

		for (int i=0 ; i<stroke.size() ; i++) {
			Vertex2D v = (Vertex2D)stroke.get(i);
			Vector2D vec = null;
			// End vertices use only their single adjacent segment, so they move exactly d from
			// that segment.
			if (i==0) {
				vec = new Vector2D(v, (Vertex2D)stroke.get(i+1));
				vec.normalize_self();
			} else if (i==stroke.size()-1) {
				vec = new Vector2D((Vertex2D)stroke.get(i-1), v);
				vec.normalize_self();
			} else {
				// Interior vertices take the bisector of the two unit segment directions and
				// divide it by the cosine between it and the incoming direction, a miter. This
				// keeps both offset segments at distance d. At a right turn, (1,0) and (0,1) give
				// a bisector of (0.707,0.707) and a cos of 0.707, so the corner moves d*1.414.
				Vector2D vec0 = new Vector2D((Vertex2D)stroke.get(i-1), v);
				Vector2D vec1 = new Vector2D(v, (Vertex2D)stroke.get(i+1));
				vec0.normalize_self();
				vec1.normalize_self();
				vec = Vector2D.add(vec0, vec1);
				vec.normalize_self();
				double cos = Vector2D.dot_product(vec, vec0);
				vec.multiply_self(1.0/cos);
			}
			vec = Vector2D.rotate90(vec);
			vec.multiply_self(d);
			shifted.add(Vertex2D.translate(v, vec));
		}

		return shifted;
		
	}

	//=============================================================================================

	//////////////////
	// paint_stroke //
	//////////////////

	public static void paint_stroke (List points, Graphics g) {
		for (int i=0 ; i<points.size()-1 ; i++) {
			Vertex2D p = (Vertex2D)points.get(i);
			Vertex2D q = (Vertex2D)points.get(i+1);
			g.drawLine((int)p.x, (int)p.y, (int)q.x, (int)q.y);
		}
	}

	//=============================================================================================

	////////////////////////
	// paint_stroke_dotted //
	/////////////////////////

	public static void paint_stroke_dotted (Vector points, Graphics g) {
		for (int i=0 ; i<points.size()-1 ; i++) {
			Vertex2D p = (Vertex2D)points.elementAt(i);
			Vertex2D q = (Vertex2D)points.elementAt(i+1);
			q = Vertex2D.interporate(p, q, 0.6);
			g.drawLine((int)p.x, (int)p.y, (int)q.x, (int)q.y);
		}
	}

	//=============================================================================================

	//////////////
	// distance //
	//////////////

	public static double distance (List stroke, Vertex2D p) {
		double min = -1;
		for (int i=0 ; i<stroke.size() ; i++) {
			Vertex2D v = (Vertex2D)stroke.get(i);
			double d = Vertex2D.distance(v, p);
			if (min == -1 || min > d) {
				min = d;
			}
		}
		return min;
	}

	//=============================================================================================

	////////////////////////
	// calculate_area //
	////////////////////////

	public static double calculate_area (List stroke) {
		Vertex2D p = (Vertex2D)stroke.get(stroke.size()-1);
		double area = 0.0;
		for (int i=0 ; i<stroke.size() ; i++) {
			Vertex2D q = (Vertex2D)stroke.get(i);
			area += Vector2D.cross_product(p, q);
			p = q;
		}

		return area;
	}

	//=============================================================================================

	///////////////
	// getLength //
	///////////////

	// with loop, the closing segment back to the first point is counted too
	public static double getLength (ArrayList<Vertex2D> stroke, boolean loop) {
		double length = 0.0;
		Vertex2D prev = stroke.get(0);
		for (int i=1 ; i<stroke.size() ; i++) {
			Vertex2D next = stroke.get(i);
			length += Vertex2D.distance(prev, next);
			prev = next;
		}
		if (loop) {
			length += Vertex2D.distance(prev, stroke.get(0));
		}
		return length;
	}

	//=============================================================================================

	////////////////////////
	// resample_by_length //
	////////////////////////

	public static Vector resample_by_length_loop (Vector stroke, double UNIT_LENGTH) {
		stroke.add(stroke.get(0));
		stroke = resample_by_length(stroke, UNIT_LENGTH);
		stroke.remove(stroke.size()-1);
		return stroke;
	}

	/**
	 * Turns a target spacing into a segment count by rounding length/UNIT_LENGTH, with at least 2.
	 * A length of 10 at unit 3 gives 3.83, so 3 segments; a length of 2 gives 1.17, which is
	 * raised to 2. Strokes of zero or one point come back as the same object.
	 */
	public static Vector resample_by_length (Vector stroke, double UNIT_LENGTH) {

		if (stroke.size() <= 1) {
			return stroke;
		}
		double length = get_length(stroke);
		int n = (int)(length / UNIT_LENGTH + 0.5);
		if (n < 2) {
			n = 2;
		}

		return resample_by_number(stroke, n);
	}

	/**
	 * Walks the stroke's cumulative arc length and emits an interpolated point at every multiple
	 * of length/n. At most n-1 interior points are emitted, and the original end is added last, so
	 * the result has n nearly equal segments and keeps both endpoints. A length of 10 with n=4
	 * gives points at 0, 2.5, 5, 7.5 and 10.
	 */
	public static Vector resample_by_number (Vector stroke, double n) {

		if (stroke.size() <= 1) {
			return stroke;
		}
		double length = get_length(stroke);
		double unit = length/n;

		Vertex2D v0 = (Vertex2D)stroke.get(0);
		Vertex2D v1 = (Vertex2D)stroke.get(stroke.size()-1);
		Vector resampled = new Vector();
		resampled.add(v0);

		double total = 0.0;
		double prev_total = 0.0;
		Vertex2D prev = v0;
		double next_spot = unit;
		int count = 0;
		for (int index=1 ; index!=stroke.size() ; index++) {
			Vertex2D next = (Vertex2D)stroke.get(index);
			total += Vertex2D.distance(prev, next);
			// The parameter is the spot's fraction along the current segment. If the segment spans
			// cumulative lengths 4 to 10 and the spot is 6, t is 2/6.
			while (total >= next_spot) {
				Vertex2D new_vertex = Vertex2D.interpolate(prev, next, (next_spot - prev_total)/(total - prev_total));
				resampled.add(new_vertex);
				next_spot += unit;
				count ++;
				// The cap stops rounding error from adding an extra point just before the end,
				// which would nearly duplicate v1. The outer check is also needed because this
				// break leaves only the while loop.
				if (count == n-1) {
					break;
				}
			}
			if (count == n-1) {
				break;
			}
			prev = next;
			prev_total = total;
		}
		resampled.add(v1);
		return resampled;
	}

	//=============================================================================================

	/////////////////////////////////
	// convert Points to Vertex2Ds //
	/////////////////////////////////

	public static Vector convert_Points_to_Vertex2Ds (Vector stroke) {
		Vector _stroke = new Vector();
		for (int i=0 ; i<stroke.size() ; i++) {
			Point p = (Point)stroke.elementAt(i);
			_stroke.add(new Vertex2D(p));
		}
		return _stroke;
	}


	//******************************************************************
	//******************************************************************
	//******************************************************************
	//******************************************************************
	// ArrayList

	//=============================================================================================

	//////////////////
	// paint_stroke //
	//////////////////

	public static void paint_stroke (ArrayList points, Graphics g) {
		for (int i=0 ; i<points.size()-1 ; i++) {
			Vertex2D p = (Vertex2D)points.get(i);
			Vertex2D q = (Vertex2D)points.get(i+1);
			g.drawLine((int)p.x, (int)p.y, (int)q.x, (int)q.y);
		}
	}

	//=============================================================================================

	//////////////
	// distance //
	//////////////

	public static double distance (ArrayList stroke, Vertex2D p) {
		double min = -1;
		for (int i=0 ; i<stroke.size() ; i++) {
			Vertex2D v = (Vertex2D)stroke.get(i);
			double d = Vertex2D.distance(v, p);
			if (min == -1 || min > d) {
				min = d;
			}
		}
		return min;
	}

	//=============================================================================================

	////////////////////////
	// calculate_area //
	////////////////////////

	public static double calculate_area (ArrayList stroke) {
		Vertex2D p = (Vertex2D)stroke.get(stroke.size()-1);
		double area = 0.0;
		for (int i=0 ; i<stroke.size() ; i++) {
			Vertex2D q = (Vertex2D)stroke.get(i);
			area += Vector2D.cross_product(p, q);
			p = q;
		}

		return area;
	}

	//=============================================================================================

	////////////////////////
	// resample_by_length //
	////////////////////////

	public static ArrayList resample_by_length (ArrayList stroke, double UNIT_LENGTH) {

		if (stroke.size() <= 1) {
			return stroke;
		}
		double length = get_length(stroke);
		int n = (int)(length / UNIT_LENGTH + 0.5);
		if (n < 2) {
			n = 2;
		}

		return resample_by_number(stroke, n);
	}

	/**
	 * Same fixed-count arc-length walk as the Vector overload, returning an ArrayList.
	 */
	public static ArrayList resample_by_number (ArrayList stroke, double n) {

		if (stroke.size() <= 1) {
			return stroke;
		}
		double length = get_length(stroke);
		double unit = length/n;

		Vertex2D v0 = (Vertex2D)stroke.get(0);
		Vertex2D v1 = (Vertex2D)stroke.get(stroke.size()-1);
		ArrayList resampled = new ArrayList();
		resampled.add(v0);

		double total = 0.0;
		double prev_total = 0.0;
		Vertex2D prev = v0;
		double next_spot = unit;
		int count = 0;
		for (int index=1 ; index!=stroke.size() ; index++) {
			Vertex2D next = (Vertex2D)stroke.get(index);
			total += Vertex2D.distance(prev, next);
			while (total >= next_spot) {
				Vertex2D new_vertex = Vertex2D.interpolate(prev, next, (next_spot - prev_total)/(total - prev_total));
				resampled.add(new_vertex);
				next_spot += unit;
				count ++;
				if (count == n-1) {
					break;
				}
			}
			if (count == n-1) {
				break;
			}
			prev = next;
			prev_total = total;
		}
		resampled.add(v1);
		return resampled;
	}

	//=============================================================================================

	////////////
	// length //
	////////////

	public static double get_length (List stroke) {
		double length = 0;
		for (int i=0 ; i<stroke.size()-1 ; i++) {
			Vertex2D p = (Vertex2D)stroke.get(i);
			Vertex2D q = (Vertex2D)stroke.get(i+1);
			length += Vertex2D.distance(p, q);
		}
		return length;
	}

	//=============================================================================================

	//////////
	// smooth //
	//////////

	public static ArrayList smooth (ArrayList points) {
		ArrayList new_points = new ArrayList();
		for (int i=0 ; i<points.size() ; i++) {
			Vector2D v = (Vertex2D)points.get(i);
			if (i > 0 && i < points.size()-1) {
				Vertex2D prev = (Vertex2D)points.get(i-1);
				Vertex2D next = (Vertex2D)points.get(i+1);
				// Moves the vertex halfway toward its neighbours' average. With prev (0,0), v
				// (1,2) and next (2,0), the average is (1,0) and the vertex becomes (1,1).
				Vector2D mid = Vector2D.multiply(Vector2D.add(prev, next), 0.5); 
				v = Vertex2D.mid_point(v, mid);
			}
			new_points.add(v);
		}
		return new_points;
	}

	//=============================================================================================

	////////////////////////
	// smooth_preserve_sharp //
	////////////////////////

	public static ArrayList smooth_preserve_sharp (ArrayList points) {
		ArrayList new_points = new ArrayList();

		for (int i=0 ; i<points.size() ; i++) {
			Vector2D v = (Vertex2D)points.get(i);
			if (i > 1 && i < points.size()-2) {
				Vertex2D prev = (Vertex2D)points.get(i-2);
				Vertex2D next = (Vertex2D)points.get(i+2);
				Vector2D vec0 = new Vector2D(prev, v);
				Vector2D vec1 = new Vector2D(v, next);
				// The vertex moves only when the dot product of the spans into and out of it is at
				// least 0.5. Where the path doubles back the product is negative, so the vertex is
				// kept.
				if (Vector2D.dot_product(vec0, vec1) >= 0.5) {
					Vector2D mid = Vector2D.multiply(Vector2D.add(prev, next), 0.5); 
					v = Vertex2D.mid_point(v, mid);
				}
				new_points.add(v);
			} else {
				new_points.add(v);
			}
		}

		return new_points;
	}	

	//=============================================================================================

	///////////////////////////
	// resample_by_length_stable //
	///////////////////////////

	public static ArrayList resample_by_length_stable (ArrayList stroke, double unit) {

		if (stroke.size() <= 2) {
			return stroke;
		}

		Vertex2D v0 = (Vertex2D)stroke.get(0);
		Vertex2D v1 = (Vertex2D)stroke.get(stroke.size()-1);
		ArrayList resampled = new ArrayList();
		resampled.add(v0);

		double total = 0.0;
		double prev_total = 0.0;
		Vertex2D prev = v0;
		double next_spot = unit;
		int count = 0;
		for (int index=1 ; index!=stroke.size() ; index++) {
			Vertex2D next = (Vertex2D)stroke.get(index);
			total += Vertex2D.distance(prev, next);
			// A strict comparison keeps a spot that falls exactly on the end from doubling the
			// appended end. At length 6 and unit 2, points fall at 2 and 4, then the end at 6 is
			// added once.
			while (total > next_spot) {
				Vertex2D new_vertex = Vertex2D.interpolate(prev, next, (next_spot - prev_total)/(total - prev_total));
				resampled.add(new_vertex);
				next_spot += unit;
				count ++;
			}
			prev = next;
			prev_total = total;
		}
		resampled.add(v1);
		return resampled;
	}

	//=============================================================================================

	//////////////////////////////////////
	// resample_by_length_loop_with_corners //
	//////////////////////////////////////

	public static Vector resample_by_length_loop_with_corners (Vector points, double unit) {
		// Converts through ArrayList with Util and back so the ArrayList version does the work.
		return Util.ArrayListToVector(resample_by_length_loop_with_corners(Util.VectorToArrayList(points), unit));
	}

	public static ArrayList resample_by_length_loop_with_corners (ArrayList points, double unit) {

		if (points.size() <= 2) {
			return points;
		}

		// Appends the start to the caller's list so the closing segment is split and resampled
		// too. The result therefore starts and ends with the same vertex object.
		points.add(points.get(0));

		int[] corners = get_corner_indices(points);

		ArrayList new_points = new ArrayList();
		new_points.add(points.get(0));
		for (int i=0 ; i<corners.length-1 ; i++) {
			ArrayList partial_points = new ArrayList();
			// Each piece spans two consecutive corner indices, inclusive. Its first point is
			// skipped when appending because it equals the previous piece's last point.
			for (int j=corners[i] ; j<=corners[i+1] ; j++) {
				partial_points.add(points.get(j));
			}
			partial_points = resample_by_length(partial_points, unit);
			for (int j=1 ; j<partial_points.size() ; j++) {
				new_points.add(partial_points.get(j));
			}
			((Vertex2D)new_points.get(new_points.size()-1)).corner = true;
		}

		return new_points;
	}

	//=============================================================================================

	////////////////////////////////////////
	// resample_by_length_unstable_with_corners //
	////////////////////////////////////////

	public static ArrayList resample_by_length_unstable_with_corners (ArrayList points, double unit) {

		if (points.size() <= 2) {
			return points;
		}

		int[] corners = get_corner_indices(points);

		ArrayList new_points = new ArrayList();
		new_points.add(points.get(0));
		for (int i=0 ; i<corners.length-1 ; i++) {
			ArrayList partial_points = new ArrayList();
			for (int j=corners[i] ; j<=corners[i+1] ; j++) {
				partial_points.add(points.get(j));
			}
			partial_points = resample_by_length(partial_points, unit);
			for (int j=1 ; j<partial_points.size() ; j++) {
				new_points.add(partial_points.get(j));
			}
			((Vertex2D)new_points.get(new_points.size()-1)).corner = true;
		}

		return new_points;
	}

	//=============================================================================================

	////////////////////////////////////////
	// resample_by_length_stable_with_corners //
	////////////////////////////////////////

	public static ArrayList resample_by_length_stable_with_corners (ArrayList points, double unit) {

		if (points.size() <= 2) {
			return points;
		}

		int[] corners = get_corner_indices(points);

		ArrayList new_points = new ArrayList();
		new_points.add(points.get(0));
		for (int i=0 ; i<corners.length-1 ; i++) {
			ArrayList partial_points = new ArrayList();
			for (int j=corners[i] ; j<=corners[i+1] ; j++) {
				partial_points.add(points.get(j));
			}
			// Only the final piece uses fixed-spacing resampling, so any extra drawing at the
			// stroke's end leaves earlier points in that piece unchanged.
			if (i == corners.length-2) {
				partial_points = resample_by_length_stable(partial_points, unit);
			} else {
				partial_points = resample_by_length(partial_points, unit);
			}
			for (int j=1 ; j<partial_points.size() ; j++) {
				new_points.add(partial_points.get(j));
			}
			((Vertex2D)new_points.get(new_points.size()-1)).corner = true;
		}

		return new_points;
	}

	//=============================================================================================



	//////////////////////////
	// get_corner_indices //
	//////////////////////////

	public static int[] get_corner_indices (ArrayList points) {
		ArrayList corners = new ArrayList();
		double[] cosines = new double[points.size()];

		// The angle at i is measured to the points two steps away, which damps single-point
		// jitter. Entries left unset stay 0.
		for (int i=2 ; i<points.size()-2 ; i++) {
			Vertex2D p0 = (Vertex2D)points.get(i - 2);
			Vertex2D p1 = (Vertex2D)points.get(i);
			Vertex2D p2 = (Vertex2D)points.get(i + 2);
			Vector2D vec0 = new Vector2D(p1, p0);
			Vector2D vec1 = new Vector2D(p1, p2);
			cosines[i] = Vector2D.cos(vec0, vec1);
		}

		Vertex2D p0 = (Vertex2D)points.get(0);
		// Candidates start at 3 and end at size-4 so the neighbours i-1 and i+1 both have computed
		// cosines. A vertex qualifies if its cosine is at least -0.5 and it is a local maximum. A
		// straight run gives -1 and never qualifies, while a right angle gives 0. The strict left
		// and non-strict right comparisons pick the first index of a plateau.
		for (int i=3 ; i<points.size()-3 ; i++) {
			if (cosines[i]>=-0.5 && (cosines[i] > cosines[i-1]) && cosines[i] >= cosines[i+1]) {
				corners.add(new Integer(i));
			}
		}

		int[] indices = new int[corners.size()+2];
		indices[0] = 0;
		for (int i=0 ; i<corners.size() ; i++) {
			indices[i+1] = ((Integer)corners.get(i)).intValue();
		}
		indices[corners.size()+1] = points.size()-1;
		
		return indices;
	}

	//=============================================================================================

	////////////////////////////////
	// remove duplicated points //
	////////////////////////////////

	public static ArrayList remove_duplicated_points (ArrayList points) {
		ArrayList resampled = new ArrayList();

		Vertex2D prev_v = (Vertex2D)points.get(0);
		resampled.add(prev_v);
		for (int i=1 ; i<points.size() ; i++) {
			Vertex2D v = (Vertex2D)points.get(i);
			if (Vertex2D.distance(prev_v, v) >= 1.0) {
				resampled.add(v);
				prev_v = v;
			}
		}

		return resampled;
	}

	//=============================================================================================



}
