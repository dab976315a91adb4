/*
 * Runs the interactive modeling window and routes every mouse, key and tool-bar event to the
 * camera, the models or the draft tool. The static main builds a Main and a GLFrame; init then
 * sets the display style, places a world transform under the scene, adds the ground and the
 * handle, creates the tools and clears the models. mousePressed picks an operation_status,
 * mouseDragged acts on it, and mouseReleased resets it to NONE. The keys work on the
 * DraftTool.draftTool singleton and the handle. init reads the static frame, so frame must be set
 * before it runs.
 */
package ui;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.vecmath.Matrix3d;

import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Visual;

import teddy.Vector3D;
import teddy.Vertex2D;

/**
 * Main is the single listener for mouse, motion, key and tool-bar events, so one
 * press-drag-release sequence is handled from start to end in this class.
 */
public class Main implements MouseListener, MouseMotionListener, KeyListener, ToolBarInterface
{	
	/**
	 * set_style rewrites wireframe, show_surfacelines and show_curvature together each time it
	 * runs.
	 */
	static public boolean wireframe = true;
	static public boolean show_surfacelines = true;
	static public boolean show_curvature = false;
	static public boolean show_target_curvature = false;
	static public boolean AUTOMATIC_SMOOTHING = true;
	static public boolean USE_WILLMORE = false;
	static public boolean CENTER_LOOP = true;
	static public boolean USE_EDGE_MVC = true;
	static public int NUM_MVC_ITERS = 8;
	
	/**
	 * Debug output is drawn first. A non-null message then replaces the tool's overlay rather than
	 * being added to it.
	 */
	public void paintOverlay( Graphics g )
	{
		Debug.paint( g );
		
		if ( message != null )
		{
			g.setColor( Color.red );
			g.setFont( new Font( "Serif", Font.PLAIN, 50 ) );
			g.drawString( message, 20, 50 );
		}
		else if ( current_tool != null )
			current_tool.paint( g );			
		
		// paint center
		{
			// The center dot is drawn only while no mouse operation is running. During a drag,
			// center_p keeps its last painted value, which is the value mousePressed tests
			// against.
			if ( operation_status == NONE )
				if (   pickedModel != null
					&& pickedModel.parentModel != null )
				{	
					// The model's position in scene coordinates is projected to the screen, and a
					// dot 2 * CENTER_R = 20 pixels across is drawn around that point.
					Vector3 pos = pickedModel.modelVehicle.getPosition( frame.scene );
					Vector3 screen = frame.scene_coords_to_screen_coords( pos );				
					center_p = new Point( (int)screen.x, (int)screen.y );
					g.fillOval( center_p.x - CENTER_R, center_p.y - CENTER_R, CENTER_R * 2, CENTER_R * 2 );
				}
				else
					center_p = null;
		}
	}
	
	public Vector3 prev_center = new Vector3( 0, 0, 0 );
	public Vector3 prev_norm = new Vector3( 0, 0, 1 );
	/**
	 * While this is non-null, paintOverlay shows it in large red text instead of the tool's
	 * overlay.
	 */
	static public String message = null;
	
	/**
	 * Radius in pixels, used both to draw the center dot and to hit-test it. A right press within
	 * 10 pixels of center_p starts DRAG_CENTER.
	 */
	public final int CENTER_R = 10;
	public Point center_p;	
		
	// multiple models might be created in one session
	static public Vector models = new Vector();
	/**
	 * Returns null when no model exists; otherwise it always returns the first model in models.
	 */
	public Model get_model()
	{
		if ( models.size() == 0 )
			return null;
		else
			// return the first model for now
			return ( (Model)models.get(0) );
	}
	
	/**
	 * Models are matched by object identity between the visual under the pixel and each
	 * modelVisual. Returns null if nothing is hit or the hit visual belongs to no model.
	 */
	public Model pickModel( int x, int y )
	{
		Visual visual = frame.pickVisual( x, y );
		for ( int i = 0; i < models.size(); i++ )
			if ( ( (Model) models.elementAt( i ) ).modelVisual == visual )
				return (Model) models.elementAt( i );
		return null;
	}	
			
