/*
 * Builds a checkerboard floor of 10×10 square tiles under a vehicle in the given container, and a
 * plane record for its height. All tiles share one geometry and alternate between two appearances;
 * show and hide attach or detach the tile group. The class also drives the main frame's camera:
 * dragging orbits it, switch_camera steps through fixed views, and project_onto_ground casts a ray
 * from the camera through a pixel onto the world z=0 plane.
 */
package ui;

import java.awt.Point;
import java.util.Vector;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.Container;
import scenegraph.IndexedTriangleArray;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

import teddy.Line;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;

public class Ground {
    final Color GROUND_COLOR0 = new Color(0.7,1,0.7);
    final Color GROUND_COLOR1 = new Color(0.5,1,0.5);
    final Vector3 GROUND_POSITION = new Vector3(0,0,-0.025);
    /**
     * Half the side of one tile; each tile spans 2·size = 0.4.
     */
    public static final double size = 0.2;

    Transformable groundVehicle;
    Visual groundVisual;

    IndexedTriangleArray groundITA;
    Appearance                 groundAppearance;
    
    public Plane          groundPlane;

    public Vector<Visual>  tileVisuals;

    Transformable          tileVehicle;
    
    Ground( Container parent ){
        groundVehicle = new Transformable();
        groundVehicle.setParent( parent );
        
        IndexedTriangleArray tileITA = createGeometry();

        Appearance tileAppearance[] = new Appearance[2];

        tileAppearance[0] = new Appearance();
        tileAppearance[0].setDiffuseColor(GROUND_COLOR0);
        tileAppearance[0].setFillingStyle(1);
        tileAppearance[0].setShadingStyle(2);

        tileAppearance[1] = new Appearance();
        tileAppearance[1].setDiffuseColor(GROUND_COLOR1);
        tileAppearance[1].setFillingStyle(1);
        tileAppearance[1].setShadingStyle(2);
        

        tileVehicle = new Transformable();
        tileVehicle.setParent( groundVehicle );
        
        tileVisuals = new Vector<Visual>();
        // x and y run over -5..4. With tile centres at size + k·2·size, that is -1.8 for k=-5 and
        // 1.8 for k=4, so the tiles cover -2..2 edge to edge.
        for(int x=-5; x <= 4; x++){
            for(int y=-5; y <= 4; y++){
                // The x+y sum modulo 2 chooses between the two appearances, so neighbouring tiles
                // alternate colours.
                setGroundTile(x, y, tileITA, tileAppearance[Util.mod(x+y,2)]);
            }
        }
        groundVehicle.setPosition(GROUND_POSITION, null);

        // The plane uses GROUND_POSITION only; the tiles sit 0.01 above it in the ground vehicle's
        // frame.
        this.groundPlane = new Plane( GROUND_POSITION, new Vector3(0,0,1));
    }

    public void show(){
        tileVehicle.setParent(groundVehicle);
    }

    /**
     * Only the tiles are detached; groundVehicle stays in the scene, and groundPlane is
     * unaffected.
     */
    public void hide(){
        tileVehicle.setParent(null);
    }
    
    public void  setGroundTile(int x, int y, IndexedTriangleArray tileITA, Appearance tileAppearance){
        Visual       tileVisual;
        Transformable tile;

        tile = new Transformable();
        tile.setParent(tileVehicle);
        tile.setPosition(new Vector3(size + x * size * 2, size + y * size * 2, 0.01 ), null);
        tileVisual = new Visual();
        tileVisual.setParent(tile);
        tileVisual.setGeometry(tileITA);
        tileVisual.setFrontFacingAppearance(tileAppearance);
        tileVisuals.addElement(tileVisual);
    }
    
    /**
     * The ground_data rows, scaled by size, form two triangles covering the square from -size to
     * +size. Vertices 0–5 carry a -Z normal and 6–11 repeat the same positions with a +Z normal.
     */
    public IndexedTriangleArray createGeometry(){
        IndexedTriangleArray groundITA = new IndexedTriangleArray();

        Vertex3d groundVertices[] = new Vertex3d[12];
        for( int i = 0; i < 6; i++ ){
            double vx = ground_data[i][0] * size;
            double vy = ground_data[i][1] * size;
            double vz = ground_data[i][2] * size;
            groundVertices[i]     = Util.getVertex3d(new Vector3(vx,vy,vz), new Vector3(0,0,-1));
            groundVertices[i + 6] = Util.getVertex3d(new Vector3(vx,vy,vz), new Vector3(0,0,+1));
        }
        // The second pair lists each triangle with its last two indices swapped (6,8,7 versus
        // 0,1,2), reversing the winding so the copy faces the opposite side.
        int[] groundIndices = new int[] {
            0,1,2,   3,4,5,
            6,8,7,   9,11,10
        };
        groundITA.setVertices(groundVertices);
        groundITA.setIndices(groundIndices);

        return groundITA;
    }
    
