/*
 * Reads and writes meshes in an obj-like text form in which each mesh is a block ending in
 * "</mesh>" that holds v, vt and f lines plus #seam and attachment lines. load parses the first
 * block as the main mesh and each later "<mesh>" block as a submesh. It then ties submesh
 * vertices, edges and faces to their main-mesh counterparts and marks the main edges under each
 * submesh boundary with one shared Seam. save renumbers and writes the main mesh and then its
 * submeshes in the same layout.
 */
package teddy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/** Obj file I/O.
*/
public class ObjFileHandler{
    /** Loads an '.obj' file. Returns null if reading fails.
    */
    public static Mesh load(String filename){
        // A missing or unreadable file is printed as an error and gives null; a malformed number
        // is not an IOException and propagates.
        Mesh mesh = null;
        try(FileInputStream fis = new FileInputStream(filename)){
            BufferedReader r = new BufferedReader(new InputStreamReader(fis));
            mesh = load(r);
            r.close();
        }catch(IOException e){System.out.println("Error in ObjFile.load()");}
        return mesh;
    }
    
    /** Reads '.obj' format from "BufferedReader".
    @throws IOException
    */
    public static Mesh load(BufferedReader in) throws IOException{
        // The first block, up to the first "</mesh>" line or the end of input, becomes the main
        // mesh; a leading "<mesh>" line written by save is skipped because its first token matches
        // no keyword.
        Mesh mesh = load_sub(in);
        mesh.submeshes = new ArrayList<Mesh>();
        // child meshes
        while(true){
            String line = in.readLine();
            if(line == null)break;
            
            // Every later "<mesh>" block becomes a submesh whose elements are linked back to the
            // main mesh.
            if(line.equals("<mesh>")){
                // submesh
                Mesh submesh=load_sub(in);
                mesh.submeshes.add(submesh);
                // find corresponding vertices and faces
                for(Vertex v:submesh.vertices){
                    for(Vertex original_v:mesh.vertices){
                        if(Vertex.distance2(v, original_v)==0){
                            v.original_vertex = original_v;
                            break;
                        }
                    }
                }
                // An edge's original is the main edge joining the originals of its two endpoints.
                for(Edge edge:submesh.edges){
                    edge.original_edge = edge.start.original_vertex.get_common_edge(edge.end.original_vertex);
                }
                // Matching is positional: the face's edges 0, 1 and 2 must map onto the main
                // face's edges 0, 1 and 2 in that order.
                for(Face face:submesh.faces){
                    for(Face original_face:mesh.faces){
                        if(face.edges[0].original_edge == original_face.edges[0] && face.edges[1].original_edge == original_face.edges[1] && face.edges[2].original_edge == original_face.edges[2]){
                            face.original_face = original_face;
                            break;
                        }
                    }
                }
                
                // one seam for submesh
                Seam seam = new Seam();
                for(Edge edge:submesh.edges){
                    if(edge.left_face==null || edge.right_face==null){
                        edge.original_edge.seam = seam;
                    }
                }
            }
        }
        
        return mesh;
    }
    