	/////////////////////////////// tool bar ///////////////////////////////	
	
	public void buttonPressed( String s ) { ( (DraftTool)tools[ DRAFT_TOOL ] ).buttonPressed( s ); }
	
	/**
	 * Delegates to the static DraftTool setup, so the buttons are created before any DraftTool
	 * instance exists.
	 */
	public void initializeButtons( ToolBar tool_bar )
	{
		DraftTool.initializeButtons( tool_bar );
	}
			
	/////////////////////////////// data operations ///////////////////////////////	
		
	public void clear()
	{
		// The running tool operation is cancelled before its models are deleted, and then the
		// draft tool is made current.
		current_tool.cancel_ongoing_operation();
		switch_tool( DRAFT_TOOL );
	
		// Each model's delete is called through a duplicate of the list, and models is then
		// replaced by a fresh empty Vector.
		Vector _models = Util.duplicateVector( models );		
		for ( int i = 0; i < _models.size(); i++ )
			( (Model)_models.elementAt( i ) ).delete();
		models = new Vector();
		pickedModel = null;
		
		// Resets the scale to 1 and recomputes the camera from it.
		frame.scale = 1;
		frame.set_camera_parameters();
		
		frame.repaint();
	}
	
	public void undo()
	{
		current_tool.cancel_ongoing_operation();
		
		// popUndo returns null when there is nothing to undo. In that case the method returns
		// without touching the asset or repainting.
		Group group = Undo.popUndo( models );
		if ( group == null )
			return;		
		
		// The restored group becomes both the root and the current root, and the selection is
		// cleared so that it cannot refer to groups from the replaced tree.
		DraftTool.draftTool.asset.root_group = group;
		DraftTool.draftTool.asset.current_root = DraftTool.draftTool.asset.root_group;
		DraftTool.draftTool.selected_groups.clear();
		DraftTool.draftTool.asset.update_facetons();
				
		frame.repaint();
	}
	
	public void pushUndo()
	{
		// Snapshots the current root_group so that a later undo can restore it.
		Undo.pushUndo( DraftTool.draftTool.asset.root_group );
	}
		
	/**
	 * Starts at 1: shaded, with surface lines.
	 */
	int style_type = 1;
	
	public void change_style()
	{
		// Cycles 0 → 1 → 2 and wraps; for example, 2 increments to 3, which resets to 0.
		style_type++;
		if (style_type == 3)
			style_type = 0;
		set_style();
	}
	
	public void set_style()
	{		
		switch ( style_type )
		{
			case 0: 
				wireframe = true;
                show_surfacelines = true;	
                show_curvature = false;
				break;
			case 1:
				wireframe = false;
				show_surfacelines = true;
                show_curvature = false;
				break;
			case 2:
				wireframe = false;
				show_surfacelines = false;
                show_curvature = false;
				break;
			case 3:
				wireframe = false;
				show_surfacelines = false;
                show_curvature = true;
                show_target_curvature = false;
				break;
			case 4:
				wireframe = false;
				show_surfacelines = false;
                show_curvature = true;
                show_target_curvature = true;
				break;
		}
		
		// Pushes the chosen wireframe flag into every model through style.
		style( wireframe );		
	}
	
	public void style( boolean _wireframe )
	{
		// Each model's update runs after the flag is set, so models redraw with the new mode.
		wireframe = _wireframe;	
		for ( int i = 0; i < models.size(); i ++ )
			( (Model) models.elementAt(i) ).update();
	}
	
	public void saveas()		
	{		
		FileDialog fileDialog = new FileDialog( frame, "Save Model", FileDialog.SAVE );
		fileDialog.setDirectory(".\\");
		fileDialog.setFile( "*.obj" );
		fileDialog.setVisible( true );

		// getFile returns null when the user cancels the dialog, so only a confirmed choice sets
		// filename and saves.
		if ( fileDialog.getFile() != null )
		{
			// The directory and file name are concatenated as given by the dialog.
			filename = fileDialog.getDirectory() + fileDialog.getFile();		
			save();
		}
		
		fileDialog.dispose();		
	}
	
