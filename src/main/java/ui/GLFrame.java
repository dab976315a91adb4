/*
 * Hosts the 3D view in an AWT window and wraps its scene graph, renderer and camera for the rest
 * of the program. Showing the window fires windowOpened, which builds the scene and camera, then
 * the renderer and its widgets, and only then calls target.init, so the scene, camera and
 * renderTarget fields are null until that point. Afterwards, other code uses this frame through
 * Main.frame to pick visuals, animate the picked one, repaint, and map points between screen,
 * scene and local frames. TmpCamera exposes those mappings to the teddy package through its
 * CameraInterface.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import scenegraph.AmbientLight;
import scenegraph.Background;
import scenegraph.Camera;
import scenegraph.Color;
import scenegraph.DirectionalLight;
import scenegraph.OrthographicCamera;
import scenegraph.PerspectiveCamera;
import scenegraph.PickInfo;
import scenegraph.ReferenceFrame;
import scenegraph.RenderTarget;
import scenegraph.Renderer;
import scenegraph.RendererListener;
import scenegraph.Scene;
import scenegraph.TextureMap;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Visual;

import teddy.CameraInterface;
import teddy.Face;
import teddy.Vector3D;
import teddy.Vertex;
import teddy.Vertex2D;

public class GLFrame extends Frame implements WindowListener, RendererListener, ComponentListener {
    public static final Color SUN_COLOR = new Color( 0.7843137254901961, 0.7843137254901961, 0.7843137254901961 );
    public static final Color AMBIENT_COLOR = new Color( 0.2901960784313726, 0.2901960784313726, 0.2901960784313726 );
    public static final Color BODY_COLOR = Color.WHITE;
    public static final Color WIREFRAME_COLOR = Color.BLACK;
    public static final Color ACTIVE_COLOR = Color.WHITE;    
    public static final Color BACKGROUND_COLOR = new Color(1.0,1.0,1.0);

    RenderTarget renderTarget;
    
    public MouseListener mouseListener;
    public MouseMotionListener mouseMotionListener;
    
    public Main target;
    
    public Scene           scene;
    public Transformable   cameraVehicle;
    public Visual          groundVisual;

    /**
     * Component-wise copies between the scenegraph Vector3 and the teddy Vector3D types.
     */
    static Vector3  convert(Vector3D v){ return new Vector3( v.x, v.y, v.z ); }
    static Vector3D convert(Vector3 v){ return new Vector3D( v.x, v.y, v.z ); }
    
    GLFrame(){}
    public GLFrame(Main target){
	this.target=target;
	// Set before setVisible so that the window callbacks, and TmpCamera, which goes through
	// Main.frame rather than the enclosing instance, can reach this frame.
	Main.frame = this;
	    
	setTitle(getClass().getName());
	addWindowListener(this);
	addComponentListener(this);
        
        setLayout(new BorderLayout());

        setSize(new Dimension(600,600));
        // Showing the frame is what leads to windowOpened, so the scene graph and renderer are
        // built after this constructor has requested display, not inside it.
        setVisible(true);
    }
    
    public Color  pickedColor = null;
    public Visual pickedVisual = null;
    public double prevTime;

    {
        // Instance initializers run before the constructor body whatever their textual position,
        // so prevTime already holds the creation time when the constructor starts.
        prevTime = System.currentTimeMillis();
    }
    

    AmbientLight    ambientLight;
    DirectionalLight sunLight;
    DirectionalLight sunLight2;

        
    /**
     * Builds the scene, a camera vehicle holding a perspective camera, the background, an ambient
     * light and a directional light, then places the camera; it returns the camera so windowOpened
     * can pass it to initRenderer.
     */
    public Camera   initSceneGraph(){
        Camera camera;
        
        scene = new Scene();
        
        cameraVehicle = new Transformable();
        cameraVehicle.setParent(scene);
        
        PerspectiveCamera pc;
        camera =          pc = new PerspectiveCamera();
        pc.setNearClippingPlaneDistance(0.1);
        pc.setFarClippingPlaneDistance(40);
        pc.setVerticalViewingAngle(Math.PI / 8);
        
        // The camera gets no position or orientation of its own, so coordinate code below treats
        // cameraVehicle's frame as the camera frame.
        camera.setParent(cameraVehicle);
        
        Background background = new Background();
        background.setColor(BACKGROUND_COLOR);
        scene.setBackground(background);

        // Ambient Light
        ambientLight = new AmbientLight();
        ambientLight.setParent(scene);
        ambientLight.setColor(AMBIENT_COLOR);

        // Sun Light
        Transformable sunVehicle = new Transformable();
        sunVehicle.setParent(scene);
        sunLight = new DirectionalLight();
        sunLight.setColor(SUN_COLOR);
        sunLight.setParent(sunVehicle);
        sunVehicle.setOrientation(Vector3.normalizeV(new Vector3(-1.0, -1.0, -1.0)), Vector3.Y_AXIS, null);
        
        // 移動に合わせて移動する光源
        sunVehicle.setParent(cameraVehicle);
        // The light's final parent is cameraVehicle and this orientation is relative to it, so the
        // light keeps the same direction relative to the view as the camera moves.
        sunVehicle.setOrientation(Vector3.normalizeV(new Vector3(0.0, 0.0, 1.0)), Vector3.Y_AXIS, null);
        
        // Must run after cameraVehicle and scene exist, because it positions cameraVehicle
        // relative to scene.
        reset_camera_position();
        return camera;
    }

    public void reset_camera_position(){
        // The direction (-1,-1,-1) runs from (3,3,3) through the origin, since (3,3,3) +
        // 3·(-1,-1,-1) = (0,0,0), so the view starts aimed at the scene origin.
        cameraVehicle.setPosition(new Vector3d(3,3,3), scene);
        cameraVehicle.setOrientation
            (new Vector3d(-1.0, -1.0, -1.0),
             new Vector3d(0.0, 0.0, 1.0), scene);
    }

    public void componentHidden(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e)  {}
    public void componentShown(ComponentEvent e)  {}
    
    public void componentResized(ComponentEvent e) {
        set_camera_parameters();
    }

    public double scale = 1.0;

    public Camera camera;
    /**
     * Acts only for an orthographic camera; camera is null before windowOpened, and instanceof is
     * false for null, so an early resize does nothing. For example, with scale 2 the second and
     * fourth arguments are -2 and 2.
     */
    public void set_camera_parameters(){
        if (camera instanceof OrthographicCamera){
            ((OrthographicCamera)camera).setPlane(Double.NaN, -scale, Double.NaN, scale);
        }
    }

    
    public void windowActivated(WindowEvent windowEvent)   {}
    public void windowClosed(WindowEvent windowEvent)      {}
    public void windowClosing(WindowEvent windowEvent)     {  System.exit(0); }
    public void windowDeactivated(WindowEvent windowEvent) {}
    public void windowDeiconified(WindowEvent windowEvent) {}
    public void windowIconified(WindowEvent windowEvent)   {}
    /**
     * The order matters: the renderer needs the camera, and target.init runs last so it sees a
     * complete scene and renderer.
     */
    public void windowOpened(WindowEvent windowEvent) {
	camera = initSceneGraph();
        initRenderer(camera);
	target.init();
    }

    public Component    awtComponent;
    Renderer renderer;
    
    public Vector3     getCameraPosition(ReferenceFrame reference){
        return cameraVehicle.getPosition(reference);
    }
    
    /**
     * Takes the third column of the vehicle's axes matrix, which is its local Z axis expressed in
     * the reference frame; TmpCamera uses it as the view direction for an orthographic camera.
     */
    public Vector3  getCameraDirection(ReferenceFrame reference){
        Matrix3d axes = cameraVehicle.getAxes(reference);
        return new Vector3( axes.m02,
                            axes.m12,
                            axes.m22 );
    }

    
    /**
     * Time is measured in the same units as prevTime, which starts from System.currentTimeMillis.
     * The picked visual's parent turns about Z by an angle equal to the elapsed time, and the
     * ground is never spun. A zero or negative step rotates nothing but still updates prevTime.
     */
    public void simulate(double currTime){
        double dt = currTime - prevTime;
        if (dt > 0){
            if (pickedVisual != null && pickedVisual != groundVisual){
                // Assumes the picked visual sits directly under a Transformable; any other parent
                // throws ClassCastException.
                Transformable trans = (Transformable)pickedVisual.getParent();
                trans.rotate(Vector3.Z_AXIS, dt, null);
            }
         }
        prevTime = currTime;
    }
    
    /**
     * Returns the first picked visual, or null when the pick yields no info, a null array or an
     * empty array.
     */
    public Visual  pickVisual(int x, int y){
        PickInfo pickInfo = renderTarget.pick(x, y, true, true);
        if (pickInfo == null)
            return null;
        
        Visual[] visuals = pickInfo.getVisuals();
        if (visuals == null)
            return null;

        if (visuals.length == 0) {
            return null;
        }
        
        return visuals[0];
    }

    /**
     * Unlike pickVisual, never returns null; a missed pick gives an empty list, otherwise the
     * visuals in the order the pick reported them.
     */
    public ArrayList<Visual>  pickVisuals(int x, int y){
        ArrayList<Visual> _visuals = new ArrayList<Visual>();

        PickInfo pickInfo = renderTarget.pick(x, y, true, true);
        if (pickInfo == null)
            return _visuals;
        
        Visual[] visuals = pickInfo.getVisuals();
        if (visuals == null)
            return _visuals;
        
        for( Visual visual: visuals ){
            _visuals.add(visual);
        }
        return _visuals;
    }
            
    /**
     * Renderer callback after a frame is drawn: the overlay is painted on top, and this method
     * disposes the Graphics it was handed.
     */
    public void rendered(Graphics g) {
        target.paintOverlay(g);
        g.dispose();
    }

    /**
     * Needs awtComponent, so it only works after initRenderer.
     */
    public void repaintOverlay(){
        Graphics g = awtComponent.getGraphics();
        target.paintOverlay(g);
        g.dispose();
    }
    
    /**
     * Overrides Component.repaint to redraw through the renderer instead. Both renderers are
     * checked for null because they exist only after their frame's window has opened.
     */
    public void repaint(){
        if (renderer != null)
            renderer.repaint();
        if (Main.second_frame != null && Main.second_frame.renderer != null)
            Main.second_frame.renderer.repaint();
    }
        
    public void lock(){
    };

    public void unlock(){
    };
    
    public  void initRenderer( Camera camera){
        renderer = new Renderer();
        renderTarget = renderer.createRenderTarget();
        awtComponent = renderTarget.getAWTComponent();
        // Widgets are added after the frame is already visible, hence the invalidate and doLayout
        // below to lay them out again.
        add("Center", awtComponent);

        // target must serve as mouse, mouse-motion and key listener for the 3D view.
        awtComponent.addMouseListener(target);
        awtComponent.addMouseMotionListener(target);
        awtComponent.addKeyListener(target);
        
        setMenuBar(new MyMenuBar(target));

        add("South", new Buttons(target));
        add("West", new ToolBar(target));
        
        invalidate();
	doLayout();

        // The camera is attached and this frame registered for rendered callbacks only after the
        // layout is complete.
        renderTarget.addCamera(camera);
        renderTarget.addRendererListener(this);
    }
    
    public TextureMap  loadTextureMap(String dirname){
        // Waits until the image is loaded or has failed; this frame is Main.frame.
        Image img = Cursors.loadImage("samples/media/ground/texture.jpg");
 
        TextureMap textureMap = new TextureMap();
        textureMap.setImage(img);
        return textureMap;
    }

    /**
     * Two steps: the point moves from targetVehicle's frame into cameraVehicle's frame, then the
     * render target projects it to the viewport with the camera.
     */
    public Vector3  local_coords_to_screen_coords(Vector3 localPt, ReferenceFrame targetVehicle){
        Vector3d cameraPt = targetVehicle.transformTo(localPt,cameraVehicle);
        return new Vector3(renderTarget.transformFromCameraToViewport( cameraPt, camera ));
    }

    public Vector3  scene_coords_to_screen_coords(Vector3 localPt ){
        return local_coords_to_screen_coords(localPt, scene);
    }
    
    public Vector3  screen_coords_to_scene_coords(Point p){
        return screen_coords_to_local_coords(p.x, p.y, scene);
    }

    public Vector3  screen_coords_to_local_coords(Point p, ReferenceFrame reference){
        return screen_coords_to_local_coords(p.x, p.y, reference);
    }
    
    /**
     * A null reference means the scene. The pixel is unprojected at a fixed viewport depth of
     * 0.97, so the result is one point on the ray through that pixel rather than a surface hit;
     * callers build rays from the camera position through it.
     */
    public Vector3  screen_coords_to_local_coords(double x, double y, ReferenceFrame reference){
        if (reference == null)
            reference = scene;
        Vector3 viewportPt = new Vector3(x, y, 0.97);
        Vector3 cameraPt = new Vector3(renderTarget.transformFromViewportToCamera(viewportPt, camera));
        return cameraVehicle.transformTo(cameraPt, reference);
    }

    /**
     * Same as above, except the caller supplies the viewport depth in viewportPt's z.
     */
    public Vector3  screen_coords_to_local_coords(Vector3 viewportPt, ReferenceFrame reference){
        if (reference == null)
            reference = scene;
        Vector3 cameraPt = new Vector3(renderTarget.transformFromViewportToCamera(viewportPt, camera));
        return cameraVehicle.transformTo(cameraPt, reference);
    }


    /**
     * Converts a position, not a direction, by placing a temporary Transformable at v in the
     * current frame, reading its position in the target frame, and then detaching it from the
     * scene.
     */
    public Vector3 change_coords(Vector3 v, ReferenceFrame current, ReferenceFrame target){
        Transformable  dammy = new Transformable();
        dammy.setParent(scene);
        dammy.setPosition(v, current);
        Vector3 w = dammy.getPosition(target);
        dammy.setParent(null);
        return w;
    }


    public TmpCamera get_camera(){
        return new TmpCamera();
    }
    /**
     * Adapts this frame's coordinate mappings to the teddy CameraInterface, always in
     * Main.worldVehicle's frame and through Main.frame.
     */
    class TmpCamera implements CameraInterface{
        public Vertex2D       local_coords_to_screen_coords( Vertex v ){
            Vector3 p = Main.frame.local_coords_to_screen_coords( Model.teddyVertex_to_jaliceVector3(v), Main.worldVehicle );
            return new Vertex2D( p.x, p.y );
        }
        public Vertex         screen_coords_to_local_coords( Vertex2D v ){
            return Model.jaliceVector3_to_teddyVertex( Main.frame.screen_coords_to_local_coords( v.x, v.y, Main.worldVehicle ) );
        }
        public Vertex         get_camera_position(){
            return Model.jaliceVector3_to_teddyVertex( Main.frame.cameraVehicle.getPosition(Main.worldVehicle) );
        }
        /**
         * An orthographic camera gives the same view direction for every pixel. A perspective
         * camera gives the normalized vector from the camera position to the pixel's unprojected
         * point.
         */
        public Vector3D       get_camera_lay( Vertex2D v ){
            if (Main.frame.camera instanceof OrthographicCamera){
                return Model.jaliceVector3_to_teddyVector3( Main.frame.getCameraDirection(Main.worldVehicle) );
            } else{
                Vector3 vec = Vector3.subtract(Main.frame.screen_coords_to_local_coords(v.x, v.y, Main.worldVehicle),
                                               Main.frame.cameraVehicle.getPosition(Main.worldVehicle));
                vec.normalize();
                return Model.jaliceVector3_to_teddyVector3( vec );
            }
        }
        public boolean        front_facing( Vertex _base, Vector3D _normal ){
            Vector3 base = Model.teddyVertex_to_jaliceVector3(_base);
            Vector3 normal = Model.teddyVector3_to_jaliceVector3(_normal);
            if (Main.frame.camera instanceof OrthographicCamera){
                // A negative dot product means the normal faces back toward the viewer. For
                // example, a view direction of (0,0,-1) and a normal of (0,0,1) give -1, so the
                // result is true.
                if (Vector3.dotProduct(normal, Main.frame.getCameraDirection(Main.worldVehicle)) < 0){
                    return true;
                } else{
                    return false;
                }
            } else{
                // In perspective, the test uses the vector from the camera to the base point, so
                // the answer depends on where the face lies, not just on its normal.
                Vector3 camera_to_base = Vector3.subtract(base, Main.frame.cameraVehicle.getPosition(Main.worldVehicle));
                if (Vector3.dotProduct( normal, camera_to_base ) < 0)
                    return true;
                else
                    return false;
            }
        }
        /**
         * Uses the face's vertex 0 as the base point.
         */
        public boolean        front_facing( Face face ){
            return front_facing( face.get_vertex(0), face.normal );
        }
    }
}
