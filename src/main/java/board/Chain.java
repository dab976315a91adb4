/*
 * Holds an ordered list of Vertex2D points that forms an open polyline or, when is_loop is set, a
 * closed loop, plus a radius handed to every Edge2D built by getEdge. Index access, edges,
 * distances, winding-angle containment, orientation and closest-point queries all run on that one
 * list, and loops wrap indices around it. Bounding boxes are cached by get_bbox; addPoint,
 * removePointAt, rotate and the absolute-move methods clear the cache, while move_relative shifts
 * it. Drawing, picking, file I/O and scaled copies are left as empty defaults or return null or
 * false here, for subclasses such as Stroke to override.
 */
package board;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.media.opengl.GL;

import teddy.CoordMap;
import teddy.Edge2D;
import teddy.Rectangle2D;
import teddy.Vector2D;
import teddy.Vertex2D;

// a closed or open trajectory of a soft shape
public class Chain implements Serializable
{
    /**
     * Raw list of Vertex2D; the constructor and set_points store the caller's list itself, so that
     * list and this chain share later changes.
     */
    protected ArrayList points = new ArrayList();

    public boolean is_loop = false;

    /**
     * Zero unless a subclass sets it; every edge from getEdge carries it, so it affects
     * on_boundary and distance.
     */
    double radius = 0;

    /**
     * Builds a new list holding a new Vertex2D made from each point, so the result has its own
     * vertex objects; get_duplicated relies on this.
     */
    public static ArrayList duplicate_points(ArrayList points)
    {
	ArrayList new_points = new ArrayList(points.size());
	for (int i = 0; i < points.size(); i ++)
	    new_points.add(new Vertex2D((Vertex2D) points.get(i)));
	return new_points;
    }

    public Chain()
    {
    }

    public Chain(ArrayList _points, boolean _is_loop)
    {
	points = _points;
	is_loop = _is_loop;
	request_bbox_update();
    }

    /**
     * Returns the same list as getPoints and get_points; edits made through it do not clear the
     * cached bounding box, so callers must call request_bbox_update.
     */
    public ArrayList<Vector2D> points()
    {
	return points;
    }

    public ArrayList getPoints()
    {
	return points;
    }

    public Rectangle2D compute_bbox()
    {
	return compute_bbox(points);
    }

