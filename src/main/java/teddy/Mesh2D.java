/*
 * Keeps a planar mesh as lists of vertices, edges and faces in which neighbouring faces share one
 * Edge2D. The array constructor makes triangles through get_edge, which reuses an edge already
 * joining two vertices, then set_parameters renumbers every element from zero. Removal cascades: a
 * face drops edges left with no face, and an edge drops endpoints left with no edge. copy
 * duplicates elements first and reconnects them afterwards.
 */
package teddy;

import java.util.ArrayList;
import java.util.List;

/**
Polygon mesh.
*/
public class Mesh2D {
    public java.util.List<Vertex2D> vertices = new ArrayList<Vertex2D>();
    public java.util.List<Edge2D> edges = new ArrayList<Edge2D>();
    public java.util.List<Face2D> faces = new ArrayList<Face2D>();
    public java.util.List patches = new ArrayList();
    double unit_length;
    
    public Vertex2D vertices(int i){return vertices.get(i);}
    public Edge2D edges(int i){return edges.get(i);}
    public Face2D faces(int i){return faces.get(i);}
    
    public void add(Vertex2D vertex){vertices.add(vertex);vertex.index=vertices.size();}
    public void add(Edge2D edge){edges.add(edge);edge.index=edges.size();}
    public void add(Face2D face){faces.add(face);face.index=faces.size();}
    
    public void remove(Vertex2D vertex){vertices.remove(vertex);}
    /**
     * Besides being unlisted, the edge is marked disposed and detached from both endpoints; an
     * endpoint with no edges left is removed too, so no isolated vertex remains.
     */
    public void remove(Edge2D edge) {
        edges.remove(edge);
        edge.disposed = true;
        
        edge.start.remove_edge(edge);
        if(edge.start.edges.size()==0)remove(edge.start);
        edge.end.remove_edge(edge);
        if(edge.end.edges.size()==0)remove(edge.end);
    }
    
    /**
     * Each edge forgets this face, and an edge with neither side face left goes through
     * remove(Edge2D). For triangles A and B sharing edge v1-v2, removing A keeps v1-v2, drops A's
     * other two edges and drops the vertex opposite v1-v2, which had no other edge.
     */
    public void remove(Face2D face) {
        faces.remove(face);
        face.disposed = true;
        for(int i=0;i<face.edges.length;i++){
            Edge2D edge=face.edges[i];
            edge.remove_face(face);
            if(edge.left_face==null && edge.right_face==null){
                remove(edge);
            }
        }
    }
    
    
    public Mesh2D(){}
    
    /**
    Constructs the mesh from the given vertex list and polygon data.
    @param vs : double[vertices][2 or more], only x and y are used
    @param indices : int[triangles x 3]
     */
    public Mesh2D(double[][] vs, int[] indices){
        this();
        
        // create vertex list
        for(int i=0;i<vs.length;i++){
            vertices.add(new Vertex2D(vs[i][0], vs[i][1]));
        }
        
        // create polygon list
        for(int i=0;i<indices.length/3;i++){
            // Each three indices make one triangle, and a trailing one or two indices are ignored
            // by the integer division. A neighbouring triangle naming the same two vertices gets
            // the same Edge2D.
            Edge2D e0=get_edge(indices[i*3+0],indices[i*3+1]);
            Edge2D e1=get_edge(indices[i*3+1],indices[i*3+2]);
            Edge2D e2=get_edge(indices[i*3+2],indices[i*3+0]);
            
            faces.add(new Face2D(e0,e1,e2));
        }
        
        // setup parameters
        set_parameters();
    }
    
    
    /** Tries to find the edge between the vertices in given index.
        Creates and returns it if not found.
     */
    public Edge2D get_edge(int n0, int n1){
        Vertex2D v0=vertices.get(n0);
        Vertex2D v1=vertices.get(n1);
        
        // Searches only the edges of v0, so the cost does not grow with the size of the mesh.
        Edge2D edge=v0.get_common_edge(v1);
        if(edge!=null){
            return edge;
        }else{
            edge = new Edge2D(v0,v1);
            edges.add(edge);
            return edge;
        }
        
    }
    
    /**
     * Unlike the index form, this scans the whole edge list and accepts an edge in either
     * direction; a new edge is registered through add.
     */
    public Edge2D get_edge(Vertex2D v0, Vertex2D v1)
    {
        for(int i=0;i<edges.size();i++){
            Edge2D edge=edges(i);
            if(edge.contains(v0) &&edge.contains(v1)){
                return edge;
            }
        }
        Edge2D new_edge = new Edge2D(v0,v1);
        add(new_edge);
        return new_edge;
    }
    
    /**
     * Sets each index to the element's zero-based list position, closing gaps left by removals.
     */
    public void set_indices(){
        for(int i=0;i<vertices.size();i++)vertices.get(i).index=i;
        for(int i=0;i<edges.size();i++)edges.get(i).index=i;
        for(int i=0;i<faces.size();i++)faces.get(i).index=i;
    }
    