    int[][] ground_data = new int[][]{
        {-1,-1,0},
        {-1,+1,0},
        {+1,-1,0},
        {-1,+1,0},
        {+1,+1,0},
        {+1,-1,0}
    };

    /**
     * Horizontal drag turns the camera about the ground's Y axis by dx/100, so 100 pixels gives an
     * angle of 1. Vertical drag turns it by dy/100 about the X axis of a helper placed at the
     * scene origin with the camera's orientation.
     */
    public void rotate(Point prev_p, Point p){
        GLFrame jaliceFrame = Main.frame;

        jaliceFrame.cameraVehicle.rotate(Vector3.Y_AXIS, (p.x - prev_p.x)/100.0, groundVehicle );
        
        if (dammyVehicle == null)
            dammyVehicle = new Transformable();
        dammyVehicle.setParent( jaliceFrame.scene );
        dammyVehicle.setPosition( new Vector3(0,0,0), jaliceFrame.scene );
        dammyVehicle.setOrientation( new Vector3(0,0,1), Vector3.Y_AXIS, jaliceFrame.cameraVehicle );
        jaliceFrame.cameraVehicle.rotate(Vector3.X_AXIS, (p.y - prev_p.y)/100.0, dammyVehicle);        
        dammyVehicle.setParent( null );
        // Updates the caller's point in place, so the next drag event measures from here.
        prev_p.setLocation(p);

        // Marks the view as free, so the next switch_camera restarts at the OBLIQUE position.
        current_camera = -1;
    }

    Transformable          dammyVehicle;

    public double d = 5.74;
    public Vector3[] camera_positions = new Vector3[]{
        // OBLIQUE
        new Vector3(4,1,-4),
        // TOP
        new Vector3(0,0,-d),
        // SIDE
        new Vector3(d,0,0),
        new Vector3(0,d,0)
    };
    public int      current_camera = -1;
    
    /**
     * Cycles through the views 0→1→2→3→0, starting at 0 from -1. Each step sets a position and
     * then aims the camera at the scene origin.
     */
    public void switch_camera(){
        GLFrame jaliceFrame = Main.frame;
        Vector3 up = Vector3.Y_AXIS;

        if (current_camera == 0){
            // TOP
            jaliceFrame.cameraVehicle.setPosition(camera_positions[1], null);
            current_camera = 1;
        } else if (current_camera == 1){
            // SIDE
            jaliceFrame.cameraVehicle.setPosition(camera_positions[2], null);
            current_camera = 2;
        } else if (current_camera == 2){
            // SIDE
            jaliceFrame.cameraVehicle.setPosition(camera_positions[3], null);
            // From (0,d,0) the view runs along -Y, which is parallel to the default Y up vector,
            // so -Z is used as the up vector instead.
            up = Vector3.multiply(Vector3.Z_AXIS, -1);
            current_camera = 3;
        } else{
            // OBLIQUE
            jaliceFrame.cameraVehicle.setPosition(camera_positions[0], null);
            current_camera = 0;
        }
        jaliceFrame.cameraVehicle.pointAt(jaliceFrame.scene, new Vector3(), up, jaliceFrame.scene);
    }

    /**
     * Assumes groundVehicle's parent is a Transformable and uses it as the world frame. The pixel
     * is unprojected into that frame and a line is built from the camera position through it; the
     * result is where that line meets z=0 there, not groundPlane.
     */
    Vector3D   project_onto_ground( Vector2D p ){
        Transformable worldVehicle = (Transformable)groundVehicle.getParent();
        teddy.Plane plane = new teddy.Plane( new teddy.Vertex(0,0,0), new Vector3D(0,0,1) );

        Vertex v = Model.jaliceVector3_to_teddyVertex(Main.frame.screen_coords_to_local_coords(p.x, p.y, worldVehicle));
        Vertex camera_v = Model.jaliceVector3_to_teddyVertex( Main.frame.cameraVehicle.getPosition(worldVehicle) );
        Vector3D camera_lay = new Vector3D(camera_v, v);
        Line     line = new Line(v, camera_lay);

        return plane.cross_point(line);
    }    
}