    public void set_depth(double depth)
    {
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D v = getPoint(i);
	    v.depth = depth;
	}
    }

    public String toString()
    {
	String line = "";
	for (int i = 0; i < points.size(); i ++) {
	    line += " " + getPoint(i);
	}
	return line;
    }

    public static Rectangle2D compute_bbox(ArrayList points)
    {
	// An empty list gives a zero box at the origin instead of leaving the infinite starting
	// extremes below.
	if (points.size() == 0)
	    return new Rectangle2D(0, 0, 0, 0);

	// The extremes start at opposite ends of the double range, so the first point sets all four.
	double x0 = Double.MAX_VALUE;
	double y0 = Double.MAX_VALUE;
	double x1 = -Double.MAX_VALUE;
	double y1 = -Double.MAX_VALUE;
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D point = (Vertex2D) points.get(i);
	    if (x0 > point.x) x0 = point.x;
	    if (y0 > point.y) y0 = point.y;
	    if (x1 < point.x) x1 = point.x;
	    if (y1 < point.y) y1 = point.y;
	}
	// The integer box covers every point: with x from 2.4 to 5.9 it starts at 2 and is (int)(5.9 -
	// 2 + 1) = 4 wide, so a single point still gets a 1x1 box.
	return new Rectangle2D(Math.floor(x0), 
			       Math.floor(y0), 
			       (int) (x1 - Math.floor(x0) + 1), 
			       (int) (y1 - Math.floor(y0) + 1));
    }

    public int number_of_points() 
    {
	return points.size();
    }

    public boolean is_loop()
    {
	return is_loop;
    }

    /**
     * A loop has no ends; in an open chain of one point, index 0 is both first and last and counts
     * as terminal.
     */
    public boolean is_terminal(int index)
    {
	if (is_loop()) 
	    return false;
	if (index == 0 || index == points.size() - 1)
	    return true;
	return false;
    }

    public Vertex2D firstPoint()
    {
	return (Vertex2D) points.get(0);
    }

    public Vertex2D lastPoint()
    {
	return (Vertex2D) points.get(points.size() - 1);
    }

    // for a loop the index wraps around, so it may be negative or
    // larger than the number of points; otherwise out-of-range gives null
    public Vertex2D getPoint(int index)
    {
	// Loop example: with 5 points, index -1 wraps to 4 and index 7 wraps to 2; an open chain
	// returns null for either.
	if (points.size() == 0) 
	    return null;

	if (is_loop()) {
	    while ((index < 0) && (number_of_points() > 0)) index += number_of_points();
	    while ((index > number_of_points() - 1) && (number_of_points() > 0)) index -= number_of_points();
	}

	if (index < 0 || index >= number_of_points())
	    return null;
	return (Vertex2D) points.get(index);
    }

    public ArrayList get_points()
    {
	return points;
    }

    /**
     * Edge i runs from point i to point i + 1. In a loop the last edge wraps back to point 0; in
     * an open chain the last index gets null from getPoint and so returns null.
     */
    public Edge2D getEdge(int index)
    {
	if (points.size() == 1) {
	    // A single point makes a zero-length edge from the point to itself, and only index 0
	    // exists.
	    if (index == 0) {
		Vertex2D v0 = getPoint(0);	
		return new Edge2D(v0, v0, radius);
	    }
	    else
		return null;
	}
	Vertex2D v0 = getPoint(index);	
	Vertex2D v1 = getPoint(index + 1);
	if (v0 == null || v1 == null) return null;
	return new Edge2D(v0, v1, radius);
    }

    /**
     * Keeps the count consistent with getEdge: 1 for a single point, n for a loop of n points, n -
     * 1 for an open chain.
     */
    public int number_of_edges()
    {
	if (points.size() == 1)
	    return 1;
	if (is_loop)
	    return points.size();
	return points.size() - 1;
    }

    /**
     * Same wrapping as getPoint; an open chain returns the index unchanged, even when out of
     * range.
     */
    public int adjust_index(int index)
    {
	if (is_loop()) {
	    while (index < 0) index += number_of_points();
	    while (index > number_of_points() - 1) index -= number_of_points();
	    return index;
	}
	return index;
    }

    public void addPoint(Vertex2D p)
    {
	points.add(p);
	request_bbox_update();
    }

    public void set_points(ArrayList points) 
    {
	this.points = points;
    }

    public void removePointAt(int index)
    {
	points.remove(index);
	request_bbox_update();
    }

    /**
     * Centre of the cached bounding box, not the average of the points; for a Stroke the box
     * includes the radius padding.
     */
    public Vertex2D get_center()
    {
	Rectangle2D bbox = get_bbox();
	return new Vertex2D(bbox.x + bbox.width / 2, 
			    bbox.y + bbox.height / 2);
    }

    public double length()
    {
	double length = 0;
	// Only consecutive pairs are summed, so the closing segment of a loop is not counted.
	for (int i = 0; i < points.size() - 1; i ++) {
	    Vertex2D p0 = (Vertex2D) points.get(i);
	    Vertex2D p1 = (Vertex2D) points.get(i + 1);
	    length += Vertex2D.distance(p0, p1);
	}
	return length;
    }

    public double distance(Vertex2D p)
    {
	if (points.size() == 1) {
	    return Vertex2D.distance((Vertex2D) points.get(0), p);
	}
	else {
	    // -1 marks "no edge seen yet"; if number_of_edges gives no edges, -1 is returned.
	    double min = -1;
	    for (int i = 0; i < number_of_edges(); i ++) {
		double d = getEdge(i).distance(p);
		if (min == -1 || min > d)
		    min = d;
	    }
	    return min;
	}
    }

    // points are written as "x y" pairs; every pair after the first is
    // relative to the previous point
    public static String save_points(ArrayList points)
    {
	// Example: points (10, 20) and (13, 18) are written as "10.0 20.0 3.0 -2.0 ", each pair after
	// the first being relative.
	Vertex2D prev_p = null;
	String line = "";
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D p = (Vertex2D) points.get(i);
	    if (prev_p == null) 
		line += "" + p.x + " " + p.y + " ";
	    else
		line += "" + (p.x - prev_p.x) + " " + (p.y - prev_p.y) + " ";
	    prev_p = p;
	}
	return line;
    }

    /**
     * Reverses save_points by adding each parsed pair to the previous absolute point; a trailing
     * unpaired number is dropped.
     */
    public static ArrayList load_points(String line)
    {
	ArrayList points = new ArrayList();
	StringTokenizer st = new StringTokenizer(line);
	Vertex2D prev_p = null;
	while (st.hasMoreTokens()) {
	    String token = st.nextToken();
	    // A token that is not a number makes the Double constructor throw NumberFormatException.
	    double x = new Double(token).doubleValue();
	    if (!st.hasMoreTokens()) 
		break;
	    token = st.nextToken();
	    double y = new Double(token).doubleValue();
	    Vertex2D p = new Vertex2D(x, y);
	    if (prev_p != null) {
		p.x += prev_p.x; 
		p.y += prev_p.y;
	    }
	    points.add(p);
	    prev_p = p;
	}
	return points;
    }

    public void remove_duplicated_points()
    {
	// A loop also compares its last point with the first, since getPoint wraps j + 1.
	int n = is_loop() ? points.size() : points.size() - 1;
	for (int j = 0; j < n; j ++) {       
	    if (Vertex2D.touch(getPoint(j), getPoint(j + 1))) {
		// The earlier point of a touching pair is removed; j is stepped back so the same index is
		// compared again with its new neighbour. Example: open A, A, B gives n = 2; A touches A,
		// one A is removed, n becomes 1, and A is then compared with B.
		points.remove(j);
		j --; // take care of repeated vertices
		n --;
		// The point list of an Area changed, so its triangles field is set to null.
		if (this instanceof Area) 
		    ((Area) this).triangles = null;
		// Stops once no comparisons remain, printing a message.
		if (n == 0) {
		    System.out.println("exception in remove_duplicated_points");
		    return;
		}
	    }
	}
    }

    // the chain of points of this and "chain" should match one-by-one
    public void set_point_locations(Chain chain)
    {
	// The count comes from the other chain, so this chain needs at least as many points;
	// coordinates are written into the existing vertex objects, so references held elsewhere see
	// the new positions.
	for (int i = 0; i < chain.points.size(); i ++) {
	    Vertex2D p = (Vertex2D) points.get(i);
	    Vertex2D new_p = (Vertex2D) chain.points.get(i);
	    if (p != null) {
		p.x = new_p.x;
		p.y = new_p.y;
	    }
	}
	request_bbox_update();
    }

    /**
     * Each point becomes center plus its offset from center, scaled and then rotated; the input
     * list is left unchanged. Example: center (0, 0), point (1, 0), scale 2 gives (2, 0) before
     * rotation.
     */
    public static ArrayList get_scaled_and_rotated_points(ArrayList points,
							  Vertex2D center,
							  double scale,
							  double angle)
    {
	ArrayList new_points = new ArrayList();
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D p = (Vertex2D) points.get(i);
	    Vector2D v = new Vector2D(center, p);
	    v.multiply_self(scale);
	    v = Vector2D.rotate(v, angle);
	    new_points.add(new Vertex2D(center.x + v.x, 
					center.y + v.y));
	}
	return new_points;
    }

    /**
     * Every point must pass loop's winding test; an empty chain returns true.
     */
    public boolean enclosed_by(Chain loop)
    {
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D p = (Vertex2D) points.get(i);
	    // have to add "on_boundary" check
	    if (!loop.enclose(p)) return false;
	}
	return true;
    }

    public boolean enclose(ArrayList points)
    {
	for (int i = 0; i < points.size(); i ++) {
	    if (!enclose((Vertex2D) points.get(i)))
		return false;
	}
	return true;
    }

    public boolean enclose(Vertex2D p)
    {
	return enclose(points, p);
    }

    /**
     * Sums the signed angles that the loop's edges span as seen from p, starting with the edge
     * from the last point to the first. A point inside totals about plus or minus 360 and one
     * outside about 0, so 180 divides them; an empty list throws.
     */
    public static boolean enclose(ArrayList points, Vertex2D p)
    {
	Vertex2D q0 = (Vertex2D) points.get(points.size() - 1);
	double angle = 0;
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D q1 = (Vertex2D) points.get(i);
	    Vector2D v0 = new Vector2D(p, q0);
	    Vector2D v1 = new Vector2D(p, q1);
	    angle += Vector2D.get_angle_signed_180(v0, v1);
	    q0 = q1;
	}
	// inside when the summed winding angle goes beyond 180 degrees
	if ((angle < -180) || (angle > 180))
	    return true;
	return false;
    }

    /**
     * Like enclosed_by, but a point on loop's edges, measured with loop's radius, also counts.
     */
    public boolean enclosed_by_including_touch(Chain loop)
    {
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D p = (Vertex2D) points.get(i);
	    if (!loop.enclose(p) && !loop.on_boundary(p)) 
		return false;
	}
	return true;
    }

    /**
     * Sums the cross products of consecutive vertices, including last to first, which is twice the
     * signed area; a positive sum returns true, and zero area, as for collinear points, returns
     * false.
     */
    public boolean is_clockwise()
    {       
	Vertex2D q0 = (Vertex2D) points.get(points.size() - 1);
	double area = 0;
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D q1 = (Vertex2D) points.get(i);
	    area += Vector2D.cross_product(q0, q1);
	    q0 = q1;
	}
	if (area > 0)
	    return true;
	else
	    return false;
    }

    public boolean on_boundary(Vertex2D v)
    {
	for (int i = 0; i < number_of_edges(); i ++) {
	    Edge2D edge = getEdge(i);
	    if (Edge2D.touch(edge, v)) return true;
	}
	return false;
    }

    /**
     * Only consecutive pairs are scanned, so a loop's closing edge is skipped and a single-point
     * chain returns null. Edges here are built without the radius. Example: points (0,0), (10,0),
     * (10,10) and p = (12,5): edge 0 is about 5.39 away, edge 1 only 2 away at (10,5), so the arc
     * length is 10 + 5 = 15.
     */
    public VertexOnChain find_closest_VertexOnChain(Vertex2D p)
    {
	VertexOnChain closest_vertex = null;
	double min = -1;
	// length along the chain up to the start of the current edge
	double path_length = 0;
	for (int i = 0; i < points.size() - 1; i ++) {
	    Vertex2D v0 = (Vertex2D) points.get(i);
	    Vertex2D v1 = (Vertex2D) points.get(i + 1);
	    double d = new Edge2D(v0, v1).distance(p);
	    // Strict comparison keeps the earlier edge on ties.
	    if (min == -1 || min > d) {
		min = d;
		Vertex2D v = new Edge2D(v0, v1).find_closest_vertex(p);
		closest_vertex = new VertexOnChain(v,
						   this,
						   path_length + Vertex2D.distance(v0, v),
						   i);
		closest_vertex.distance = d;
	    }
	    path_length += Vertex2D.distance(v0, v1);
	}
	return closest_vertex;
    }

    /**
     * A translation moves the box without changing its size, so the cached box is shifted instead
     * of cleared.
     */
    public void move_relative(double dx, double dy)
    {
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D p = (Vertex2D) points.get(i);
	    if (p != null) {
		p.x += dx;
		p.y += dy;
	    }
	}
	if (bbox != null) {
	    bbox.x += dx;
	    bbox.y += dy;
	}
    }

    public void rotate(double angle, Vertex2D center)
    {
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D p = (Vertex2D) points.get(i);
	    p.warp(Vertex2D.translate(center,
				      Vector2D.rotate(new Vector2D(center, p), 
						      angle)));
	}
	request_bbox_update();
    }

    // the points of this chain and "new_points" should match one-by-one
    public void move_absolute(ArrayList new_points)
    {
	for (int i = 0; i < points.size(); i ++) {
	    Vertex2D p = (Vertex2D) points.get(i);
	    Vertex2D new_p = (Vertex2D) new_points.get(i);
	    if (p != null) {
		p.x = new_p.x;
		p.y = new_p.y;
	    }
	}
	request_bbox_update();
    }

    /**
     * This version copies only locations; Stroke's override also copies the radius.
     */
    public void set_position_and_scale(Chain _stroke)
    {
	set_point_locations(_stroke);
	request_bbox_update();
    }

    public Chain get_scaled_and_rotated(Vertex2D center, double scale, double angle) { return null;}

    public Vertex2D get_most_distant_point(Chain area1)
    {
	int index = get_most_distant_point_index(area1);
	if (index == -1) {
	    System.out.println("error in get_most_distant_point in Chain");
	    return null;
	}
	return getPoint(index);
    }

    /**
     * Returns the first point of this chain whose distance to area1's polyline is above 1e-5, or
     * -1 when none is.
     */
    public int get_most_distant_point_index(Chain area1)
    {
	Chain area0 = this;
	double max = 1e-5;
	int index0 = -1;
	for (int i = 0; i < area0.points.size(); i++) {
	    Vertex2D v0 = area0.getPoint(i);	
	    VertexOnChain v1 = area1.find_closest_VertexOnChain(v0);
	    if (v1.distance > max) {
		max = v1.distance;
		index0 = i;
		return i;
	    }
	}

	if (max < 1e-5)
	    return -1;

	return index0;
    }
	
    /**
     * Checks every pair of edges with Edge2D.cross and stops at the first crossing.
     */
    public static boolean intersects(Chain stroke0,
				     Chain stroke1)
    {
	for (int i = 0; i < stroke0.number_of_edges(); i ++) {
	    Edge2D edge0 = stroke0.getEdge(i);
	    for (int j = 0; j < stroke1.number_of_edges(); j ++) {
		Edge2D edge1 = stroke1.getEdge(j);
		if (Edge2D.cross(edge0, edge1))
		    return true;
	    }
	}
	return false;
    }

    public void paint(GL gl, CoordMap map, boolean debug) {}

    public boolean pick(Vertex2D v, double radius) {return false;}

    public void request_bbox_update()
    {
	bbox = null;
    }

    /**
     * Cache for get_bbox; null means it must be recomputed.
     */
    private Rectangle2D bbox = null;

    // bounding box is computed lazily and cached until the points change
    public Rectangle2D get_bbox()
    {
	if (bbox == null) {
	    bbox = compute_bbox();
	}
	return bbox;
    }

    /**
     * The copy gets new vertex objects and the same is_loop.
     */
    public Chain get_duplicated()
    {
	return new Chain(duplicate_points(points), is_loop);
    }

    public void transform(CoordMap map) {}

    public void save(BufferedWriter out) throws IOException {}

    public void load(BufferedReader in) throws IOException {}
}
