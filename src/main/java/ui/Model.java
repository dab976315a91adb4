/*
 * Wraps one editable Mesh as a node in the scene graph: a Transformable carries a Visual whose
 * indexed triangle array is rebuilt from the mesh, either flat per face or from the mesh's
 * patches. Models form a tree through parentModel and childrenModels, the constructor mirrors that
 * tree by parenting Transformables, and deletion walks down it. A shared gradient image is
 * generated on first construction, and the texture coordinates built from vertex curvature index
 * into it when curvature display is on. setStyle chooses wireframe or filled rendering from static
 * flags on Main. Further helpers convert between the two vertex and vector types, project strokes
 * onto the z = 0 plane, pick surface points under the cursor, and fold a child's vertices into its
 * parent's frame.
 */
package ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.vecmath.Matrix4d;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.Container;
import scenegraph.IndexedTriangleArray;
import scenegraph.Matrix44;
import scenegraph.TextureMap;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

import teddy.CameraInterface;
import teddy.Face;
import teddy.Mesh;
import teddy.Patch;
import teddy.SurfacePath;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;
import teddy.Vertex2D;

public class Model
{
    public static final Color BODY_COLOR = GLFrame.BODY_COLOR;

    public static final Color WIREFRAME_COLOR = GLFrame.WIREFRAME_COLOR;

    public static final Color ACTIVE_COLOR = GLFrame.ACTIVE_COLOR;

    public static final Color WHITE = Color.WHITE;

    public boolean AUTO_REMESH = true;

    /**
     * The editable mesh that every geometry rebuild reads; the one-argument constructor leaves it
     * null until a caller assigns it.
     */
    Mesh polyhedron;
    int id;

    boolean symmetric = false;

    Vector stroke;


    /**
     * One image shared by all models, created by the first constructor call that finds it null.
     */
    static Image texture_image;

    Model parentModel;


    public void init()
    {
        update();
    }

    /**
     * Builds the chain Transformable, Visual, indexed triangle array under the given container; a
     * null container leaves the model detached. No geometry is built here, so polyhedron has to be
     * set and update or init called before anything is drawn.
     */
    Model (Container parent)
    {
        model_data = new int[][] {
                { -1, -1, 0},
                { -1, 1, 0},
                { 1, -1, 0},

                { -1, 1, 0},
                { 1, 1, 0},
                { 1, -1, 0}
        };

        deleted = false;
        curves = new ArrayList();

        modelVehicle = new Transformable();
        modelVehicle.setParent( parent );

        modelVisual = new Visual();
        modelVisual.setParent( modelVehicle );

        modelITA = new IndexedTriangleArray();
        modelVisual.setGeometry( modelITA );
        modelAppearance = new Appearance();
        modelVisual.setFrontFacingAppearance( modelAppearance );

        if (texture_image == null) generate_texture_image();

        modelTexture = new TextureMap();
        modelTexture.setImage(texture_image);

        modelAppearance.setDiffuseColorMap(modelTexture);
        modelAppearance.setDiffuseColor(BODY_COLOR);
        modelAppearance.setFillingStyle(0);
        modelAppearance.setShadingStyle(0);
    }

    /**
     * Paints one full-width line per row of a 256 by 256 image, so the color depends only on the
     * row. Rows 0 to 127 go from red to green, and rows 128 to 255 go from green to blue.
     * Main.frame's component has to be displayable, because AWT's createImage returns null
     * otherwise.
     */
    static void generate_texture_image()
    {
        texture_image = Main.frame.awtComponent.createImage(256, 256);
        Graphics g = texture_image.getGraphics();
        for ( int i=0; i < 256; i++ )
        {
            if ( i < 128 )
            {
                double t = i / 128.0;
                // The smoothstep 3t^2 - 2t^3 eases the blend and maps 0.5 to 0.5, so row 64 gets
                // red 127 and green 128.
                t = -2 * t * t * t + 3 * t * t;
                // At row 127, t*256 is about 255.95. The int casts truncate toward zero, giving
                // 255 and 0, so the channels stay within the 0..255 that java.awt.Color accepts.
                g.setColor(new java.awt.Color( (int) (255 - t * 256), (int) (t * 256), 0) );
            }
            else
            {
                double t = (i-128) / 128.0;
                t = -2 * t * t * t + 3 * t * t;
                g.setColor(new java.awt.Color(0,(int) (255 - t * 256), (int) (t * 256) ) );
            }
            g.drawLine(0,i, 256, i);
        }
        g.dispose();
    }