	static String filename = "tmp.obj";	
	
	public void save()
	{
	}
	
	public void load()
	{
		FileDialog fileDialog = new FileDialog( frame, "Load Model", FileDialog.LOAD );
		fileDialog.setDirectory(".\\");
		fileDialog.setFile( "*.obj" );
		fileDialog.setVisible( true );

		// As in saveas, a cancelled dialog leaves everything unchanged.
		if ( fileDialog.getFile() != null )
		{
			String filename = fileDialog.getDirectory() + fileDialog.getFile();		
			load( filename );
		}
		
		fileDialog.dispose();
	}
	
	void load( String filename )
	{
		clear();
	}
	
	/////////////////////////////// operations ///////////////////////////////	
				
	public void rotate( Point p )
	{
		// Any manual rotation resets the preset cycle, so the next preset jump starts again at
		// index 0.
		preset_orientations_index = -1;
		
		// The temporary transform takes the camera's orientation but sits at the scene origin. The
		// vertical-drag rotation is therefore about the camera's X axis through the origin, not
		// through the camera.
		Transformable tempVehicle = new Transformable();
		tempVehicle.setParent( frame.scene );
		tempVehicle.setAbsoluteTransformation( frame.cameraVehicle.getAbsoluteTransformation() );
		tempVehicle.setPosition( new Vector3( 0, 0, 0 ), frame.scene );
		// 100 pixels of drag give 1 radian; for example, a 50-pixel drag downward rotates 0.5 rad
		// about X.
		frame.cameraVehicle.rotate( Vector3.X_AXIS, ( p.y - prev_y ) / 100.0, tempVehicle );
		frame.cameraVehicle.rotate( Vector3.Z_AXIS, ( p.x - prev_x ) / 100.0, frame.scene );
		// Detaching the temporary transform removes it from the scene after use.
		tempVehicle.setParent( null );
		
		frame.repaint();
		
		prev_x = p.x;
		prev_y = p.y;
	}
	
	public void slide( int x, int y )
	{
		// plane z = 0
		Plane plane = new Plane( new Vector3( 0, 0, 0 ), new Vector3( 0, 0, 1 ) );
		
		// The current and previous mouse points are projected onto the z = 0 plane, and
		// pickedVehicle is moved by their difference in camera coordinates.
		Vector3 pos = plane.project( new Point( x, y ) );
		Vector3 prev_pos = plane.project( new Point( prev_x, prev_y ) );

		Vector3 vec = Vector3.subtract( pos, prev_pos );
		pickedVehicle.translate( vec, frame.cameraVehicle );
				
		prev_x = x;
		prev_y = y;
	}
	
	public void zooming( int x, int y )
	{
		// zoom in/out
		// x, y: current
		// prev_x, prev_y: previous
		frame.cameraVehicle.translate( new Vector3( 0, 0, (y-prev_y) / 10.0 ), frame.cameraVehicle ); 		
           	
		prev_x = x;
		prev_y = y;
	}
	
	/**
	 * Each row pairs a front vector with an up vector, giving six fixed views.
	 */
	static Vector3 preset_orientations[][] =
	{
		{ Vector3.multiply( Vector3.X_AXIS, -1.0 ), Vector3.Y_AXIS },
		{ Vector3.Z_AXIS, Vector3.Y_AXIS },
		{ Vector3.X_AXIS, Vector3.Y_AXIS },
		{ Vector3.multiply( Vector3.Z_AXIS, -1.0 ), Vector3.Y_AXIS },
		{ Vector3.X_AXIS, Vector3.multiply( Vector3.Z_AXIS, -1.0 ) },
		{ Vector3.multiply( Vector3.X_AXIS, -1.0 ), Vector3.Z_AXIS },
	};
	/**
	 * -1 means no preset is active, so the first jump lands on row 0.
	 */
	int preset_orientations_index = -1;
	