    /**
     * Merges rows with equal x, y and z and remaps the indices, returning {merged vertices, new
     * indices}; the parameter hides the field, so the mesh itself is not changed. Rows need at
     * least three values. For rows (0,0,0), (1,0,0), (0,0,0) and indices {0,1,2}, old_to_new is
     * {0,1,0}, so two rows remain and the indices become {0,1,0}.
     */
    public Object[] stitch(double[][] vertices, int[] indices){
        // make vertex list
        List new_vertices = new ArrayList();
        int[] old_to_new = new int[vertices.length];
        for(int i=0;i<vertices.length;i++){
            double[] v = vertices[i];
            int index = -1;
            for(int j=0;j<new_vertices.size();j++){
                double[] u = (double[])new_vertices.get(j);
                if((v[0] == u[0]) && (v[1] == u[1]) && (v[2] == u[2])){
                    index = j;
                    break;
                }
            }
            if(index == -1){
                index = new_vertices.size();
                new_vertices.add(v);
            }
            old_to_new[i] = index;
        }
        
        vertices = new double[new_vertices.size()][3];
        for(int i=0;i<new_vertices.size();i++)vertices[i] = (double[])new_vertices.get(i);
        
        
        int[] new_indices = new int[indices.length];
        for(int i=0;i<indices.length;i++){
            new_indices[i] = old_to_new[indices[i]];
        }
        indices = new_indices;
        
        Object[] result = {vertices,indices};
        return result;
    }
    
    /**
     * Returns count of the seam edges.
     */
    public int get_seams_size(){
        int size=0;
        for(int i=0;i<edges.size();i++){
            Edge2D edge = edges.get(i);
            if(edge.seam)size++;
        }
        return size;
    }
    
    /**
     * Compares exact coordinates, not identity, so a separate Vertex2D at the same x and y counts
     * as included.
     */
    public boolean include_vertex(Vertex2D v){
        for(int i=0;i<vertices.size();i++){
            Vertex2D vertex = vertices.get(i);
            if(vertex.x==v.x && vertex.y==v.y){
                return true;
            }
        }
        return false;
    }

    
    /**
     * Uses identity, unlike include_vertex.
     */
    public boolean contains(Face2D face){
        for(int i=0;i<faces.size();i++){
            if(faces(i)==face)return true;
        }
        return false;
    }
    
    public Vertex2D get_center_vertex() {
        Vertex2D center = new Vertex2D(0,0);
        for(int i=0;i<vertices.size();i++){
            Vertex2D vertex = vertices.get(i);
            center.add(vertex);
        }
        
        center.multiply_self(1.0/vertices.size());
        
        return center;
    }
    
    /**
     * Picks the face whose get_center is nearest the vertex average; the strict comparison keeps
     * the earliest of equally near faces, and with no faces the new empty Face2D is returned.
     */
    public Face2D get_center_face() {
        Vertex2D center = new Vertex2D(0,0);
        Face2D returnFace = new Face2D();
        
        for(int i=0;i<vertices.size();i++){
            Vertex2D vertex=vertices.get(i);
            center.add(vertex);
        }
        center.multiply_self(1.0/vertices.size());
        
        double min=Double.MAX_VALUE;
        for(int i=0;i<faces.size();i++){
            Face2D face=faces.get(i);
            Vertex2D face_center=face.get_center();
            double d=Vertex2D.distance(center,face_center);
            if(d<min){
                min=d;
                returnFace=face;
            }
        }
        
        return returnFace;
    }
    
    
    public void set_parameters(){
        set_indices();
    }
    
    /**
     * Only prints one line for each edge missing a face on a side, such as a boundary edge;
     * nothing is changed.
     */
    public void check_edges(){
        for(int i=0;i<edges.size();i++){
            Edge2D edge = edges.get(i);
            if(edge.left_face==null || edge.right_face==null){
                System.out.println("edge does not have two polygons");
            }
        }
    }
    
    /**
     * Build-time lists that this class never assigns; postprocess_list_to_array needs _vertices,
     * _edges and _polygons set before it runs.
     */
    protected transient LinkedList tmp_polygons;
    protected transient LinkedList _vertices;
    protected transient LinkedList _edges;
    protected transient LinkedList _polygons;
    
    /**
     * Swaps in new lists filled in order from the build-time lists, then renumbers.
     */
    protected void postprocess_list_to_array() {
        vertices = new ArrayList<Vertex2D>();
        edges = new ArrayList<Edge2D>();
        faces = new ArrayList<Face2D>();
        for (int i=0; i<_vertices.size(); i++) {
            vertices.add((Vertex2D) _vertices.get(i));
        }
        for (int i=0; i<_edges.size(); i++) {
            edges.add((Edge2D)_edges.get(i));
        }
        for (int i=0; i<_polygons.size(); i++) {
            faces.add((Face2D)_polygons.get(i));
        }
        
        set_parameters();
    }
    
    
    /**
     * renew_network runs only after all three lists hold their copies, edges before faces, and the
     * clone is renumbered last.
     */
    public Mesh2D copy(){
        Mesh2D clone = new Mesh2D();
        
        clone.vertices = new ArrayList<Vertex2D>();
        for(int i=0;i<vertices.size();i++)clone.vertices.add(vertices.get(i).copy());
        clone.edges = new ArrayList<Edge2D>();
        for(int i=0;i<edges.size();i++)clone.edges.add(edges.get(i).copy());
        clone.faces = new ArrayList<Face2D>();
        for(int i=0;i<faces.size();i++)clone.faces.add(faces.get(i).copy());
        
        for(int i=0;i<edges.size();i++){
            Edge2D edge = clone.edges.get(i);
            edge.renew_network();
        }
        
        for(int i=0;i<faces.size();i++){
            Face2D face = clone.faces.get(i);
            face.renew_network();
        }
            
        clone.set_parameters();
        
        return clone;
    }
    
    /**
     * Adopts the given objects without copying and, unlike the array constructor, does not
     * renumber them.
     */
    Mesh2D(List _vertices, List _edges, List _polygons){
        this();
        
        for(int i=0;i<_vertices.size();i++){
            vertices.add((Vertex2D)_vertices.get(i));
        }
        for(int i=0;i<_edges.size();i++){
            edges.add((Edge2D)_edges.get(i));
        }
        for(int i=0;i<_polygons.size();i++){
            faces.add((Face2D)_polygons.get(i));
        }
    }
    
    
}
