/*
 * Draws a triangle mesh from both sides by keeping two visuals under one shared Transformable. The
 * front visual gets each triangle as given, and the back visual gets the same triangle with its
 * corners reversed and its normal pointing the other way. Geometry comes either from a Mesh, using
 * per-face sharp normals, or from a list of vertex triples, using each vertex's stored normal.
 * Either way, every triangle gets three unshared vertices and an identity index list. Both
 * appearances are set together from the static wireframe flag, and showing or hiding the pair only
 * reparents the shared Transformable.
 */
package ui;

import java.util.ArrayList;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.IndexedTriangleArray;
import scenegraph.Transformable;
import scenegraph.Vertex3d;
import scenegraph.Visual;

import teddy.Face;
import teddy.Mesh;
import teddy.Vector3D;
import teddy.Vertex;

public class MeshVisaul
{
    public static double unit_length = 0.1;
    /**
     * Common parent of the front and back visuals, so transforming or reparenting it moves both
     * together.
     */
    Transformable vehicle = new Transformable();

    Visual visual = new Visual();
    Appearance appearance;

    IndexedTriangleArray modelITA;
    
    Visual visual_back;
    Appearance appearance_back;

    IndexedTriangleArray modelITA_back;
 
    /**
     * Both visuals are parented before any geometry exists, so nothing is drawn until an update
     * call fills their triangle arrays.
     */
    MeshVisaul()
    {
        visual.setParent( vehicle );
        modelITA = new IndexedTriangleArray();
        visual.setGeometry( modelITA );

        appearance = new Appearance();
        visual.setFrontFacingAppearance( appearance );


        visual_back = new Visual();
        visual_back.setParent( vehicle );
        modelITA_back = new IndexedTriangleArray();
        visual_back.setGeometry( modelITA_back );
        appearance_back = new Appearance();
        visual_back.setFrontFacingAppearance( appearance_back );

        set_appearance();
    }

    /**
     * Appearance is reapplied here so that a change to the static wireframe flag made since
     * construction takes effect when the mesh is shown again.
     */
    public void addToScenegraph (Transformable parent)
    {
        vehicle.setParent(parent);

        set_appearance();
    }

    /**
     * Detaching keeps the geometry, so a later addToScenegraph shows the same mesh without another
     * update.
     */
    public void removeFromScenegraph ()
    {
        if (vehicle != null)
        {
            vehicle.setParent(null);
        }
    }
    /**
     * Shared by all instances and read only in set_appearance, so toggling it changes nothing
     * until that method runs again.
     */
    static boolean wireframe = false;
    
    void set_appearance()
    {
        appearance_back.setDiffuseColor( new Color(0.8, 0.8, 1.0) );
        appearance.setDiffuseColor( new Color(0.8, 0.8, 1.0) );
        
        appearance.setShadingStyle(2);
        appearance_back.setShadingStyle(2);
        
        if ( wireframe )
        {
            appearance.setFillingStyle(0);
            appearance_back.setFillingStyle(0);
        }
        else
        {
            appearance.setFillingStyle(1);
            appearance_back.setFillingStyle(1);
        }
        visual.setFrontFacingAppearance( appearance );
        visual_back.setFrontFacingAppearance( appearance_back );
    }

    public void update(Mesh polyhedron)
    {
        update_geometry(polyhedron);
    }

    /**
     * A null mesh returns early and leaves the previous geometry in place. Each face fills three
     * consecutive slots, so face 2, corner 1 lands in slot 2*3+1 = 7, and the index array just
     * counts 0, 1, 2 and so on.
     */
    public void update_geometry(Mesh polyhedron)
    {
        if ( polyhedron == null ) return;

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
        
        
        Vertex3d[] modelVertices_back = new Vertex3d[ polyhedron.faces.size() * 3 ];
        
        int[] modelIndices_back = new int[ polyhedron.faces.size() * 3 ];
        for (int i = 0; i < polyhedron.faces.size(); i++)
        {
            Face face = polyhedron.faces(i);
            
            for (int j = 0; j < 3; j++)
            {
                // Reading corners 2, 1, 0 reverses the winding, and the negated normal makes the
                // back copy shade as the other side of the same face.
                Vertex v = face.get_vertex(2-j);
                Vector3D normal = v.get_sharp_normal(face);
                normal = Vector3D.multiply(normal, -1.0);
                modelVertices_back[i * 3 + j] = Model.teddyVertex_to_jaliceVertex( v, normal );
                modelIndices_back[ i * 3 + j ] = i * 3 + j;
            }
        }
        
        modelITA_back.setVertices( modelVertices_back );
        modelITA_back.setIndices( modelIndices_back );
        return;


    }

    /**
     * Uses the same slot layout as update_geometry, but the normal is each vertex's stored normal:
     * the front copy uses it negated, and the back copy uses it unchanged with the corners
     * reversed. Only the first three entries of each array are read.
     */
    public void update(ArrayList<Vertex[]> triangles)
    {
        
        Vertex3d[] modelVertices = new Vertex3d[ triangles.size() * 3 ];
        int[] modelIndices = new int[ triangles.size() * 3 ];
        

        for (int i = 0; i < triangles.size(); i++)
        {
            Vertex[] face = triangles.get(i);
            
            for (int j = 0; j < 3; j++)
            {
                Vertex v = face[j];
                Vector3D normal = Vector3D.multiply(v.normal, -1.0);
                modelVertices[i * 3 + j] = Model.teddyVertex_to_jaliceVertex( v, normal );
                modelIndices[ i * 3 + j ] = i * 3 + j;
            }
        }
        
        modelITA.setVertices( modelVertices );
        modelITA.setIndices( modelIndices );
        
        
        Vertex3d[] modelVertices_back = new Vertex3d[ triangles.size() * 3 ];
        int[] modelIndices_back = new int[ triangles.size() * 3 ];

        for (int i = 0; i < triangles.size(); i++)
        {
            Vertex[] face = triangles.get( i);
            
            for (int j = 0; j < 3; j++)
            {
                Vertex v = face[2-j];
                Vector3D normal = v.normal;
                modelVertices_back[i * 3 + j] = Model.teddyVertex_to_jaliceVertex( v, normal );
                modelIndices_back[ i * 3 + j ] = i * 3 + j;
            }
        }
        
        modelITA_back.setVertices( modelVertices_back );
        modelITA_back.setIndices( modelIndices_back );
        
        
    }
    
}