	void jump_to_preset_views()
	{
		preset_orientations_index ++;
		// Wraps after the last of the six rows back to row 0.
		if ( preset_orientations_index == preset_orientations.length )
			preset_orientations_index = 0;

		Vector3 front = preset_orientations[ preset_orientations_index ][ 0 ];
		Vector3 up = preset_orientations[ preset_orientations_index ][ 1 ];
		// The view is applied to the first model, which also becomes pickedVehicle.
		pickedVehicle = get_model().modelVehicle;
		Vector3 pos = pickedVehicle.getPosition( frame.cameraVehicle );
		// The model is moved to the camera origin while its orientation is set, then its old
		// camera-relative position is restored. The rotation therefore keeps the model's distance
		// and place in view.
		pickedVehicle.setPosition( new Vector3(), frame.cameraVehicle );
		pickedVehicle.setOrientation( front, up, frame.cameraVehicle );
		pickedVehicle.setPosition( pos, frame.cameraVehicle );		
	}
	
	
	/**
	 * Unit surface normal at the last applied drag step. drag_center compares it with the new
	 * normal.
	 */
	Vector3 drag_prev_normal;			
	
	public void start_drag_center( Point p )
	{
		Model parent = pickedModel.parentModel;
		// pick_localPt returns the position in slot 0 and the surface normal in slot 1.
		Vector3[] vs = parent.pick_localPt( p );
		
		drag_prev_normal = vs[ 1 ];
		drag_prev_normal.normalize();
	}
	
	/**
	 * Moves the picked model along its parent's surface and turns it by the rotation that carries
	 * the old normal onto the new one.
	 */
	public void drag_center( Point p )
	{
		Model parent = pickedModel.parentModel;
		Vector3[] vs = parent.pick_localPt_follow( p );
		// A null pick, for example when the mouse leaves the parent, leaves the model where it is.
		if ( vs == null ) return;
		
		pickedModel.modelVehicle.setPosition( vs[ 0 ], parent.modelVehicle );
		Vector3 normal = vs[ 1 ];
		normal.normalize();
		Vector3 axis = Vector3.crossProduct( drag_prev_normal, normal );
		// Parallel normals give a zero cross product. The model then only moves, and
		// drag_prev_normal is kept.
		if ( axis.getLength() == 0 ) return;
		axis.normalize();
		
		// Two orthonormal frames share the rotation axis as their y: x is the old or new normal,
		// and z = x × y.
		Vector3 x0 = drag_prev_normal;
		Vector3 y0 = axis;
		Vector3 z0 = Vector3.crossProduct( x0, y0 );
		
		Vector3 x1 = normal;
		Vector3 y1 = axis;
		Vector3 z1 = Vector3.crossProduct( x1, y1 );
		
		z0.normalize();
		z1.normalize();
		
		Matrix3d axes = pickedModel.modelVehicle.getAxes( parent.modelVehicle );
		// Column 2 of the axes matrix is read as forward and column 1 as up, both in the parent's
		// coordinates.
		Vector3 forward = new Vector3( axes.m02, axes.m12, axes.m22 );
		Vector3 up = new Vector3( axes.m01, axes.m11, axes.m21 );
		
		forward = map( forward, x0, y0, z0, x1, y1, z1 );
		up = map( up, x0, y0, z0, x1, y1, z1 );
		forward.normalize();
		up.normalize();
				
		pickedModel.modelVehicle.setOrientation( forward, up, parent.modelVehicle );
		
		// The next drag step rotates relative to this normal, so rotations accumulate step by
		// step.
		drag_prev_normal = normal;
	}
	
	/**
	 * Takes the vector's coordinates along x0, y0 and z0 by dot products and rebuilds it on x1, y1
	 * and z1. With orthonormal frames this is a rotation; for example, vector = x0 gives (1, 0,
	 * 0), which maps to x1.
	 */
	static public Vector3 map( Vector3 vector, Vector3 x0, Vector3 y0, Vector3 z0, Vector3 x1, Vector3 y1, Vector3 z1 )
	{
		double x = Vector3.dotProduct( vector, x0 );
		double y = Vector3.dotProduct( vector, y0 );
		double z = Vector3.dotProduct( vector, z0 );
        return Vector3.add( Vector3.add( Vector3.multiply( x1, x ), Vector3.multiply( y1, y ) ), Vector3.multiply( z1, z ) );
	}
	
