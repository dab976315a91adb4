/*
 * A plane, given by a base point and a normal and optionally expressed in a reference frame, onto
 * which screen points are projected. project intersects the plane with the ray from the camera
 * through the point. For an orthographic camera it switches to a parallel projection along the
 * camera direction. project_coords turns the hit into 2D coordinates along in-plane axes.
 */
package ui;

import java.awt.Point;

import scenegraph.OrthographicCamera;
import scenegraph.ReferenceFrame;
import scenegraph.Vector3;

public class Plane {
    Vector3 base;
    Vector3 normal;
    ReferenceFrame reference;
    Vector3 x_axis; // used by project_coords()
    Vector3 y_axis; // used by project_coords()

    Plane(Vector3 base, Vector3 normal) {
	this.base = base;
	this.normal = normal;
	this.reference = null;
    }
    Plane(Vector3 base, Vector3 normal, ReferenceFrame reference) {
	this.base = base;
	this.normal = normal;
	this.reference = reference;
    }
    public Vector3 project(Point p) {
	if (Main.frame.camera instanceof OrthographicCamera) return project_parallel(p);
	Vector3 cameraPt = Main.frame.cameraVehicle.getPosition(reference);
	Vector3 screenPt = Main.frame.screen_coords_to_local_coords(p, reference);
	Vector3 cameraToBase = Vector3.subtract(base, cameraPt);
	Vector3 cameraToScreen = Vector3.subtract(screenPt, cameraPt);
	// Ray-plane intersection: with the camera at (0,0,10), a screen point at (0,0,9) and a plane
	// through the origin with normal (0,0,1), t = -10 / -1 = 10 and the hit is (0,0,0). A ray
	// parallel to the plane makes the denominator zero.
	double t = Vector3.dotProduct(cameraToBase, normal) /
	    Vector3.dotProduct(cameraToScreen, normal);
	return Vector3.add(cameraPt, Vector3.multiply(cameraToScreen, t));
    }
    
    public Vector3 project_parallel(Point p) {
	Vector3 cameraDirection = Main.frame.getCameraDirection(reference);
	Vector3 screenPt = Main.frame.screen_coords_to_local_coords(p, reference);
	Vector3 screenToBase = Vector3.subtract(base, screenPt);
	double t = Vector3.dotProduct(screenToBase, normal) / Vector3.dotProduct(cameraDirection, normal);
	return Vector3.add(screenPt, Vector3.multiply(cameraDirection, t));
    }

    /**
     * Only this constructor sets x_axis and y_axis, so project_coords needs a plane built here;
     * x_axis is up_vec crossed with normal.
     */
    Plane(Vector3 base, Vector3 normal, Vector3 up_vec, ReferenceFrame reference) {
	this.base = base;
	this.normal = normal;
	this.reference = reference;
	this.x_axis = Vector3.crossProduct(up_vec, normal);
	this.y_axis = up_vec;
    }
    /* projects p onto the plane and returns its coordinates along x_axis and y_axis */
    public Vector3 project_coords(Point p) {
	Vector3 pos = project(p);
	pos = Vector3.subtract(pos, base);
	double x = Vector3.dotProduct(x_axis, pos);
	double y = Vector3.dotProduct(y_axis, pos);
	return new Vector3(x, y, 0);
    }	
}