    /**
     * Chains to the container constructor with null, then hangs the vehicle under the parent
     * model's vehicle, so the matrix acts relative to that parent. This model is not added to the
     * parent's childrenModels here.
     */
    Model ( Matrix44 matrix, Vector vertices, Vector indices, Vector seams, Vector sharps, Model parentModel )
    {
        this(null);
        modelVehicle.setTransformation(matrix, null);
        if ( parentModel != null ) modelVehicle.setParent( parentModel.modelVehicle );
        this.parentModel = parentModel;

        polyhedron = new Mesh( vertices, indices, seams, sharps );

        update();

    }

    /**
     * The copy shares parentModel, gets a duplicated children vector and a copied mesh, and takes
     * this transformation. Its vehicle has no parent, and its triangle array stays empty until
     * init or update runs on it.
     */
    public Model copy()
    {
        Model model = new Model(null);

        model.parentModel = parentModel;
        model.childrenModels = Util.duplicateVector( childrenModels );
        model.polyhedron = polyhedron.copy();

        model.modelVehicle.setTransformation(this.modelVehicle.getTransformation(null),null);

        return model;

    }

    Vector childrenModels = new Vector();

    public Model getParentModel() { return parentModel; }
    public Model getRootModel()
    {
        // Follows parentModel links upward by recursion until it reaches a model with no parent.
        if ( parentModel == null ) return this;
        else return parentModel.getRootModel();
    }

    /**
     * Returns a pre-order list: this model first, then each child's subtree in childrenModels
     * order. For a root with children A and B, where A has child C, the result is root, A, C, B.
     */
    public Vector get_descendent_models()
    {
        Vector result = new Vector();

        result.addElement(this);

        for ( int i=0; i<childrenModels.size(); i++ )
        {
            Model m = (Model) childrenModels.elementAt(i);
            result = Util.connectVector(result, m.get_descendent_models());
        }

        return result;


    }


    double model_size = 1.2;

    int[][] model_data;

    Transformable modelVehicle;
    Visual modelVisual;
    Appearance modelAppearance;
    IndexedTriangleArray modelITA;

    TextureMap modelTexture;

    boolean deleted;

    Vector3 center;


    public void delete()
    {

        // The flag makes repeated calls return at once, including calls reached again through the
        // tree.
        if ( deleted ) return;

        deleted = true;

        if ( modelVehicle != null ) modelVehicle.setParent(null);

        Main.models.removeElement( this );
        if ( parentModel != null ) parentModel.childrenModels.removeElement( this );

        modelITA.release();

        // When a child's parentModel is this model, its delete removes it from childrenModels.
        // Walking the live vector would then skip elements as it shrinks, so the loop walks a
        // snapshot instead.
        Vector _childrenModels = Util.duplicateVector(childrenModels);

        for ( int i=0; i<_childrenModels.size(); i++ )
        {
            Model m = (Model) _childrenModels.elementAt(i);
            m.delete();
        }

    }



    /**
     * Uses the vertex's own normal, and its x and y as texture coordinates, whereas the static
     * overload encodes curvature instead.
     */
    public Vertex3d teddyVertex_to_jaliceVertex( Vertex v )
    {
        Vertex3d vertex = new Vertex3d(3|4);

        vertex.position.set( v.x, v.y, v.z );
        vertex.normal.set ( v.normal.x, v.normal.y, v.normal.z);
        vertex.textureCoordinate0.set( (float) v.x, (float) v.y );

        return vertex;
    }

    public static Vertex3d teddyVertex_to_jaliceVertex( Vertex v, Vector3D normal )
    {
        Vertex3d vertex = new Vertex3d(3|4);

        vertex.position.set( v.x, v.y, v.z );
        vertex.normal.set ( normal.x, normal.y, normal.z);

        // Curvature is halved and clamped to 0.01..0.99 for the second texture coordinate, while
        // the first is fixed at 0.5. Curvature 1.0 gives 0.5, 3.0 gives 0.99, and any negative
        // value gives 0.01.
        float c = (float) v.curvature / 2;
        if ( c > 0.99f) c = 0.99f; if ( c < 0.01f) c = 0.01f;
        vertex.textureCoordinate0.set( 0.5f, c );

        return vertex;
    }

