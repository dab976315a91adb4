/*
 * A second 600-by-600 window that renders the main frame's scene through its own perspective
 * camera and lets the mouse orbit or zoom that camera. The camera and renderer are created in
 * windowOpened rather than in the constructor, so they exist only after the window opens, and
 * Main.frame must hold its scene by then. Mouse handling runs in order: mousePressed sets the
 * static operation_status, mouseDragged dispatches on it, and mouseReleased resets it.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;

import scenegraph.Camera;
import scenegraph.PerspectiveCamera;
import scenegraph.Renderer;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Visual;

public class SecondFrame extends GLFrame implements MouseListener, MouseMotionListener {
    Visual pickedVisual;
    Transformable pickedVehicle;
    static Model pickedModel;
    /**
     * Static, so this state is shared by every SecondFrame instance.
     */
    static int operation_status;

    public SecondFrame(Main target) {
	this.target = target; 
	setTitle(getClass().getName());
	addWindowListener(this);
	addComponentListener(this);
	setLayout(new BorderLayout());
	setSize(new Dimension(600,600));
	setLocation(600,0);
	setVisible(true);
    }
    
    Camera create_second_camera()
    {
	scene = Main.frame.scene;
	cameraVehicle = new Transformable();
	cameraVehicle.setParent(scene);
	PerspectiveCamera camera = new PerspectiveCamera();
	camera.setNearClippingPlaneDistance(0.1);
	camera.setFarClippingPlaneDistance(40);
	// PI / 8 gives a 22.5-degree vertical field of view.
	camera.setVerticalViewingAngle(Math.PI / 8);  
	camera.setParent(cameraVehicle);
	reset_camera_position();
	return camera;
    }

    public void windowOpened (WindowEvent e) {
	camera = create_second_camera();
	initRenderer(camera);
    }

    public void initRenderer(Camera camera) {
	renderer = new Renderer();
	renderTarget = renderer.createRenderTarget();
	awtComponent = renderTarget.getAWTComponent();
	// The render component fills the BorderLayout centre and receives this frame's mouse events;
	// invalidate and doLayout lay it out before the camera is attached.
	add("Center", awtComponent);
	awtComponent.addMouseListener(this);
	awtComponent.addMouseMotionListener(this);
	invalidate();
	doLayout();
	renderTarget.addCamera(camera);
	renderTarget.addRendererListener(this);
    }

    public void mouseClicked(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }
    public void mouseMoved(MouseEvent e) { }

    final int NONE = 0;
    final int TOOL_OPERATION = 1;
    final int ROTATING = 2;
    final int SLIDING = 3;
    final int DRAG_CENTER = 4;
    final int ZOOMING = 5;

    static boolean processing_mouse_event = false;

    boolean shift = false;
    int start_x, start_y; // starting point of a stroke
    int prev_x, prev_y; // the previous processed point

    public void mousePressed(MouseEvent e) {
	Point p = e.getPoint();
	operation_status = NONE;
	// Either the right button or Shift starts a camera gesture; a plain left press leaves the
	// status at NONE, so drags do nothing.
	shift = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0 || (e.getModifiers() & InputEvent.SHIFT_MASK) != 0;

	if (shift) {
	    pickedVisual = pickVisual(e.getX(), e.getY());
	    // A press within 20 pixels of the right edge zooms; a press anywhere else rotates.
	    if (p.x > awtComponent.getSize().width - 20) {
		operation_status = ZOOMING;
		start_x = e.getX();
		start_y = e.getY();
	    } else {
		operation_status = ROTATING;
		pickedVehicle = null;
	    }
	}
	prev_x = e.getX(); prev_y = e.getY();
    }
	    
    private int prevNumPatches = 0;
    public void mouseDragged(MouseEvent e) {
	Point p = e.getPoint();
	switch (operation_status) {  
	case ROTATING: rotate(p); break;
	case SLIDING: slide(e.getX(), e.getY()); break;
	case ZOOMING: zooming(e.getX(), e.getY()); break;
	}
	repaint();
    }

    public void mouseReleased(MouseEvent e) {
	switch(operation_status) {
	default: {
	    operation_status = NONE;
	    repaint();
	    break;
	}
	}
    }

    public void rotate(Point p) {
	// A temporary vehicle with the camera's orientation but placed at the scene origin, so the
	// pitch turns the camera about its own horizontal axis through the origin; it is detached
	// again afterwards.
	Transformable tempVehicle = new Transformable();
	tempVehicle.setParent(scene);
	tempVehicle.setAbsoluteTransformation(cameraVehicle.getAbsoluteTransformation());
	tempVehicle.setPosition(new Vector3(0, 0, 0), scene);
	cameraVehicle.rotate(Vector3.X_AXIS, (p.y - prev_y) / 100.0, tempVehicle);
	// 100 pixels of drag give one radian: vertical motion pitches, and horizontal motion turns
	// about the scene's Z axis.
	cameraVehicle.rotate(Vector3.Z_AXIS, (p.x - prev_x) / 100.0, scene);
	tempVehicle.setParent(null);
	repaint();
	prev_x = p.x; prev_y = p.y;
    }

    public void slide(int x, int y) {
	// Both points are projected onto the z = 0 plane, and the picked vehicle moves by their
	// difference.
	Plane plane = new Plane(new Vector3(0, 0, 0), new Vector3(0, 0, 1));
	Vector3 pos = plane.project(new Point(x, y));
	Vector3 prev_pos = plane.project(new Point(prev_x, prev_y));
	Vector3 vec = Vector3.subtract(pos, prev_pos);
	pickedVehicle.translate(vec, cameraVehicle);
	prev_x = x; prev_y = y;
    }

    public void zooming(int x, int y) {
	// Moves the camera along its own z axis by a tenth of the vertical drag, so 20 pixels give 2
	// units.
	cameraVehicle.translate(new Vector3(0, 0, (y - prev_y) / 10.0), cameraVehicle);
	prev_x = x; prev_y = y;
    }

}
