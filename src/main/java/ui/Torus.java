/*
 * Places a small ring marker in the scene graph at a given centre, turned to face a given normal.
 * All instances share one static torus mesh, built on the first construction. Each instance has
 * its own Transformable vehicle carrying a Visual with a grey appearance. addToScenegraph attaches
 * the vehicle and then positions it, update_geometry moves or re-aims it, and hide and show detach
 * and reattach only the visual.
 */
package ui;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.IndexedTriangleArray;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

import teddy.Vector3D;

public class Torus {

    Vector3 center;
    Vector3 normal; 
    double radius = 0.05;
    Color color = new Color(0.5,0.5,0.5,1.0);
    Transformable vehicle;
    Visual visual;
    Appearance appearance;

    static final double RADIUS = 1.0;

    /**
     * Shared mesh, built once by set_ita and used by the visual of every Torus.
     */
    public static IndexedTriangleArray ita;

    Torus(Vector3 center, Vector3 normal, double radius) {
	this.center = center;
	this.normal = normal;
    this.radius = radius;

	vehicle = new Transformable();
	visual = new Visual();
	visual.setParent(vehicle);

	set_ita();
	visual.setGeometry(ita);
	
	appearance = new Appearance();
	appearance.setDiffuseColor(color);
	appearance.setFillingStyle(1);
	appearance.setShadingStyle(2);
	visual.setFrontFacingAppearance(appearance);
    }

    void addToScenegraph(Transformable parent) {
	vehicle.setParent(parent);
	update_geometry();
    }

    void update_geometry(Vector3 center, Vector3 normal) {
	this.center = center;
	this.normal = normal;
	update_geometry();
    }

    void update_geometry() {
	// Position and orientation are given in the parent's frame, so the vehicle needs a parent
	// first, which addToScenegraph provides.
	vehicle.setPosition(center, vehicle.getParent());
	// vec is the same object as normal, so normalizing it also normalizes the stored normal.
	Vector3 vec = normal;
	vec.normalize();
	Vector3 up = getUp(vec);
	vehicle.setOrientation(vec, up, vehicle.getParent());
    }

    void hide() {
	visual.setParent(null);
    }
    void show() {
	visual.setParent(vehicle);
    }
    public void delete() {
	vehicle.setParent(null);
    }
    public void removeFromScenegraph() {
	if(vehicle!=null) vehicle.setParent(null);
    }
    public Transformable getVehicle() {
	return vehicle;
    }
    // builds the shared torus mesh once
    static void set_ita() {
	if(ita != null) return;

	// With N=16 there are 256 vertices. Index i*N+j sits at angle i around the Z axis on a circle
	// of radius R=0.2, and at angle j around a tube of radius r=0.02.
	int N = 16;
	double[] cos = new double[N];
	double[] sin = new double[N];
	for(int i=0; i<N; i++) {
	    cos[i] = Math.cos(2*Math.PI*i/N);
	    sin[i] = Math.sin(2*Math.PI*i/N);
	}
	
	Vector3D x_vec = new Vector3D(1,0,0);
	Vector3D y_vec = new Vector3D(0,1,0);
	Vector3D z_vec = new Vector3D(0,0,1);
	double R = 0.2;
	double r = 0.02;
	Vertex3d[] vertices = new Vertex3d[N*N];
	for(int i=0; i<N; i++) {
	    Vector3D center = Vector3D.add(Vector3D.multiply(x_vec, cos[i]*R),
					   Vector3D.multiply(y_vec, sin[i]*R));
	    Vector3D r_vec = new Vector3D(cos[i], sin[i], 0);
	    for(int j=0; j<N; j++) {
		Vector3D v = Vector3D.add(center, Vector3D.add(Vector3D.multiply(r_vec, cos[j]*r),
							       Vector3D.multiply(z_vec, sin[j]*r)));
		// The normal points outward from the tube's centre circle, the same direction as the
		// offset that placed v.
		Vector3D normal = Vector3D.add(Vector3D.multiply(r_vec, cos[j]),
					       Vector3D.multiply(z_vec, sin[j]));
		vertices[i*N+j] = get_vertex(v, normal);
	    }
	}
	
	int indices[] = new int[N*N*3*2];
	// Each (i,j) cell yields two triangles, six indices, so 256 cells give 1536. The %N wrap joins
	// the last step back to the first in both directions: for i=15, i1 is 0.
	for(int i=0; i<N; i++) {
	    int i0 = i;
	    int i1 = (i+1)%N;
	    for(int j=0; j<N; j++) {
		int j0 = j;
		int j1 = (j+1)%N;

		indices[(i*N+j)*6+0] = i0*N+j0;
		indices[(i*N+j)*6+1] = i1*N+j0;
		indices[(i*N+j)*6+2] = i0*N+j1;
		indices[(i*N+j)*6+3] = i1*N+j0;
		indices[(i*N+j)*6+4] = i1*N+j1;
		indices[(i*N+j)*6+5] = i0*N+j1;
	    }
	}

	ita = new IndexedTriangleArray();
	ita.setVertices(vertices);
	ita.setIndices(indices);
    }

    /**
     * Both overloads build a vertex with a position, a normal and a zero texture coordinate; the
     * Vector3D overload converts to Vector3 first.
     */
    static Vertex3d get_vertex(Vector3 pos, Vector3 normal) {
	Vertex3d v = new Vertex3d(7);
	v.position.set(pos);
	v.normal.set(normal);
	v.textureCoordinate0.set(0.0f,0.0f);

	return v;
    }

    static Vertex3d get_vertex(Vector3D pos, Vector3D normal) {
	Vertex3d v = new Vertex3d(7);
	v.position.set(new Vector3(pos.x, pos.y, pos.z));
	v.normal.set(new Vector3(normal.x, normal.y, normal.z));
	v.textureCoordinate0.set(0.0f,0.0f);

	return v;
    }

    /**
     * Returns Y unless the direction is nearly parallel to Y (absolute dot product at least
     * 0.99999), in which case it returns X, so the up vector never lines up with the direction
     * passed to setOrientation.
     */
    public static Vector3 getUp(Vector3 vec) {
	vec = Vector3.normalizeV(vec);
	if(Math.abs(Vector3.dotProduct(vec,Vector3.Y_AXIS))<0.99999) return Vector3.Y_AXIS;
	else return Vector3.X_AXIS;
    }
}