    /**
     * Writes the same values as the static two-argument conversion, but into an existing Vertex3d,
     * so updateMeshGeometry_patches can refill its array without allocating.
     */
    public Vertex3d set_teddyVertex_to_jaliceVertex( Vertex3d vertex, Vertex v, Vector3D normal )
    {
        vertex.position.set( v.x, v.y, v.z );
        vertex.normal.set(  normal.x, normal.y, normal.z);

        float c = (float) v.curvature / 2;
        if ( c > 0.99f) c = 0.99f; if ( c < 0.01f) c = 0.01f;
        vertex.textureCoordinate0.set( 0.5f,  c );

        return vertex;
    }


    public static Vector3 teddyVertex_to_jaliceVector3( Vertex v )
    {
        return new Vector3( v.x, v.y, v.z );
    }

    public static Vector3 teddyVector3_to_jaliceVector3( Vector3D v )
    {
        return new Vector3( v.x, v.y, v.z );
    }

    public static Vertex jaliceVector3_to_teddyVertex( Vector3 v )
    {
        return new Vertex( v.x, v.y, v.z );
    }

    /**
     * Returns a Vertex, exactly as jaliceVector3_to_teddyVertex does.
     */
    public static Vertex jaliceVector3_to_teddyVector3( Vector3 v )
    {
        return new Vertex( v.x, v.y, v.z );
    }

    public static Vertex jaliceVertex_to_teddyVertex( Vertex3d v )
    {
        return new Vertex( v.position.x, v.position.y, v.position.z );
    }


    /**
     * Projects each Vertex2D onto the plane z = 0 and drops points whose projection is null. The
     * kept points are changed in place: x and y become the projected coordinates, the centroid
     * goes into center, and every point is then shifted by minus the centroid. For projected
     * points (1, 0) and (3, 0), center is (2, 0) and the points become (-1, 0) and (1, 0).
     */
    public Vector screen_coords_to_model_coords( Vector stroke )
    {
        Vector list = new Vector();

        center = new Vector3();
        Plane plane = new Plane( new Vector3(0,0,0), new Vector3(0,0,1) );
        for ( int i=0; i<stroke.size(); i++ )
        {
            Vertex2D p = ( Vertex2D ) stroke.elementAt(i);
            Vector3 pos = plane.project(p.point());

            if ( pos != null )
            {
                center.add(pos);
                p.x = pos.x;
                p.y = pos.y;
                list.addElement(p);
            }

        }

        center.multiply( 1.0 / list.size() );

        Vector2D centerVector = new Vector2D(-center.x,-center.y);
        Enumeration e = list.elements();

        while ( e.hasMoreElements() ) ((Vertex2D) e.nextElement()).add_self(centerVector);

        return list;

    }


    /**
     * Exceptions from the rebuild or the styling are printed and not rethrown, so callers see no
     * failure.
     */
    public void update()
    {
        try
        {
            updateMeshGeometry_patches();
            setStyle();
        }
        catch(Exception e)
        {
            System.out.println(e+"");
            e.printStackTrace();
        }

    }

    /**
     * The curvature branch runs second, so when both flags are on it replaces the wireframe
     * diffuse color with white and attaches the texture.
     */
    public void setStyle()
    {
        if ( Main.wireframe )
        {
            modelAppearance.setShadingStyle(1);
            modelAppearance.setFillingStyle(0);
            modelAppearance.setDiffuseColor( WIREFRAME_COLOR );
        }
        else
        {
            modelAppearance.setShadingStyle(2);
            modelAppearance.setFillingStyle(1);
            modelAppearance.setDiffuseColor( BODY_COLOR );
        }

        if ( Main.show_curvature )
        {
            modelAppearance.setDiffuseColorMap(modelTexture);
            modelAppearance.setDiffuseColor(WHITE);
        }
        else
        {
            modelAppearance.setDiffuseColorMap(null);
        }
    }