	//////////////////////////// tools operation ///////////////////////////
	
	Tool[] tools;
	/**
	 * Receives every left-button press, drag, release and mouse move.
	 */
	Tool current_tool;
	
	/**
	 * Indices into tools.
	 */
	static final int DRAW_TOOL = 0;
	static final int ERASE_TOOL = 1;
	static final int CHANGE_TOOL = 2;			
	static final int RUB_TOOL = 3;
	static final int PULL_TOOL = 4;
	static final int DRAFT_TOOL = 5;
	Tool prev_tool;
				
	public void init_tools()
	{   	
		// Ten slots are allocated, and init_tools fills only the DRAFT_TOOL slot.
		tools = new Tool[ 10 ];
	    
		tools[ DRAFT_TOOL ] = new DraftTool( this );
	    
	    current_tool = tools[ DRAFT_TOOL ];
	}	
	
	public void switch_tool( int new_tool )
	{
		// The outgoing tool is kept in prev_tool. The new tool's cursor is applied and the frame
		// is repainted.
		prev_tool = current_tool;
		current_tool = tools[ new_tool ];
		frame.setCursor( current_tool.cursor );
		frame.repaint();		
	}
	
	/////////////////////////// mouse operations ///////////////////////////
	
	Visual pickedVisual;
	Transformable pickedVehicle;
	static Model pickedModel;
		
	public void mouseClicked( MouseEvent e )
	{
		// e.getButton() unavailable working with right mouse key
		if ( right_button )
			MyPopup.show( e.getPoint(), 0 );
        else if ( e.getClickCount() == 2 )
        {
            // Double click enters the group of the dragged callafen, or else steps up one level
            // until the root is reached. The handle is not part of the model and enters nothing.
            if ( DraftTool.draftTool.dragged_callafen != null )
            {
                // The handle is excluded, so a double click on it keeps the current root.
                if ( DraftTool.draftTool.dragged_callafen != handle )
                    DraftTool.draftTool.asset.current_root = DraftTool.draftTool.dragged_callafen.group;
            }
            else if ( DraftTool.draftTool.asset.current_root != DraftTool.draftTool.asset.root_group )
                DraftTool.draftTool.asset.current_root = DraftTool.draftTool.asset.get_parent( DraftTool.draftTool.asset.current_root );
            
            // Visuals are rebuilt after every double click, whether or not current_root changed.
            DraftTool.draftTool.asset.update_facetonvisuals();
            DraftTool.draftTool.asset.update_edgevisuals();
        }
	}
	
	public void mouseEntered( MouseEvent e )
	{		
	}
	
	public void mouseExited( MouseEvent e )
	{
	}
	
	public void mouseMoved( MouseEvent e )
	{
		current_tool.mouseMoved( e );
	}
	
	// control
	final int NONE = 0;
	final int TOOL_OPERATION = 1;
	final int ROTATING = 2;
	final int SLIDING = 3;
	final int DRAG_CENTER = 4;
	final int ZOOMING = 5;
	static boolean processing_mouse_event = false;
	boolean right_button = false;
	boolean shift = false;
    boolean alt;
	int start_x;
	int start_y;
	int prev_x;
	int prev_y;
			
