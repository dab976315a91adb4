/*
 * Implements a sketch-and-arrange tool that turns toolbar labels and mouse events into edits of an
 * Asset made of wires, nodes and callafens organised in Groups. Only the DRAW tool reacts to the
 * mouse: mousePressed picks the visuals under the cursor and stores one of four operations in
 * operation_status, then mouseDragged and mouseReleased dispatch on that status, and release
 * resets it to NONE. Press-time methods record start_position, initial_position and per-group
 * snapshots, which the drag methods read so every move is computed from the press pose.
 * selected_groups is the shared selection that dragging, rotating, up/down, group and ungroup act
 * on. The wii_ methods pick, re-pose and delete callafens from a 3D point, and save/load pass the
 * asset through a file dialog.
 */
package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javax.vecmath.Vector3d;

import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Visual;

import teddy.Line;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class DraftTool extends Tool{

	/**
	 * The model being edited; replace_asset and load change it, and every pick, drag and undo step
	 * here reads it.
	 */
	Asset asset;
	/**
	 * Set by the constructor, so it holds the most recently constructed instance.
	 */
	static DraftTool draftTool;
    /**
     * The asset is attached to the world vehicle and updated before the work plane is built on the
     * same world vehicle.
     */
    DraftTool(Main jaliceTeddy) {
    	super(jaliceTeddy);
        cursor = Cursors.brushCursor;
        asset = new Asset();
        asset.addToScenegraph(Main.worldVehicle);
        asset.update();
        workplane = new WorkPlane(Main.worldVehicle);
        
        draftTool=this;
    }
    	
    int R=20;
	/**
	 * Gates the only drawing paint() does; when false the tool paints nothing of its own.
	 */
	static boolean PAINT_LABEL=false;
	/**
	 * Starts at DRAW (1). Only DRAW makes mousePressed start an operation; the other values only
	 * change what get_label returns.
	 */
	int current_tool=1;
	final int SELECT=0;
	final int DRAW=1;
	final int MOVE=2;
	final int CIRCLE=3;
	final int RECT=4;
	final int RUB=5;
    /**
     * The labels added here must match the strings tested in buttonPressed. The empty Label sits
     * between the toggle buttons and the three plain buttons.
     */
    public static void initializeButtons(ToolBar buttons) {
    	buttons.addToggleButton("select");
    	buttons.addToggleButton("line");
    	buttons.addToggleButton("line2");
    	buttons.addToggleButton("rect");
    	buttons.addToggleButton("circle");
    	buttons.addToggleButton("move");
    	buttons.addToggleButton("rub");
    	buttons.add(new Label());
    	buttons.addButton("plane");
    	buttons.addButton("up");
    	buttons.addButton("down");
    	
	}
    /**
     * Each label is tested on its own, not as an else-chain. "line" and "line2" both select DRAW
     * and differ only in the onsurface flag.
     */
    void buttonPressed(String label) {
    	if (label.equals("select")) current_tool=SELECT;
    	if (label.equals("line")) {
    		current_tool=DRAW;
        	onsurface=false;
    	}
    	if (label.equals("line2")) {
    		current_tool=DRAW;
        	onsurface=true;
    	}
    	if (label.equals("rect")) {
    		current_tool=RECT;
    	}
    	if (label.equals("circle")) {
    		current_tool=CIRCLE;
    	}     	
    	if (label.equals("move")) current_tool=MOVE;
    	if (label.equals("rub")) current_tool=RUB;
    	if (label.equals("plane")) switch_plane();
    	
    	if (label.equals("up")) {
    		// Moves the work plane's ground vehicle by twice Ground.size against its first
    		// orientation axis, in world coordinates; with orientation[0] = (0,0,1) and
    		// Ground.size = 1, pos.z drops by 2.
    		Vector3 pos = workplane.groundVehicle.getPosition(Main.worldVehicle);
    		Vector3d[] orientation = workplane.groundVehicle.getOrientation(Main.worldVehicle);
    		
    		pos.x-=orientation[0].x*Ground.size*2;
    		pos.y-=orientation[0].y*Ground.size*2;
    		pos.z-=orientation[0].z*Ground.size*2;
    		workplane.groundVehicle.setPosition(pos,Main.worldVehicle);
    		jaliceFrame.repaint();
    	}
    	if (label.equals("down")) {
    		// Mirror of "up": the same step is added along the first orientation axis.
    		Vector3 pos = workplane.groundVehicle.getPosition(Main.worldVehicle);
    		Vector3d[] orientation = workplane.groundVehicle.getOrientation(Main.worldVehicle);
    		
    		pos.x+=orientation[0].x*Ground.size*2;
    		pos.y+=orientation[0].y*Ground.size*2;
    		pos.z+=orientation[0].z*Ground.size*2;
    		workplane.groundVehicle.setPosition(pos,Main.worldVehicle);
    		jaliceFrame.repaint();
    	}
    	// Runs for every label, so "up" and "down" repaint twice.
    	jaliceFrame.repaint();
   	
    }	
    
	@Override
	public void paint(Graphics g) {
		if (PAINT_LABEL) {
			g.setColor(Color.red);
			g.setFont(new Font("Serif",Font.PLAIN,50));
			g.drawString(get_label(),20,50);
		}
	}
	/**
	 * Maps current_tool to the overlay text; a value matching no constant gives "".
	 */
	public String get_label() {
    	if (current_tool==SELECT) return "Select";
    	if (current_tool==DRAW) return "Line";
    	if (current_tool==MOVE) return "Move";
    	if (current_tool==RECT) return "Rect";
    	if (current_tool==CIRCLE) return "Circle";
    	if (current_tool==RUB) return "Rub";
		return "";
	}
	
    public int TRASH_SIZE=50;
	
	/**
	 * Static, so it is shared by all instances; it is written on press and release and read on
	 * drag.
	 */
	static int operation_status;
	/**
	 * Square of side TRASH_SIZE, inset 1.2 × TRASH_SIZE from the bottom-right corner; in an
	 * 800×600 component with size 50 it is (740, 540, 50, 50).
	 */
	public Rectangle trashbox() {
		Dimension size = jaliceFrame.awtComponent.getSize();
		return new Rectangle( (int)(size.width-TRASH_SIZE*1.2),(int)(size.height-TRASH_SIZE*1.2),TRASH_SIZE,TRASH_SIZE);
	}
	public void paint_trashbox(Graphics g) {
		g.setColor(Color.red);
		( (Graphics2D)g).draw(trashbox());
	}
	/**
	 * Values of operation_status; each one selects the drag and release handlers used between a
	 * press and its release.
	 */
	final int NONE = 0;
	final int DRAWING = 1;
	final int DRAGGING_CALLAFEN = 2;
	final int ROTATING_CALLAFEN = 3;
	final int DRAGGING_COLUMN_KNOB = 4;
	boolean ctrl;
	boolean previously_selected;
	Vector3D start_position;
	Vector3D start_v;
	
	@Override
    public void mousePressed(MouseEvent mouseEvent) {
    	Point p = mouseEvent.getPoint();
    	// Recorded from the press's modifier mask.
    	ctrl = (mouseEvent.getModifiers() & MouseEvent.CTRL_MASK)!=0;
       
        // Reset first so that for any tool but DRAW, later drags and the release fall to the
        // default case and do nothing.
        operation_status = NONE;
        switch (current_tool) {
        case DRAW:
        	// This one pick list is passed to each test below, so they all judge the same press.
        	ArrayList<Visual> visuals = jaliceFrame.pickVisuals(p.x, p.y);
        	
        	// The tests run in order: callafen body or shadow, then ring, then column knob, and
        	// drawing comes last. The first hit decides the operation.
        	if (start_dragging_callafen(visuals,p)) {
        		operation_status = DRAGGING_CALLAFEN;
        	} else if (start_rotating_callafen(visuals,p)) {
        		operation_status = ROTATING_CALLAFEN;
        	} else if (start_dragging_column_knob(visuals,p)) {
        		operation_status = DRAGGING_COLUMN_KNOB;
        	} else {
        		start_drawing(visuals,p);
        	operation_status = DRAWING;
        	}
        	break;
        default:
        	break;
        }
        jaliceFrame.repaint();
    }

	// returns the node under the point, splitting a wire or creating a node on the ground if needed
	Node get_node(Point p) {
		// Elements are tried in order: a wire under the point, then a node, and otherwise a point
		// on the ground.
		Visual visual = jaliceFrame.pickVisual(p.x,p.y);
		Object object = get_asset_element(visual);
		if (object instanceof EdgeVisual) {
			EdgeVisual dragged_wire = (EdgeVisual)object;
			// The wire's polyline vertex nearest on screen decides the case: an end vertex returns
			// that end's existing node, and any inner vertex splits the wire there into a new
			// node.
			Vertex _start_v = find_nearest_point(dragged_wire,p);
			if (_start_v==dragged_wire.start.vertex) return dragged_wire.start;
			if (_start_v==dragged_wire.end.vertex) return dragged_wire.end;
			return asset.split_wire(dragged_wire,_start_v);
		}
		if (object instanceof Node) return (Node)object;
		// With neither a node nor a wire hit, the press is projected onto the ground and
		// asset.get_node receives that vertex, which is also kept in start_v.
		Vector3D v = Main.ground.project_onto_ground(new Vector2D(p));
		start_v = new Vertex(v);
		return asset.get_node(start_v);
	}
	/**
	 * Compares squared screen distances, so no square root is needed. The strict < keeps the first
	 * of equal candidates, and a wire with no points gives null.
	 */
	Vertex find_nearest_point(EdgeVisual wire,Point p) {
		double min = Double.MAX_VALUE;
		Vertex closest = null;
		for (Vertex v:wire.points) {
			Vector3 q = jaliceFrame.local_coords_to_screen_coords(Model.teddyVertex_to_jaliceVector3(v),wire.vehicle);
			double d = (q.x-p.x)*(q.x-p.x)+(q.y-p.y)*(q.y-p.y);
			if (d<min) {
				min = d;
				closest = v;
			}
		}
		return closest;
	}

@Override
public void mouseDragged(MouseEvent mouseEvent)
{
	Point p = mouseEvent.getPoint();
 	// DRAWING has no case here: a stroke uses only its press and release points.
 	switch (operation_status) {
    case DRAGGING_CALLAFEN:
    	dragging_callafen(p);
        break;
    case ROTATING_CALLAFEN:
    	rotating_callafen(p);
        break;
    case DRAGGING_COLUMN_KNOB:
    	dragging_column_knob(p);
        break;
    default:
    	break;
	}
}
@Override
public void mouseReleased(MouseEvent mouseEvent) {
	Point p = mouseEvent.getPoint();
	switch (operation_status) {
	case DRAWING:
		finish_drawing(p);
		break;
	case DRAGGING_CALLAFEN:
		finish_dragging_callafen();
		break;
	case ROTATING_CALLAFEN:
		finish_rotating_callafen();
		break;
	case DRAGGING_COLUMN_KNOB:
		finish_dragging_column_knob();
		break;
	default:
		break;
	}
	// Cleared after every release, so a later drag without a new press does nothing.
	operation_status = NONE;
	jaliceFrame.repaint();
}
@Override
public void mouseMoved(MouseEvent mouseEvent) {}
@Override
public void view_changed() {}

public Color STROKE_COLOR = new Color(245,35,35);
WorkPlane workplane;
Node dragged_node;

void style() {
	asset.switch_style();
	jaliceFrame.repaint();
}
void patch() {
	// A patch is created only when the selected wires close into a loop.
	ArrayList<EdgeVisual> loop = get_loop();
	if (loop==null) return;
	asset.create_patch(loop);
	// The membrane is rebuilt from the polyhedron after the patch is added, so it reflects the new
	// face.
	asset.membrene.update(asset.polyhedron);
	jaliceFrame.repaint();
}
// follows the selected wires from a start wire until the loop closes; null if they do not form a loop
ArrayList<EdgeVisual> get_loop() {
	EdgeVisual start_wire = null;
	for (EdgeVisual wire:asset.wires) {
		if (wire.selected) {
			start_wire = wire;
			break;
		}
	}
	// With nothing selected, every wire is selected and the walk starts at the first one; those
	// selections stay set even when no loop is found.
	if (start_wire==null) {
		if (asset.wires.isEmpty()) return null;
		for (EdgeVisual wire:asset.wires) wire.selected = true;
		start_wire = asset.wires.get(0);
	}
	Node node = start_wire.start;
	EdgeVisual wire = start_wire;
	ArrayList<EdgeVisual> loop = new ArrayList<EdgeVisual>();
	// Trace: A(n1–n2), B(n2–n3), C(n3–n1) all selected, starting at A from n1: n2 leads to B, n3
	// to C, n1 back to A, and [A, B, C] is returned.
	while (true) {
		loop.add(wire);
		node = wire.get_opposite_ball(node);
		EdgeVisual next_wire = null;
		// At a branching node the first other selected wire in node.wires is taken, so the result
		// depends on that order.
		for (EdgeVisual _wire:node.wires) {
			if (_wire.selected && _wire!=wire) {
				next_wire = _wire;
				break;
			}
		}
		if (next_wire==null) return null;
		if (next_wire==start_wire) return loop;
		// Stops a walk that enters a cycle not containing start_wire, which would otherwise never
		// end.
		if (loop.contains(next_wire)) return null;
		wire = next_wire;
	}
}
void switch_plane() {
	// The ground vehicle is re-centred on the world origin, or on dragged_node's world position
	// when one is set.
	workplane.switch_orientation();
	if (dragged_node==null) {
		workplane.groundVehicle.setPosition(Main.worldVehicle.getPosition(Main.worldVehicle),Main.worldVehicle);
	} else {
		workplane.groundVehicle.setPosition(dragged_node.vehicle.getPosition(Main.worldVehicle),Main.worldVehicle);
	}
	jaliceFrame.repaint();
}
public void delete() {
	int count = 0;
	// Iterates over copies, so asset.remove can change asset.wires and asset.nodes during the
	// loop. Wires are removed before nodes.
	ArrayList<EdgeVisual> _wires = new ArrayList<EdgeVisual>();
	_wires.addAll(asset.wires);
	for (EdgeVisual wire:_wires) {
		if (wire.selected) {
			asset.remove(wire);
			count++;
		}
	}
	ArrayList<Node> _nodes = new ArrayList<Node>();
	_nodes.addAll(asset.nodes);
	for (Node node:_nodes) {
		if (node.selected) {
			asset.remove(node);
			count++;
		}
	}
	jaliceFrame.repaint();
}
void replace_asset(Asset new_asset) {
	// The old asset leaves the scenegraph before the new one is attached and updated, so the two
	// are never shown together.
	asset.removeFromScenegraph();
	asset = new_asset;
	asset.addToScenegraph(Main.worldVehicle);
	asset.update();
	jaliceFrame.repaint();
}
Object get_asset_element(Visual visual) {
	// Nodes are checked before wires; a visual that belongs to neither gives null.
	for (Node node:asset.nodes) {
		if (node.visual==visual) return node;
	}
	for (EdgeVisual wire:asset.wires) {
		if (wire.visual==visual) return wire;
	}
	return null;
}

boolean onsurface=false;
Point start_p;
Callafen picked_callafen;

/**
 * The start point lies on the plane of the callafen polygon under the cursor, or on the ground if
 * none is hit. finish_drawing reads picked_callafen again to project the end point the same way.
 */
void start_drawing(ArrayList<Visual>visuals,Point p) {
	start_p = p;
	picked_callafen =  pick_callafen_polygon(p);
	if (picked_callafen!=null) start_position = picked_callafen.project_onto_callafen(new Vector2D(p));
	else start_position = Main.ground.project_onto_ground(new Vector2D(p));
	
	hide_all_toruses();
}
/**
 * Both faces of a polygon count as a hit, callafens without a polygon are skipped, and the first
 * match in get_all_facetons order wins.
 */
Callafen pick_callafen_polygon(Point p) {
	ArrayList<Visual> visuals = jaliceFrame.pickVisuals(p.x,p.y);
	for (Callafen callafen:asset.root_group.get_all_facetons()) {
		if (callafen.polygon==null) continue;
		if (visuals.contains(callafen.polygon.visual) || visuals.contains(callafen.polygon.visual_back)) {
			return callafen;
		}
	}
	return null;
}
void finish_drawing(Point p) {
	// click action
	if (Vector2D.distance(start_p,p)<10) {
		hide_all_toruses();
		if (picked_callafen!=null) {
			// Only top-level groups of current_root are searched. Clicking a callafen adds its
			// group without clearing other selections, while clicking empty space clears them all.
			for (Group g:asset.current_root.groups) {
				if (g.get_all_facetons().contains(picked_callafen)) {
					select_group(g);
					break;
				}
			}
		} else {
			deselect_all_groups();
		}
		asset.update_meshvisuals_style();
		asset.update_facetonvisuals();
		return;
	}
	Vector3 end_position;
	Vector3 normal;
    if (picked_callafen!=null) {
    	// The end point goes on the picked callafen's plane, so a stroke starting on a callafen
    	// stays on it.
    	end_position = GLFrame.convert(picked_callafen.project_onto_callafen(new Vector2D(p)));
      normal=GLFrame.convert(picked_callafen.normal);
      Vector3D camera = GLFrame.convert(Main.frame.cameraVehicle.getPosition(Main.worldVehicle));
      Vector3D position_to_camera = new Vector3D(start_position,camera);
      // The normal is flipped when the callafen faces away from the camera, so the new callafen
      // points toward the viewer.
      if (Vector3D.dot_product(picked_callafen.normal , position_to_camera)<0) {
      	normal.multiply(-1);
      }
    } else {
	    end_position = GLFrame.convert(Main.ground.project_onto_ground(new Vector2D(p)));
	    // Stroke on empty ground: the new callafen takes the ground plane's normal.
	    normal = Main.ground.groundPlane.normal;
    }
     
    // The undo state is pushed before the callafen is added, so undo returns to the model as it was
    // before this stroke.
    Main.main.pushUndo();
    
    // Converted between the GL and teddy vector types so add_new_callafen gets all three in one
    // representation.
    asset.add_new_callafen(start_position,GLFrame.convert(end_position),GLFrame.convert(normal));
}
/**
 * Finds the callafen visual whose position is nearest center by Vector3D.distance1, below 0.15.
 * With distances 0.1 and 0.05 the 0.05 one wins; with none below 0.15 it returns null and the
 * selection is unchanged.
 */
public CallafenVisual wii_pick_callafen_polygon(Vector3D center,Vector3D norm) {
	CallafenVisual pick_callafen=null;
	
	double min=0.15;
	for (CallafenVisual callafen:asset.facetonvisuals) {
		double distance = Vector3D.distance1(center,callafen.position);
		if (distance<min) {
			min = distance;
			pick_callafen = callafen;
		}
	}
	if (pick_callafen!=null) {
		// Picking selects the whole group, which wii_change_callafen then moves and deselects.
		select_group(pick_callafen.group);
		asset.update_meshvisuals_style();
		asset.update_facetonvisuals();
	}
	return pick_callafen;
}
/**
 * Moves the picked group rigidly so that its kernel takes the given pose: every piece keeps its
 * pose in the kernel's frame (x = up × normal, y = up, z = normal), as the handle's children do.
 */
public void wii_change_callafen(CallafenVisual picked,Vector3D center,Vector3D norm,Vector3D up) {
	// Undo is pushed before any position changes, so one undo restores the whole group.
	Main.main.pushUndo();
	Callafen kernel = picked.group.kernel;
	Vector3D kernel_position = kernel.position;
	// Old frame from the kernel (x = up × normal), new frame from the requested normal and up;
	// Main.map carries vectors from the first frame to the second.
	Vector3 z0 = GLFrame.convert(kernel.normal), y0 = GLFrame.convert(kernel.up), x0 = Vector3.crossProduct(y0,z0);
	Vector3 z1 = GLFrame.convert(norm), y1 = GLFrame.convert(up), x1 = Vector3.crossProduct(y1,z1);
	for (Callafen callafen:picked.group.get_all_facetons()) {
		// Each offset from the kernel is carried into the new frame and added to center, so the
		// group moves and turns as one rigid piece around its kernel.
		Vector3 offset = GLFrame.convert(new Vector3D(kernel_position,callafen.position));
		callafen.position = Vector3D.add(center,GLFrame.convert(Main.map(offset,x0,y0,z0,x1,y1,z1)));
		callafen.normal = GLFrame.convert(Main.map(GLFrame.convert(callafen.normal),x0,y0,z0,x1,y1,z1));
		callafen.up = GLFrame.convert(Main.map(GLFrame.convert(callafen.up),x0,y0,z0,x1,y1,z1));
	}
	deselect_group(picked.group);
	asset.update_facetons();
}
public void wii_cancel_pick(CallafenVisual picked) {
	deselect_group(picked.group);
}
/**
 * Uses the same nearest-below-0.15 rule as wii_pick_callafen_polygon but removes the hit
 * callafen's whole group from the root group's tree.
 */
public void wii_delete_callafen(Vector3D center,Vector3D norm) {
	CallafenVisual delete_callafen=null;
	
	double min=0.15;
	for (CallafenVisual callafen:asset.facetonvisuals) {
		double distance = Vector3D.distance1(center,callafen.position);
		if (distance<min) {
			min = distance;
			delete_callafen = callafen;
		}
	}
	if (delete_callafen!=null) {
		asset.root_group.recursive_delete(delete_callafen.group);
		asset.update_facetons();
	}
}
void hide_all_toruses() {
	// Covers the handle too, since it comes from get_all_facetonvisuals_and_handle; both the torus
	// visuals and their show flags are cleared.
	for (CallafenVisual callafen:get_all_facetonvisuals_and_handle()) {
		callafen.torus.removeFromScenegraph();
		callafen.shadow_torus.removeFromScenegraph();
		callafen.show_torus = false;
		callafen.show_shadow_torus = false;
	}
}

/**
 * Tests only the cylinder visuals of asset callafens, not the handle or shadows.
 */
CallafenVisual pick_callafen(Point p) {
	ArrayList<Visual> visuals = jaliceFrame.pickVisuals(p.x,p.y);
	for (CallafenVisual callafen:asset.facetonvisuals) {
		if (visuals.contains(callafen.cylinder.visual)) return callafen;
	}
	return null;
}
/**
 * Kept in step with each Group.selected flag; select_group ignores duplicates, so the list holds
 * each group at most once.
 */
ArrayList<Group> selected_groups = new ArrayList<Group>();
void select_group(Group group) {
	if (selected_groups.contains(group))return;
	selected_groups.add(group);
	group.selected = true;
}
void deselect_group(Group group) {
	selected_groups.remove(group);
	group.selected=false;
}
void deselect_all_groups() {
	// Loops over a copy because deselect_group removes from selected_groups.
	ArrayList<Group> temp = new ArrayList<Group>();
	temp.addAll(selected_groups);
	for (Group group:temp) {
		deselect_group(group);
	}
}

/**
 * Result is sorted nearest to the camera first, so the pick loops that stop at their first hit
 * prefer the closest callafen, including the handle.
 */
ArrayList<CallafenVisual> get_all_facetonvisuals_and_handle() {
	ArrayList<CallafenVisual> all_facetons = new ArrayList<CallafenVisual>();
	if (Main.main.handle!=null)
		all_facetons.add(Main.main.handle);
	all_facetons.addAll(asset.facetonvisuals);
	// The comparator reads the camera position from Util.tmp, so that value must be set before
	// the sort.
	Util.tmp = GLFrame.convert(Main.frame.cameraVehicle.getPosition(Main.worldVehicle));
	all_facetons = Util.sort(all_facetons, new Comparator(){
		  @Override
		  public int compare(Object a, Object b)
		    {
		        // ascending by distance to the camera
		    	CallafenVisual callafen0 = (CallafenVisual) a;
		    	CallafenVisual callafen1 = (CallafenVisual) b;
		        Vector3D camera_position = (Vector3D)(Util.tmp);
		        	double d0 = Vector3D.distance2(camera_position,callafen0.position);
		            double d1 = Vector3D.distance2(camera_position,callafen1.position);
		            if(d0 < d1) {
		                return -1;
		            } else if(d1 < d0) {
		                return 1;
		            } else {
		                return 0;
		            }
		    }
		});
	return all_facetons;
}
CallafenVisual dragged_callafen;
Vector3D initial_position;
/**
 * For each callafen in nearest-first order the cylinder is tested before the shadow; the first hit
 * starts the drag.
 */
boolean start_dragging_callafen(ArrayList<Visual> visuals,Point p) {
	
	// Alt at press time arms duplication, which runs on the first drag event; a press without
	// Alt disarms it.
	duplicating_drag = Main.main.alt;
	
	for (CallafenVisual callafen:get_all_facetonvisuals_and_handle()) {
		
		if (visuals.contains(callafen.cylinder.visual)) {
			dragged_callafen = callafen;
			start_position = callafen.project_onto_callafen(new Vector2D(p));
			initial_position = new Vector3D(dragged_callafen.position);
			hide_all_toruses();

			dragged_callafen.show_torus = true;
			dragged_callafen.torus.addToScenegraph(Main.worldVehicle);
			
			// Without Shift, pressing an unselected group's callafen clears the selection first.
			// Each selected group's kernel position is then saved in initial_positions.
			if (dragged_callafen.group!=null){
				if (!Main.main.shift && !selected_groups.contains(dragged_callafen.group))
					deselect_all_groups();
				select_group(dragged_callafen.group);
				for (Group f:selected_groups)
					initial_positions.put(f,new Vector3D(f.kernel.position));		
			}
			// Dragging the handle pushes no undo state.
			if (dragged_callafen!=Main.main.handle) {
				Main.main.pushUndo();
			}
			asset.update_facetons();
			dragging_shadow = false;
			
			return true;
		}
		// A hit on the shadow drags along the ground plane, not the callafen plane.
		if (visuals.contains(callafen.shadow.visual)) {
			
			dragged_callafen = callafen;
			start_position = Main.ground.project_onto_ground(new Vector2D(p));
			initial_position = new Vector3D(dragged_callafen.position);
			hide_all_toruses();
			dragged_callafen.show_shadow_torus = true;
			dragged_callafen.shadow_torus.addToScenegraph(Main.worldVehicle);
			
			
			// Unlike a cylinder hit, a shadow hit never clears the existing selection.
			if (dragged_callafen.group!=null){
				select_group(dragged_callafen.group);
				for (Group f:selected_groups)
					initial_positions.put(f,new Vector3D(f.kernel.position));		
			}
			
			if (dragged_callafen!=Main.main.handle) {
				Main.main.pushUndo();
			}
			asset.update_facetons();
			dragging_shadow = true;
			return true;
		}
	}
	return false;
}
boolean dragging_shadow = false;
/**
 * Kernel position of each selected group at press time, keyed by group; filled by both drag and
 * rotate starts.
 */
HashMap<Group,Vector3D> initial_positions = new HashMap<Group,Vector3D>();
	/**
	 * Casts a ray from the camera through the screen point's world position and returns where it
	 * crosses the plane.
	 */
	static Vector3D project_onto_plane(teddy.Plane plane,Vector2D p) {
		Transformable worldVehicle = Main.worldVehicle;
		
		Vector3D camera_pos = Model.jaliceVector3_to_teddyVector3(new Vector3(Main.frame.cameraVehicle.getPosition(worldVehicle)));
		
		teddy.Vertex v = Model.jaliceVector3_to_teddyVertex(Main.frame.screen_coords_to_local_coords(p.x, p.y, worldVehicle));
		teddy.Vertex camera_v =  Model.jaliceVector3_to_teddyVertex(Main.frame.cameraVehicle.getPosition(worldVehicle));
		teddy.Vector3D camera_lay = new Vector3D(camera_v,v);
		Line line = new Line(v,camera_lay);
		return plane.cross_point(line);
	}

	boolean duplicating_drag = false;
	void dragging_callafen(Point p) {
		// Runs once per press: each selected group is duplicated into its parent, and the flag is
		// cleared. selected_groups still holds the originals, which are the groups translated
		// below.
		if (duplicating_drag) {
			for (Group group:selected_groups) {
				Group new_group = group.duplicate();
				group.get_parent().groups.add(new_group);
			}
			duplicating_drag = false;
		}
		
		Vector3 end_position;
		
		end_position = (dragging_shadow)?GLFrame.convert(Main.ground.project_onto_ground(new Vector2D(p))):GLFrame.convert(dragged_callafen.project_onto_callafen(new Vector2D(p)));
		
		// The pointer's movement since the press is added to the pose at press and snapped, so
		// error does not build up over many drag events.
		Vector3D vec = Vector3D.subtract(GLFrame.convert(end_position),start_position);
		
		
		Vector3D target_position =  Vector3D.add(initial_position,vec);
		target_position = Callafen.snap_position(target_position);
		
		vec = Vector3D.subtract(target_position,initial_position);
		// Groups are moved by target minus current position: if the dragged callafen is at (1,0,0)
		// and the target is (1.5,0,0), every selected group shifts by (0.5,0,0).
		Vector3D vec_from_current = new Vector3D(dragged_callafen.position,target_position);
		if (dragged_callafen!=Main.main.handle) {
			for (Group group:selected_groups) {
				translate(group,vec_from_current);
			}
			asset.update_facetons();
			
		} else {
			// The handle goes straight to the snapped target (initial_position plus the recomputed
			// vec).
			Main.main.handle.update_position_and_normal(Vector3D.add(initial_position,vec),
					Main.main.handle.normal,Main.main.handle.up);
		}
	}
	void finish_dragging_callafen() {}
	/**
	 * Shifts every callafen in the group, including nested groups, in place through add_self.
	 */
	void translate(Group group,Vector3D vec) {
		for (Callafen callafen:group.get_all_facetons()) {
			callafen.position.add_self(vec);
		}
	}
	
	
	boolean start_dragging_column_knob(ArrayList<Visual> visuals,Point p) {
		if (asset.column_knob==null) return false;
		if (!visuals.contains(asset.column_knob.visual)) return false;
		
		// The first callafen visual is taken as the dragged callafen; this fails on an empty list.
		dragged_callafen = asset.facetonvisuals.get(0);
		// Start and later points are projected with Callafen.project_onto_callafen using the
		// column kernel's position and up vector, so both lie on the same surface.
		start_position = 
			Callafen.project_onto_callafen(new Vector2D(p),asset.column.kernel.position,asset.column.kernel.up);
		initial_position = GLFrame.convert(asset.column_knob.position);
		return true;
	}
	void dragging_column_knob(Point p) {
		// The knob goes to its press position plus the pointer's movement, then the column's
		// children and the facetons are updated in that order.
		Vector3D end_position = Callafen.project_onto_callafen(new Vector2D(p),asset.column.kernel.position,asset.column.kernel.up);
		Vector3D vec = Vector3D.subtract(end_position,start_position);
		Vector3D target_position =  Vector3D.add(initial_position,vec);
		
		asset.column.set_knob(target_position);
		asset.column.update_children_positions();
		asset.update_facetons();
	}
	
	void finish_dragging_column_knob() {}
	
	/**
	 * Raises every selected group and the handle, if any, by 0.1 along z; down() is the same with
	 * −0.1.
	 */
	void up() {
		Vector3D vec = new Vector3D(0,0,0.1);
		for (Group group:this.selected_groups)
			translate(group,vec);
		
		if (Main.main.handle!=null) {
			Main.main.handle.update_position_and_normal(
					Vector3D.add(Main.main.handle.position,vec),
					Main.main.handle.normal,Main.main.handle.up);
		}
		asset.update_facetons();
		Main.frame.repaint();
	}
	void down() {
		Vector3D vec = new Vector3D(0,0,-0.1);
		for (Group group:this.selected_groups)
			translate(group,vec);
		
		if (Main.main.handle!=null) {
			Main.main.handle.update_position_and_normal(
					Vector3D.add(Main.main.handle.position,vec),
					Main.main.handle.normal,Main.main.handle.up);
		}
		
		asset.update_facetons();
		Main.frame.repaint();
	}
	void group() {
		// Needs at least two selected groups. Undo is pushed before the hierarchy changes.
		if (selected_groups.size()<=1) return;
		Main.main.pushUndo();
		Group new_group = new Group();
		
		// Iterates a copy because matched groups are removed from current_root.groups inside the
		// loop. Selected groups not directly under current_root are left where they are.
		ArrayList<Group> _groups = Util.duplicate(asset.current_root.groups);
		for (Group group:_groups) {
			if (selected_groups.contains(group)) {
				new_group.groups.add(group);
				asset.current_root.groups.remove(group);
			}
		}
		// The new group's kernel is a new Callafen built from the first selected group's kernel.
		new_group.kernel = new Callafen(selected_groups.get(0).kernel);
		asset.current_root.groups.add(new_group);
		deselect_all_groups();
		asset.update_facetons();
		Main.frame.repaint();
	}
	void ungroup() {
		if (selected_groups.size()<1) return;
		Main.main.pushUndo();
		int count=0;
		// Iterates a copy because dissolved groups are deselected inside the loop.
		ArrayList<Group> _selected_groups = Util.duplicate(selected_groups);
		for (Group target_group:_selected_groups) {
			// Only top-level groups with children are dissolved; their children move to
			// current_root and the emptied group is removed.
			if (!asset.current_root.groups.contains(target_group)) continue;
			if (target_group.groups.size()==0) continue;
			for (Group group:target_group.groups) {
				asset.current_root.groups.add(group);
			}
			asset.current_root.groups.remove(target_group);
			deselect_group(target_group);
			count++;
		}
		// If nothing was dissolved, the update, torus hiding and repaint are skipped, though undo
		// was already pushed.
		if (count==0) return;
		asset.update_facetons();
		hide_all_toruses();
		Main.frame.repaint();
	}
	boolean start_rotating_callafen(ArrayList<Visual> visuals,Point p){
		// Cleared first so a miss returns false instead of leaving the previous callafen set.
		dragged_callafen = null;
		for (CallafenVisual callafen:get_all_facetonvisuals_and_handle()) {
			// For one callafen the ring beats its shadow ring, and the loop stops at the first
			// callafen hit in nearest-first order.
			if (visuals.contains(callafen.torus.visual)) {
				dragged_callafen = callafen;
				dragging_shadow = false;
			} else if (visuals.contains(callafen.shadow_torus.visual)) {
				dragged_callafen = callafen;
				dragging_shadow = true;
			}
			if (dragged_callafen!=null) break;
		}
		if (dragged_callafen==null) return false;
		// The plane must be built before start_position, since the press point is projected onto
		// it.
		rotation_plane = get_rotation_plane();
		start_position = project_onto_plane(rotation_plane,new Vector2D(p));
		initial_position = new Vector3D(dragged_callafen.position);
		initial_normal = new Vector3D(dragged_callafen.normal);
		initial_up = new Vector3D(dragged_callafen.up);
		
		// Kernel pose of every selected group at press time.
		for (Group f:selected_groups){
			initial_normals.put(f,new Vector3D(f.kernel.normal));
			initial_ups.put(f,new Vector3D(f.kernel.up));
			initial_positions.put(f,new Vector3D(f.kernel.position));
		}
		
		return true;
	}
	Vector3D initial_normal,initial_up; 
	HashMap<Group,Vector3D> initial_normals = new HashMap<Group,Vector3D>();
	HashMap<Group,Vector3D> initial_ups = new HashMap<Group,Vector3D>();
	teddy.Plane rotation_plane;
		
	void rotating_callafen(Point p){
			Vector3 end_position;
			end_position = GLFrame.convert(project_onto_plane(rotation_plane,new Vector2D(p)));
			
			// The angle swept around the plane normal from base→press to base→current is applied
			// to the normal at press and snapped.
			double angle = Vector3D.get_angle_2PI(new Vector3D(rotation_plane.base,start_position),new Vector3D(rotation_plane.base,GLFrame.convert(end_position)),rotation_plane.normal);
			Vector3D target_normal =  Vector3D.rotate(initial_normal,rotation_plane.normal,angle);
			target_normal = Callafen.snap_normal(target_normal);
			
			angle = Vector3D.get_angle_2PI(initial_normal,target_normal,rotation_plane.normal);
			
			// Groups turn by the difference between the current and the target normal: current at
			// 30°, target at 45° means a 15° turn, so repeated drag events do not add up.
			double relative_angle = Vector3D.get_angle_2PI(dragged_callafen.normal,target_normal,rotation_plane.normal);
			
			if (dragged_callafen!=Main.main.handle) {
				for (Group group:selected_groups) {
					rotate(group,rotation_plane.normal,relative_angle,dragged_callafen.position);
				}
				asset.update_facetons();
			} else {
				// The handle is set from its press-time normal and up rotated by the snapped
				// angle, not step by step.
				Main.main.handle.update_position_and_normal(
						Main.main.handle.position,
						Vector3D.rotate(initial_normal,rotation_plane.normal,angle),
						Vector3D.rotate(initial_up,rotation_plane.normal,angle));
			}
		}
	
	/**
	 * Turns normal and up about axis and moves each position around center; the position uses
	 * rotation_plane.normal, which equals axis in the call from rotating_callafen.
	 */
	void rotate(Group group,Vector3D axis,double angle,Vector3D center) {
		for (Callafen callafen:group.get_all_facetons()) {
			callafen.normal = Vector3D.rotate(callafen.normal,axis, angle);
			callafen.up = Vector3D.rotate(callafen.up, axis, angle);
			
			Vector3D vec = new Vector3D(center,callafen.position);
			vec = Vector3D.rotate(vec, rotation_plane.normal, angle);
			callafen.position = Vector3D.add(center,vec);
		}
	}
	
	teddy.Plane get_rotation_plane() {
		// Centre is the world position of the shadow or cylinder vehicle, whichever was grabbed.
		Vector3D rotation_center = (dragging_shadow)? GLFrame.convert(dragged_callafen.shadow.vehicle.getPosition(Main.worldVehicle)):GLFrame.convert(dragged_callafen.cylinder.vehicle.getPosition(Main.worldVehicle));
		// A shadow rotates about the vertical z axis. A callafen rotates about normal × up.
		Vector3D rotation_axis = (dragging_shadow)? new Vector3D(0,0,1):Vector3D.cross_product(dragged_callafen.normal,dragged_callafen.up);
		return new teddy.Plane(rotation_center,rotation_axis);
	}
	
	void finish_rotating_callafen() {}
	
	public void save() {
		//Save model
		FileDialog fileDialog = new FileDialog(jaliceFrame, "Save Model", FileDialog.SAVE);
		fileDialog.setDirectory("..\\models\\");
		fileDialog.setFile("*.txt");
		fileDialog.setVisible(true);
		// A cancelled dialog gives a null file, and nothing is saved.
		if (fileDialog.getFile() != null) {
			// Kept in the static filename, though each save opens the dialog on *.txt again.
			filename = fileDialog.getDirectory() + fileDialog.getFile();
			asset.save(filename);
		}
		fileDialog.dispose();
		jaliceFrame.repaint();
	}
	static String filename="tmp.txt";
	public void load() {
		//Load model
		FileDialog fileDialog = new FileDialog(jaliceFrame, "Load Model", FileDialog.LOAD);
		fileDialog.setDirectory("..\\models\\");
		fileDialog.setFile("*.txt");
		fileDialog.setVisible(true);
		if (fileDialog.getFile() != null) {		      
			String filename = fileDialog.getDirectory() + fileDialog.getFile();
			// The current asset is cleared before loading into it; the local filename hides the
			// static field, which load leaves unchanged.
			asset.clear();
			asset.load(filename);
			Main.frame.repaint();
		}
		fileDialog.dispose();
	}
}