    static int count = 0;

    /**
     * Flat rebuild straight from polyhedron: each face gets three unshared vertices, each carrying
     * the normal that get_sharp_normal returns for that face.
     */
    public void updateMeshGeometry()
    {
        Vertex3d[] modelVertices = new Vertex3d[ polyhedron.faces.size() * 3 ];
        int[] modelIndices = new int[ polyhedron.faces.size() * 3 ];


        for (int i = 0; i < polyhedron.faces.size(); i++)
        {
            Face face = polyhedron.faces(i);

            for (int j = 0; j < 3; j++)
            {
                Vertex v = face.get_vertex(j);
                Vector3D normal = v.get_sharp_normal(face);
                modelVertices[i * 3 + j] = Model.teddyVertex_to_jaliceVertex( v, normal );
                modelIndices[ i * 3 + j ] = i * 3 + j;
            }
        }

        modelITA.setVertices( modelVertices );
        modelITA.setIndices( modelIndices );
    }


    /**
     * Builds patches on first use, recomputes normals in every patch mesh, then writes all patch
     * triangles into one vertex array. The existing arrays are reused when the slot count, three
     * per face, is unchanged; patches of 10 and 5 faces need 45 slots. Indices are identity, so
     * they are passed to the triangle array only after a reallocation.
     */
    public void updateMeshGeometry_patches()
    {
        if ( polyhedron.patches == null ) polyhedron.patches = Patch.init_patches(polyhedron);

        int total_face_count = 0;


        for (int i = 0; i < polyhedron.patches.size(); i++)
        {
            Mesh mesh = polyhedron.patches.get(i).mesh;
            total_face_count += mesh.faces.size();

            mesh.set_normals();
        }


        // using indexed triangle array

        Vertex3d[] modelVertices = modelITA.getVertices();
        int[] modelIndices = modelITA.getIndices();

        boolean update_indices = false;

        if ( modelVertices == null || modelVertices.length != total_face_count * 3 )
        {
            modelVertices = new Vertex3d[ total_face_count * 3 ];
            modelIndices = new int[ total_face_count * 3 ];
            update_indices = true;
        }


        int index = 0;
        for (int k = 0; k < polyhedron.patches.size(); k++)
        {
            Mesh mesh = polyhedron.patches.get(k).mesh;
            for (int i = 0; i < mesh.faces.size(); i++)
            {
                Face face = mesh.faces(i);

                for (int j = 0; j < 3; j++)
                {
                    Vertex v = face.get_vertex(j);

                    // A missing corner is reported and replaced by a vertex at the origin with
                    // normal (1, 0, 0), so the slot is still filled and the count stays at three
                    // per face.
                    if ( v == null )
                    {
                        System.out.println("error in Model.updateMeshGeometry_patches()");
                        v = new Vertex(0, 0, 0);
                        v.normal = new Vector3D(1,0,0);
                    }

                    Vector3D normal = v.normal;

                    // Reused slots are overwritten in place, and null slots, such as those after a
                    // reallocation, get a fresh Vertex3d.
                    if ( modelVertices[index] == null )   modelVertices[index] = teddyVertex_to_jaliceVertex( v, normal );
                    else      set_teddyVertex_to_jaliceVertex(modelVertices[index], v, normal );

                    modelIndices[ index ] = index; index++;
                }
            }
        }

        modelITA.setVertices( modelVertices );
        if ( update_indices ) modelITA.setIndices( modelIndices );

    }

    static int ccount = 0;


    /**
     * Cursor position and face of the last successful pick, used as the starting hint in follow
     * mode; a failed pick leaves them unchanged.
     */
    Point pick_localPt_prev_p;
    Face pick_localPt_prev_polygon;

    SurfacePath surfacePath;


    SurfaceLine surfaceLine;

    ArrayList curves;


    public Vector3[] pick_localPt( Point p )
    {
        return pick_localPt( p, false );
    }

    public Vector3[] pick_localPt_follow( Point p )
    {
        return pick_localPt( p, true );
    }