	public void mousePressed( MouseEvent e )
	{	
		Point p = e.getPoint();
        // Any state left from a previous gesture is discarded before the new press is classified.
        operation_status = NONE;   
		
		// These modifiers are kept in fields, and mouseClicked relies on right_button from the
		// preceding press.
		right_button = ( ( e.getModifiers() & MouseEvent.BUTTON3_MASK ) != 0 );		
        shift = ( ( e.getModifiers() & MouseEvent.SHIFT_MASK ) != 0 );
		// BUTTON2_MASK has the value of ALT_MASK, so this reads the Alt key.
		alt = ( ( e.getModifiers() & MouseEvent.BUTTON2_MASK ) != 0 );
        
		if ( right_button )
		{			
			// highest priority: drag center of model
			
			// drag center
			if ( center_p != null &&  Vertex2D.distance( center_p, p ) < CENTER_R )
			{
				System.out.println( "start_drag_center" );
				operation_status = DRAG_CENTER;
				start_drag_center( p );				
				return;
			}
			else
			{
				pickedVisual = frame.pickVisual( e.getX(), e.getY() );
		        
				// zooming along the right edge of the window
				if ( p.x > frame.awtComponent.getSize().width - 20 )
				{				
					operation_status = ZOOMING;
					start_x = e.getX();
					start_y = e.getY();
				}
						
				// rotate the view
		        else
				{
					operation_status = ROTATING;						
					pickedVehicle = null;
				}			
			}
		}
		else
		{
			// Left presses go to the current tool and mark a tool operation, so later drags reach
			// the tool too.
			current_tool.mousePressed( e );
			operation_status = TOOL_OPERATION;
		}
				
        // These are the reference points for the first rotate or zoom delta.
        prev_x = e.getX();
        prev_y = e.getY();		
	}
	
    private int prevNumPatches = 0;
    
	public void mouseDragged( MouseEvent e )
	{
        Point p = e.getPoint();
        
		// NONE, and any press not classified above, does nothing here except repaint.
		switch ( operation_status )
		{			
			case TOOL_OPERATION: current_tool.mouseDragged( e ); break;			
			case ROTATING: rotate( p ); break;
			case SLIDING: slide( e.getX(), e.getY() ); break;
			case DRAG_CENTER: drag_center( e.getPoint() ); break;
			case ZOOMING: zooming( e.getX(), e.getY() ); break;
		}
		
		frame.repaint();
	}		
	
	public void mouseReleased( MouseEvent e )
	{
		switch ( operation_status )
		{
			case TOOL_OPERATION: 
                // A release with Shift held does not reach the tool's mouseReleased.
                if ( ( e.getModifiers() & MouseEvent.SHIFT_MASK ) != 0 )
                    ;
                else
                    current_tool.mouseReleased( e ); 
                break;
			case DRAG_CENTER: System.out.println( "finish_drag_center" ); break;
		}
		
		// The tool is told about a possible view change after every release, whatever the
		// operation was.
		current_tool.view_changed();
		
		// Returning to NONE lets paintOverlay draw and update center_p again.
		operation_status = NONE;
        
        frame.repaint();
	}	

	/////////////////////////// key operations ///////////////////////////
	
	static public boolean symmetric_generation = false;
	
	public void symmetric()
	{
		// Toggles the flag and prints its new value.
		symmetric_generation = ! symmetric_generation;
		System.out.println( "symmetric_generation = " + symmetric_generation );
	}	
    
    static boolean sharp_edge = true;
	
    final static int APPEAR = 0;
    final static int HIDE = 1;
    /**
     * APPEAR means the next A press attaches the polygons.
     */
    int hide_and_appear = APPEAR;
    
	final static int FREE = 0;
    final static int PICKED = 1;
    /**
     * FREE or PICKED is the state between the two presses of S, or of S then Q.
     */
    int pick_or_not = FREE;
	/**
	 * Non-null only while pick_or_not is PICKED.
	 */
	CallafenVisual picked_callafen = null;

