/*
 * A Chain with a color and a thickness given by radius. compute_bbox pads the box by the radius,
 * pick uses it as the hit distance, and set_style, get_duplicated and get_scaled_and_rotated carry
 * radius and color over to other strokes. Constructors that take a list store it directly, as the
 * Chain constructor does, and leave radius at 0 unless one is given.
 */
package board;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.ArrayList;

import javax.media.opengl.GL;

import teddy.CoordMap;
import teddy.Edge2D;
import teddy.Rectangle2D;
import teddy.Vertex2D;

// the approximation of a closed or open trajectory by a poly curve, sleeved by a disc
public class Stroke extends Chain implements Serializable
{
    public Color color = Color.black;

    ArrayList grabbed_strokes = new ArrayList();

    Stroke() {}

    Stroke(Color c)
    {
	color = c;
    }

    Stroke(int x, int y)
    {
	addPoint(new Vertex2D(x, y));
    }

    Stroke(ArrayList points)
    {
	this.points = points;
    }

    Stroke(ArrayList points, double radius)
    {
	this.radius = radius;
	this.points = points;
    }

    Stroke(ArrayList points, double radius, Color color)
    {
	this(points, radius);
	this.color = color;
    }

    /**
     * Copies radius and color from the given stroke, then uses the list as is.
     */
    Stroke(ArrayList points, Stroke stroke)
    {
	set_style(stroke);
	this.points = points;
    }

    public void set_style(Stroke stroke)
    {
	radius = stroke.radius;
	color = stroke.color;
    }

    Stroke(Vertex2D p0)
    {
	this();
	addPoint(p0);
    }

    Stroke(Vertex2D p0, Stroke stroke)
    {
	this();
	addPoint(p0);
	set_style(stroke);
    }

    Stroke(Vertex2D p0, Vertex2D p1)
    {
	addPoint(p0);
	addPoint(p1);
    }

    Stroke(Vertex2D p0,
	   Vertex2D p1,
	   Color c)
    {
	this(p0, p1);
	color = c;
    }

    Stroke(Vertex2D p0,
	   Vertex2D p1,
	   Stroke stroke)
    {
	this(p0, p1);
	set_style(stroke);
    }

    Stroke(Vertex2D p0,
	   Vertex2D p1,
	   Vertex2D p2)
    {
	addPoint(p0);
	addPoint(p1);
	addPoint(p2);
    }

    public void paint(GL gl, CoordMap map, boolean debug)
    {
    }

    public void paint(Graphics g, CoordMap map)
    {
    }

    /**
     * Rejects quickly with the padded bounding box, then hits when the polyline is closer than
     * this stroke's radius field.
     */
    public boolean pick(Vertex2D v, double radius) 
    {
	if (!get_bbox().contains(v)) 
	    return false;

	if (distance(v) < this.radius)
	    return true;

	return false;
    }

    public void transform(CoordMap map)
    {
    }

    /**
     * New vertex objects, the same style and the same loop flag.
     */
    public Chain get_duplicated()
    {
	Stroke stroke = new Stroke();
	stroke.points = duplicate_points(points);
	stroke.set_style(this);
	stroke.is_loop = is_loop;
	return stroke;
    }

    public void set_position_and_scale(Chain _stroke)
    {
	// Passing a Chain that is not a Stroke throws ClassCastException.
	Stroke stroke = (Stroke) _stroke;
	set_point_locations(stroke);
	radius = stroke.radius;
	request_bbox_update();
    }

    public Chain get_scaled_and_rotated(Vertex2D center, double scale, double angle)
    {
	ArrayList new_points = get_scaled_and_rotated_points(points,
							     center,
							     scale,
							     angle);
	// The new stroke keeps this stroke's radius and color unchanged.
	Stroke stroke = new Stroke(new_points, radius, color);
	stroke.is_loop = is_loop;
	return stroke;
    }

    public double direct_length()
    {
	if (points.size() < 2)
	    return 0;
	Vertex2D p0 = (Vertex2D) points.get(0);
	Vertex2D p1 = (Vertex2D) points.get(points.size() - 1);
	return Vertex2D.distance(p0, p1);
    }

    // The ratio is the ratio between trajectory and direct length between the endpoints.
    public boolean straight()
    {
	if (length() / direct_length() < 1.2)
	    return true;
	else return false;
    }

    public Rectangle2D compute_bbox()
    {
	// Widens the point box by the radius on each side; radius 3 turns x = 2, width 4 into x = -1,
	// width 10.
	Rectangle2D bbox = Chain.compute_bbox(points);
	bbox.x -= radius;
	bbox.y -= radius;
	bbox.width += radius * 2;
	bbox.height += radius * 2;
	return bbox;
    }

    /**
     * Minimum distance over all pairs of consecutive segments, without loop closing edges; if
     * either stroke has fewer than two points the result stays Double.MAX_VALUE.
     */
    public static double distance(Stroke stroke0,
				  Stroke stroke1)
    {
	double min = Double.MAX_VALUE;
	for (int i = 0; i < stroke0.points.size() - 1; i ++) {
	    Edge2D edge0 = new Edge2D(stroke0.getPoint(i),
				      stroke0.getPoint(i + 1));
	    for (int j = 0; j < stroke1.points.size() - 1; j ++) {
		Edge2D edge1 = new Edge2D(stroke1.getPoint(j),
					  stroke1.getPoint(j + 1));
		double distance = Edge2D.distance(edge0, edge1);
		if (distance < min) {
		    min = distance;
		}
	    }
	}
	return min;
    }
}
