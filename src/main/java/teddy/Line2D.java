/*
 * 2D line in base-plus-direction form with intersection against another line or an edge, and
 * perpendicular distance.
 */
package teddy;

public class Line2D{
	public Vector2D base, direction;

	public Line2D(Vector2D _base, Vector2D _direction){
		base = _base;
		direction = _direction;
	}
    
	/**
	 * Solves v0 + t*v1 = u0 + s*u1 with the inverse of the 2x2 matrix; parallel lines (zero
	 * determinant) give null.
	 */
	static public Vertex2D cross_point(Line2D v, Line2D u){
		Vector2D v0 = v.base, v1 = v.direction, u0 = u.base, u1 = u.direction;
		double a = v1.x, b = -u1.x, c = v1.y, d = -u1.y, e = u0.x - v0.x, f = u0.y - v0.y, det = a * d - b * c;
		if (det == 0) return null;
		double _a = d / det, _b = - b / det, _c = - c / det, _d = a / det, t = _a * e + _b * f, s = _c * e + _d * f;
		double x = v0.x + v1.x * t;
		double y = v0.y + v1.y * t;
		return new Vertex2D(x, y);
	}

	/**
	 * Endpoint cross products on the same side give null; otherwise the point divides the edge by
	 * |d0|/(|d0|+|d1|), e.g. d0=1, d1=-3 gives 0.25 from start. An edge lying on the line returns
	 * its start.
	 */
	public static Vector2D get_intersection(Line2D line, Edge2D edge){
		Vector2D vec0 = new Vector2D(line.base, edge.start);
		Vector2D vec1 = new Vector2D(line.base, edge.end);
		double d0 = Vector2D.cross_product(line.direction, vec0); 
		double d1 = Vector2D.cross_product(line.direction, vec1);
		if (d0 * d1 > 0)
			return null;
		d0 = Math.abs(d0);
		d1 = Math.abs(d1);
		return Vector2D.interpolate(edge.start, edge.end, d0 + d1 == 0 ? 0 : d0 / (d0 + d1));
	}

	/**
	 * Extends the edge by margin at each end; an extended endpoint exactly on the line (product 0)
	 * gives null here.
	 */
	public static Vector2D get_intersection(Line2D line, Edge2D edge, double margin){
		Vector2D vec = new Vector2D(edge.start, edge.end);
		vec.normalize_self();
		vec.multiply_self(margin);
		Vector2D start = Vector2D.subtract(edge.start, vec); 
		Vector2D end = Vector2D.add(edge.end, vec);
		Vector2D vec0 = new Vector2D(line.base, start);
		Vector2D vec1 = new Vector2D(line.base, end);
		double d0 = Vector2D.cross_product(line.direction, vec0);
		double d1 = Vector2D.cross_product(line.direction, vec1);
		if (d0 * d1 >= 0)
			return null;

		d0 = Math.abs(d0);
		d1 = Math.abs(d1);
		return Vector2D.interpolate(start, end, d0 / (d0 + d1));

	}

	/**
	 * Perpendicular distance, the cross product divided by |direction|, so direction need not be
	 * unit length. A zero direction logs and returns 0.
	 */
	public double distance(Vector2D node){
		double a = direction.x, b = direction.y;
		double bunbo = Math.sqrt(a * a + b * b);
		double bunshi = a * (node.y - base.y) - b * (node.x - base.x);
		if(bunbo == 0){
			System.out.println("Error in Line2D.distance");
			return 0.0;
		}
		else {
			return Math.abs(bunshi / bunbo);
		}
	}

}