	/**
	 * The key checks are independent ifs, so one key can trigger several blocks. For example, UP
	 * both rotates the camera and calls draftTool.up. The S and Q blocks cast current_tool to
	 * DraftTool.
	 */
	public void keyPressed( KeyEvent e )
	{
		// S works in two presses: the first picks a callafen at the handle pose, or adds the
		// handle's shape when nothing is hit; the second applies the handle's pose to the picked
		// callafen.
		if ( e.getKeyCode() == KeyEvent.VK_S )
		{
			switch ( pick_or_not )
			{
				case FREE:
					picked_callafen
                        = ( (DraftTool)current_tool )
                            .wii_pick_callafen_polygon(
                                    handle.position,
                                    handle.normal
                                    );
                    
					// A miss adds the handle's shape and stays FREE; a hit moves to PICKED.
					if ( picked_callafen == null )
						handle.add_to_the_scene();
					else
						pick_or_not = PICKED;
					
					frame.repaint();
					break;
					
				case PICKED: 
					( (DraftTool)current_tool )
                        .wii_change_callafen(
                                picked_callafen,
                                handle.position,
                                handle.normal,
                                handle.up
                                );
                    
					// Returns to FREE so that the next S starts a new pick.
					pick_or_not = FREE;
                    
					picked_callafen = null;
                    
					frame.repaint();
					break;
			}
		}
		
		// Q deletes the callafen at the handle when nothing is picked, otherwise drops the pick.
		if ( e.getKeyCode() == KeyEvent.VK_Q )
		{
			switch ( pick_or_not )
			{
				case FREE:
					( (DraftTool)current_tool )
                        .wii_delete_callafen(
                                handle.position,
                                handle.normal
                                );
                    
					frame.repaint();
					break;
					
				case PICKED:
					( (DraftTool)current_tool )
                        .wii_cancel_pick( picked_callafen );

					pick_or_not = FREE;
					picked_callafen = null;
					frame.repaint();
					break;
			}
	
		}

		if ( e.getKeyCode() == KeyEvent.VK_A )
		{
			// A toggles every callafen polygon between attached to the world and detached.
			switch ( hide_and_appear )
			{
				case APPEAR:				
					// Covers all facetons under root_group, not only those under current_root.
					for ( Callafen callafen : DraftTool.draftTool.asset.root_group.get_all_facetons() )
					{
						callafen.show_polygon = true;
						// Parenting to worldVehicle puts each polygon into the scene; parenting to
						// null takes it out.
						callafen.polygon.vehicle.setParent( worldVehicle );
					}												

					frame.repaint();
					hide_and_appear = HIDE;
					break;
					
				case HIDE: 
					for ( Callafen callafen : DraftTool.draftTool.asset.root_group.get_all_facetons() )
					{
						callafen.show_polygon = false;
						callafen.polygon.vehicle.setParent( null );
					}

					frame.repaint();
					hide_and_appear = APPEAR;
					break;
			}
		}
		
		// rotate
		
		if ( e.getKeyCode() == KeyEvent.VK_UP )
		{
			// Same pivot as rotate: a fixed 0.02 rad about the camera's X axis through the scene
			// origin.
			Transformable tempVehicle = new Transformable();
			tempVehicle.setParent( frame.scene );
			tempVehicle.setAbsoluteTransformation( frame.cameraVehicle.getAbsoluteTransformation() );
			tempVehicle.setPosition( new Vector3( 0, 0, 0 ), frame.scene );
			frame.cameraVehicle.rotate( Vector3.X_AXIS, .02, tempVehicle );
			tempVehicle.setParent( null );
			frame.repaint();
		}		
		
		if ( e.getKeyCode() == KeyEvent.VK_DOWN )
		{
			Transformable tempVehicle = new Transformable();
			tempVehicle.setParent( frame.scene );
			tempVehicle.setAbsoluteTransformation( frame.cameraVehicle.getAbsoluteTransformation() );
			tempVehicle.setPosition( new Vector3( 0, 0, 0 ), frame.scene );
			frame.cameraVehicle.rotate( Vector3.X_AXIS, -.02, tempVehicle );
			tempVehicle.setParent( null );
			frame.repaint();
		}
		
		if ( e.getKeyCode() == KeyEvent.VK_LEFT )
		{
			// Left and right turn the camera 0.02 rad about the world Z axis.
			frame.cameraVehicle.rotate( Vector3.Z_AXIS, .02, worldVehicle );
			frame.repaint();
		}
		
		if ( e.getKeyCode() == KeyEvent.VK_RIGHT )
		{
			frame.cameraVehicle.rotate( Vector3.Z_AXIS, -.02, worldVehicle );
			frame.repaint();
		}
		
		// zoom in/out
		if ( e.getKeyCode() == KeyEvent.VK_0 )
		{
			// 0 moves the camera 1.2 units along its own +z, and minus moves it 1.2 units along
			// -z.
			frame.cameraVehicle.translate( new Vector3( 0, 0, 1.2 ), frame.cameraVehicle );
			frame.repaint();
		}
		
		if ( e.getKeyCode() == KeyEvent.VK_MINUS )
		{
			frame.cameraVehicle.translate( new Vector3( 0, 0, -1.2 ), frame.cameraVehicle );
			frame.repaint();
		}		

        //move up and down
        
        if (e.getKeyCode() == KeyEvent.VK_UP)
        {
            // Runs in addition to the camera rotation above for the same key.
            DraftTool.draftTool.up();
        }
        if (e.getKeyCode() == KeyEvent.VK_DOWN)
        {
            DraftTool.draftTool.down();
        }
		
        // group
        
        if ( e.getKeyCode() == KeyEvent.VK_G )
        {
            DraftTool.draftTool.group();
        }
		// ungroup
		if ( e.getKeyCode() == KeyEvent.VK_U )
		{
            DraftTool.draftTool.ungroup();
		}

        // switch primitive		
		if ( e.getKeyCode() == KeyEvent.VK_T )
		{
            // Changes which primitive shape the handle uses.
            handle.switch_primitive();
		}
		
		// show and hide handle
		if ( e.getKeyCode() == KeyEvent.VK_SPACE )
		{
			toggle_show_hide_handle();
		}
	}
	