    /**
     * Reads lines until "</mesh>" or the end of input, collecting raw numbers per keyword, then
     * builds the Mesh and applies uvs and attachments. Lines whose first token is unknown,
     * including "<mesh>", are ignored.
     */
    public static Mesh load_sub(BufferedReader in) throws IOException{
        Vector vertices = new Vector();
        Vector faces  = new Vector();
        Vector uvs = new Vector();
        Vector seams = new Vector();
        Vector attachments_face = new Vector();
        Vector attachments_edge = new Vector();
        
        while(true){
            String line = in.readLine();
            if(line==null || line.equals("</mesh>"))break;
            
            StringTokenizer st = new StringTokenizer(line);
            if(st.hasMoreTokens()){
                String head = st.nextToken();
                if(head.equals("v")){
                    double x = new Double(st.nextToken()).doubleValue();
                    double y = new Double(st.nextToken()).doubleValue();
                    double z = new Double(st.nextToken()).doubleValue();

                    double[] xyz = {x,y,z};
                    vertices.addElement(xyz);
                }else if(head.equals("vt")){
                    double x = new Double(st.nextToken()).doubleValue();
                    double y = new Double(st.nextToken()).doubleValue();
                    
                    double[] xy = {x,y};
                    uvs.addElement(xy);
                }else if(head.equals("f")){
                    // Only the first three vertex references are read, and any text from the first
                    // slash onward is dropped; 1-based file indices become 0-based. For "f 3/7 1
                    // 2", is becomes {2, 0, 1}.
                    int[] is = new int[3];
                    for(int j=0;j<3;j++){
                        String token = st.nextToken();
                        int i = token.indexOf("/");
                        if(i != -1){
                            token = token.substring(0, i);
                        }
                        
                        int index = new Integer(token).intValue() - 1;
                        
                        is[j] = index;
                    }
                    faces.addElement(is);
                }else if(head.equals("#seam")){
                    // #seam holds pairs of 1-based vertex indices, one pair per seam edge.
                    while(st.hasMoreTokens()){
                        int start = new Integer(st.nextToken()).intValue() - 1;
                        int end = new Integer(st.nextToken()).intValue() - 1;
                        seams.addElement(new int[]{start, end});
                    }
                }else if(head.equals("#attachment_face")){
                    // Attachment indices are used as written, with no 1 subtracted; save writes
                    // them 0-based, unlike f and #seam.
                    while(st.hasMoreTokens()){
                        int v = new Integer(st.nextToken());
                        int f = new Integer(st.nextToken());
                        double c0 = new Double(st.nextToken());
                        double c1 = new Double(st.nextToken());
                        double c2 = new Double(st.nextToken());
                        attachments_face.addElement(new double[]{v, f, c0, c1, c2});
                    }
                }else if(head.equals("#attachment_edge")){
                    while(st.hasMoreTokens()){
                        int v = new Integer(st.nextToken());
                        int start= new Integer(st.nextToken());
                        int end = new Integer(st.nextToken());
                        double c0 = new Double(st.nextToken());
                        double c1 = new Double(st.nextToken());
                        attachments_edge.addElement(new double[]{v, start, end, c0, c1});
                    }
                }
            }
        }
        
        Mesh mesh = new Mesh(vertices, faces, seams, new Vector());
        
        // additional information such as uvs
        for(int i=0;i<mesh.vertices.size();i++){
            Vertex v = mesh.vertices(i);
            // Needs one vt line per vertex, in vertex order; fewer vt lines than v lines makes
            // uvs.get fail.
            double[] uv = (double[])uvs.get(i);
            v.uv.x = uv[0];
            v.uv.y = uv[1];
        }
        
        // set attachments
        for(double[] attachment:(java.util.List<double[]>)attachments_face){
            Vertex v = mesh.vertices((int)attachment[0]);
            Face f = mesh.faces((int)attachment[1]);
            v.attachment = new Attachment(
                                f,
                                attachment[2], attachment[3], attachment[4]);
        }
        for(double[] attachment:(java.util.List<double[]>)attachments_edge){
            Vertex v = mesh.vertices((int)attachment[0]);
            Vertex start = mesh.vertices((int)attachment[1]);
            Vertex end = mesh.vertices((int)attachment[2]);
            // The file's coordinates follow the written start-to-end order and are swapped if the
            // mesh edge runs the other way. For "#attachment_edge 5 2 7 0.3 0.7" with an edge
            // whose start is vertex 7, the attachment gets 0.7 then 0.3.
            Edge edge = start.get_common_edge(end);
            if(edge.start==start){
                v.attachment = new Attachment(
                                edge, 
                                attachment[3], attachment[4]);
            }else{
                v.attachment = new Attachment(
                                edge, 
                                attachment[4], attachment[3]);
            }
        }
        
        return mesh;
    }
    
    /** Writes in '.obj' format.
    @throws IOException
    */
    public static void save(Mesh mesh, String filename) throws IOException{
        // The main mesh is renumbered here, and save_sub renumbers each mesh again, so indices in
        // every block are local to that block's mesh.
        try(BufferedWriter out = new BufferedWriter(new FileWriter(filename))){
            mesh.set_indices();
            
            save_sub(mesh, out);
            for(Mesh submesh:mesh.submeshes){
                save_sub(submesh, out);
            }
            
            out.flush();
            out.close();
        }
    }
    public static void save_sub(Mesh mesh, BufferedWriter out) throws IOException{
        // index
        mesh.set_indices();
        
        // write
        // header
        out.write("<mesh>");
        out.newLine();
        
        // vertex
        for(Vertex v:mesh.vertices){
            String line = "v "+v.x+" "+v.y+" "+v.z;
            out.write(line);
            out.newLine();
        }
        // uv
        for(Vertex v:mesh.vertices){
            // vt lines follow the same vertex order, so the i-th vt belongs to the i-th v, as
            // load_sub expects.
            String line = "vt "+v.uv.x+" "+v.uv.y;
            out.write(line);
            out.newLine();
        }
        
        // face
        for(Face face:mesh.faces){
            // Faces are written as three 1-based vertex indices with no uv or normal references.
            String line="f " + (face.get_vertex(0).index+1)
                        +" "+ (face.get_vertex(1).index+1)
                        +" "+ (face.get_vertex(2).index+1);
            out.write(line);
            out.newLine();
        }
        
        // seam
        String line="#seam";
        // The #seam line is written even when no edge is on a seam, listing each seam edge as a
        // 1-based start and end pair.
        for(Edge edge:mesh.edges){
            if(edge.on_seam()){
                line+=" "+(edge.start.index+1)+" "+(edge.end.index+1);
            }
        }
        out.write(line);
        out.newLine();
        
        // attachment
        for(Vertex v:mesh.vertices){
            // Attachment indices are written 0-based, matching how load_sub reads them back; an
            // attachment with no face is written as an edge attachment.
            if(v.attachment!=null){
                String line1="";
                if(v.attachment.face!=null){
                    line1="#attachment_face "+(v.index)+" "+v.attachment.face.index+" "+v.attachment.coords[0]+" "+v.attachment.coords[1]+" "+v.attachment.coords[2];
                }else{
                    line1="#attachment_edge "+(v.index)+" "+v.attachment.edge.start.index+" "+v.attachment.edge.end.index+" "+v.attachment.coords[0]+" "+v.attachment.coords[1];
                }
                out.write(line1);
                out.newLine();
            }
        }
        
        // footer
        out.write("</mesh>");
        out.newLine();
    }
}