    /**
     * Builds a new SurfacePath over polyhedron with the current camera on every call; this local
     * is separate from the surfacePath field, which stays unchanged. Returns the hit point and its
     * face's normal as the mesh stores them, or null when nothing is hit.
     */
    public Vector3[] pick_localPt( Point p, boolean follow )
    {

        CameraInterface camera = get_camera();



        SurfacePath surfacePath = new SurfacePath(polyhedron, camera);

        Object[] result;

        if ( follow )
        {
            result = surfacePath.pick( p, pick_localPt_prev_p, pick_localPt_prev_polygon );
        }
        else
        {
            result = surfacePath.pick( p );
        }

        if ( result == null ) return null;


        Vertex v = (Vertex) result[0];


        Vector3D normal = ((Face) result[1]).normal;

        pick_localPt_prev_p = p;
        pick_localPt_prev_polygon = (Face) result[1];

        Vector3[] results = {  teddyVertex_to_jaliceVector3( v ),  teddyVector3_to_jaliceVector3( normal )} ;

        return results;

    }

    public CameraInterface get_camera()
    {
        return Main.frame.get_camera();
    }

    /**
     * Each call replaces surfaceLine, and its visual hangs under this model's vehicle so that it
     * moves with the model.
     */
    public void addSurfaceLine( SurfacePath surfacePath, Color color )
    {
        surfaceLine = new SurfaceLine( this, surfacePath );

        surfaceLine.lineVisual.setParent( modelVehicle );
    }



    public Vector3 getNormal(int n)
    { return new Vector3(polyhedron.faces(n).normal.x, polyhedron.faces(n).normal.y, polyhedron.faces(n).normal.z);    }


    /**
     * Sums (prev.y + next.y)(next.x - prev.x) over each edge of the closed stroke, starting with
     * the edge from the last point to the first, and reverses the stroke when the sum is negative.
     * For the square (0,0), (1,0), (1,1), (0,1), only the edge from (1,1) to (0,1) contributes,
     * (1+1)(0-1) = -2, so the reversed order is returned. The stroke must be non-empty and hold
     * Points.
     */
    public static Vector adjust_stroke_direction( Vector stroke )
    {
        double total_area = 0.0;

        Point prev = (Point) stroke.elementAt(stroke.size()-1);

        for ( int i=0; i<stroke.size(); i++ )
        {
            Point next = (Point) stroke.elementAt(i);

            total_area += (prev.y + next.y) * (next.x-prev.x);

            prev = next;
        }

        if ( total_area < 0 )  return Util.reverseVector(stroke);
        else   return stroke;

    }

    /**
     * Order matters: the child's vertices are first rewritten into its parent's frame, then this
     * model is rebuilt, and only then is the child deleted, which detaches it and releases its
     * triangle array. A stored surfacePath is drawn again as a sharp line afterwards.
     */
    public void merge(Model child)
    {
        child.map_to_parent_coords();
        this.init();
        child.delete();

        if ( surfacePath != null ) addSurfaceLine( surfacePath, SurfaceLine.SHARP );
    }

    /**
     * Needs a non-null parentModel. Each vertex is carried from this vehicle's frame into the
     * parent's, then mesh parameters and geometry are rebuilt. The local transformation is reset
     * to identity so that the transform now baked into the vertices is not applied a second time.
     */
    public void map_to_parent_coords()
    {
        for ( int i=0; i<polyhedron.vertices.size(); i++ )
        {
            Vertex v = polyhedron.vertices(i);
            Vector3 u = teddyVertex_to_jaliceVector3(v);
            u = Main.frame.change_coords(u, modelVehicle, parentModel.modelVehicle);
            v.warp(jaliceVector3_to_teddyVertex(u));
        }

        polyhedron.set_parameters();
        update();

        Matrix4d identity = new Matrix4d();
        identity.setIdentity();
        this.modelVehicle.setLocalTransformation(identity);
    }

    public Vector getVertices()
    {
        return polyhedron.getVertices();
    }

    public Vector getIndices()
    {
        return polyhedron.getIndices();
    }
    
    
    public int getVertexCount()
    {
        return polyhedron.vertices.size();
    }
    
    public int getTriangleCount()
    {
        return polyhedron.faces.size();
    }

    public Vector getSeams()
    {
        return polyhedron.getSeams();
    }

}
