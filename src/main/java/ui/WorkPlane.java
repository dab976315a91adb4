/*
 * Turns the inherited ground grid into a movable construction plane: its tiles get filling style
 * 0, screen points are projected onto it, and projected points can be snapped to a grid. The plane
 * cycles among three axis-aligned orientations, and each choice also sets x_vec and y_vec as the
 * plane's local axes.
 */
package ui;

import javax.vecmath.Vector3d;

import scenegraph.Appearance;
import scenegraph.Container;
import scenegraph.Transformable;
import scenegraph.Visual;

import teddy.Line;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class WorkPlane extends Ground{
    WorkPlane(Container container){
	super(container);
	for (Visual visual : tileVisuals){
	    Appearance ap = visual.frontFacingAppearance;
	    ap.setFillingStyle(0);
	    visual.setFrontFacingAppearance(ap);
	}
    }

    /**
     * Casts a line from the screen point, converted into the parent's coordinates, along the
     * camera direction, and returns where it crosses the plane through the ground's position whose
     * normal is its first orientation vector.
     */
    @Override
    Vector3D project_onto_ground(Vector2D p){
	Transformable worldVehicle = (Transformable)groundVehicle.getParent();
	teddy.Vertex ground_position
	    = Model.jaliceVector3_to_teddyVertex(groundVehicle.getPosition(worldVehicle));
	javax.vecmath.Vector3d vec = groundVehicle.getOrientation(worldVehicle)[0];
	teddy.Plane plane = new teddy.Plane(ground_position, new Vector3D(vec.x, vec.y ,vec.z));
	Vector3D camera_lay = Model.jaliceVector3_to_teddyVector3(Main.frame.getCameraDirection(worldVehicle));
	Vertex v = Model.jaliceVector3_to_teddyVertex(Main.frame.screen_coords_to_local_coords(p.x, p.y, worldVehicle));
	Line line = new Line(v, camera_lay);
	return plane.cross_point(line);
    }

    /**
     * Rounds each coordinate to the nearest multiple of 2*size; with size 0.5, x = 1.3 gives
     * floor(0.5 + 1.3) = 1, so 1.0.
     */
    Vector3D snap(Vector3D v){
	return new Vector3D(Math.floor(0.5+v.x/size/2.0)*size*2.0,
			    Math.floor(0.5+v.y/size/2.0)*size*2.0,
			    Math.floor(0.5+v.z/size/2.0)*size*2.0);
    }


    int orientation_index = 0;
    /**
     * Cycles 0, 1, 2, then back to 0.
     */
    void switch_orientation(){
	orientation_index++;
	if(orientation_index==3) orientation_index = 0;
	set_orientation(orientation_index);
    }

    /**
     * In each case x_vec and y_vec are perpendicular to the first vector passed to setOrientation,
     * so they span the plane that vector is normal to.
     */
    void set_orientation(int index){
	orientation_index = index;
	switch(orientation_index){
	case 0:
	    groundVehicle.setParent(Main.worldVehicle);
	    groundVehicle.setOrientation(new javax.vecmath.Vector3d(0,0,1), new javax.vecmath.Vector3d(0,1,0), null);
	    x_vec = new Vector3D(1.0,0.0,0.0);
	    y_vec = new Vector3D(0.0,1.0,0.0);
	    break;
	case 1:
	    groundVehicle.setParent(Main.worldVehicle);
	    groundVehicle.setOrientation(new javax.vecmath.Vector3d(1,0,0), new javax.vecmath.Vector3d(0,1,0), null);
	    x_vec = new Vector3D(0.0,1.0,0.0);
	    y_vec = new Vector3D(0.0,0.0,1.0);
	    break;
	case 2:
	    groundVehicle.setParent(Main.worldVehicle);
	    groundVehicle.setOrientation(new javax.vecmath.Vector3d(0,1,0), new javax.vecmath.Vector3d(0,0,1), null);	
	    x_vec = new Vector3D(0.0,0.0,1.0);
	    y_vec = new Vector3D(1.0,0.0,0.0);	    break;
	}
    }
    //////////////////////////////////////////////////////local coordinate
    Vector3D x_vec = new Vector3D(1,0,0);
    Vector3D y_vec = new Vector3D(0,1,0);



}
