/*
 * A 3D line as base point and direction, normalised by the public constructor.
 */
package teddy;

public class Line {
    public Vector3D base;
    public Vector3D direction;

    Line(){
        base = new Vector3D();
        direction = new Vector3D();
    }
    public Line(Vector3D _base, Vector3D _direction){
        base = _base;
        direction = _direction;
        direction.normalize();
    }

    /**
     * t = (v - base)·direction is the signed distance along the unit direction.
     */
    public Vector3D get_foot(Vertex v){
        double t = v.add(base.reverse()).dot_product(direction);
        return Vector3D.add(base, direction.multiple(t));
    }

    public double distance(Vertex v){
        return Vector3D.cross_product(direction, new Vector3D(base, v)).length();
    }
}