	public void keyReleased( KeyEvent e )
	{
	}
	
	public void keyTyped( KeyEvent e )
	{
	}

	static Ground ground;
	static Transformable worldVehicle;
	static Main main;
	static public GLFrame frame;
	static public GLFrame second_frame;
	public void init()
	{
		// Flags are set before any model exists; style updates every model, and there are none
		// yet.
		set_style();
		
        worldVehicle = new Transformable();
        worldVehicle.setParent( frame.scene );
		// The world sits 0.5 below the scene origin, so the handle at world z = 0.5 starts at
		// scene z = 0.
		worldVehicle.setPosition( new Vector3( 0, 0, -0.5 ), frame.scene );
		ground = new Ground( worldVehicle );		
		init_tools();
        
        handle = new Handle(
                            new Vector3D( 0, 0, 0.5 ),
                            new Vector3D( 1, 0, 0 ),
                            new Vector3D( 0, 0, 1 )
                            );
        // The handle is added and then removed by hide_handle below, so it starts hidden until
        // SPACE shows it.
        handle.addToScenegraph( worldVehicle );
		
		// The motion-capture client is created only when main saw "-mocap".
		if ( mocap )
			client = new SampleClientExpanded();	

        hide_handle();

		// Sets the draft tool's cursor. clear afterwards needs current_tool already set, which
		// init_tools did.
		switch_tool( DRAFT_TOOL );
		
		clear();
	}	
    
    void show_handle()
    {
        handle.addToScenegraph( worldVehicle );
    }
    
    void hide_handle()
    {
        handle.removeFromScenegraph();
    }
    
    void toggle_show_hide_handle()
    {
        // The parent of the cylinder's transform serves as the visibility flag: null means the
        // handle is hidden.
        if ( handle.cylinder.vehicle.getParent() == null )
            show_handle();
        else
            hide_handle();

        frame.repaint();
    }
    
	static boolean mocap = false;
	static public SampleClientExpanded client;
	public Handle handle;
	
	public static void main( String[] args )
	{
		// Only the first argument is examined, and anything other than "-mocap" is ignored.
		if ( args.length > 0 )
			if ( args[ 0 ].equals( "-mocap" ) )
			{
				System.out.println( "enable motion capture" );
				mocap = true;
			}				
		
		main = new Main();
		
		frame = new GLFrame( main );
	}

	/**
	 * Shared by all mouse handlers and paintOverlay. Its default of 0 equals NONE.
	 */
	static int operation_status;	
}
