/*
 * Splits a mesh's faces into patches, each a set of faces connected across edges that are not
 * sharp, and gives every patch its own Mesh of PatchVertex, PatchEdge and PatchFace copies that
 * link back to the source elements. init_patches refreshes indices, flood-fills faces into patches
 * and calls create_mesh_structure. That method fills per-call lookup arrays so that corners and
 * edges shared inside a patch are built once, while those along sharp or open edges are split per
 * side. The two update methods copy positions between each patch mesh and its source vertices in
 * either direction.
 */
package teddy;

import java.util.ArrayList;

public class Patch
{
    /**
     * Scale value passed on through set and copy; no other member here reads it.
     */
    double unit_length = 1.0;

        public void set(Patch patch)
    {
        this.unit_length = patch.unit_length;
    }

    /**
     * Caches the result of copy so repeated calls return the same Patch.
     */
    Patch child = null;

    public Mesh mesh;

    /**
     * The first call creates a Patch that carries only unit_length (its mesh stays null) and
     * stores it in child; later calls return that same object. The local variable shadows the
     * field, so the assignment to this.child is what fills the cache.
     */
    public Patch copy()
    {
        // Have we been already copied?
        if ( child == null)
           {
            // Create a child body.
            Patch child = new Patch();
            child.unit_length = unit_length;

            this.child = child;
           }

        // Return the one and only child.
        return child;
    }

    // create patches
    public static ArrayList    init_patches( Mesh body_mesh )
    {
        // Indices are refreshed first because create_mesh_structure sizes and addresses its lookup
        // arrays by edge and face index.
        body_mesh.set_indices();
        ArrayList patches = new ArrayList();

        // clear the patch of all polygons
        for ( int i = 0; i < body_mesh.faces.size(); ++i )
            body_mesh.faces(i).patch = null;

        // generate non-smooth patches
        for ( int i = 0; i < body_mesh.faces.size(); ++i )
        {
            Face polygon = body_mesh.faces(i);

            // Every face was reset to null above, so a face still without a patch here starts a
            // new one. Faces reached by an earlier flood fill are skipped, which gives each face
            // exactly one patch.
            if ( polygon.patch == null )
            {
                Patch new_patch = new Patch();
                ArrayList polygon_pointer_list = new ArrayList();
                propagate_patch( new_patch, polygon, polygon_pointer_list );
                new_patch.create_mesh_structure( body_mesh , polygon_pointer_list);

                patches.add(new_patch);
            }
        }

        return patches;
    }

    /**
     * Depth-first flood fill that marks origin, adds it to the list, then recurses into each
     * neighbour across a non-sharp edge that has a face on the other side and no patch yet.
     * Marking before recursing stops faces from being revisited, so a patch ends only at sharp
     * edges and open boundaries.
     */
    static void propagate_patch( Patch new_patch, Face origin, ArrayList polygon_pointer_list )
    {
        origin.patch = new_patch;
        polygon_pointer_list.add(origin);

        for ( int i = 0; i < 3; ++i )
        {
            Edge e = origin.edges[i];
            Face neighbor_face = e.get_the_other_polygon( origin );

            if ( neighbor_face != null &&
                 neighbor_face.patch == null &&
                 !e.sharp )
            {
                propagate_patch(new_patch, neighbor_face, polygon_pointer_list);
            }
        }
    }

    /**
     * Builds this patch's mesh from its faces in list order. The vertex map is keyed by face
     * corner, face.index*3 + corner order (corner 2 of face 4 is slot 14), so one source vertex
     * can map to different PatchVertex copies on different sides of a crease.
     */
    public void create_mesh_structure(Mesh src_mesh, ArrayList polygons)
    {
        mesh = new Mesh();

        PatchEdge[] map_edge_index_to_patchedge = new PatchEdge[src_mesh.edges.size()];
        PatchVertex[] map_vertex_subindex_to_patchvertex = new PatchVertex[src_mesh.faces.size()*3];
            // map_vertex_subindex = face_order(index)*3 + vertex_order

        // create patchedges
        for (int i=0;i<polygons.size();i++)
        {
            // for each polygons, create 3 edges
            Face polygon = (Face)polygons.get(i);

            PatchEdge[] es = new PatchEdge[3];

            for (int j=0;j<3;j++)
            {
                Edge e = polygon.edges[j];
                es[j] = get_patch_edge(e, map_edge_index_to_patchedge, polygon, map_vertex_subindex_to_patchvertex);
            }

            // create polygon using 3 patchedges
            PatchFace p = new PatchFace(es[0], es[1], es[2]);
            p.parent_face = polygon;
            mesh.append(p);
        }
    }
    /**
     * A stored PatchEdge is reused only for an edge that is not sharp and has a face on both
     * sides; otherwise a fresh one is made and overwrites the map slot. A sharp edge therefore
     * gets its own PatchEdge each time a patch face uses it, with ends taken from that face's
     * corner slots.
     */
    public PatchEdge get_patch_edge(Edge e, PatchEdge[] map_edge_index_to_patchedge, Face polygon, PatchVertex[] map_vertex_subindex_to_patchvertex)
    {
        if (!e.sharp &&
            (e.get_another_polygon(polygon) != null) &&
            map_edge_index_to_patchedge[e.index]!=null)
        {
            // if e has two faces and not sharp just use it
            return map_edge_index_to_patchedge[e.index];
        }

        PatchVertex start;
        PatchVertex end;

        start = get_patch_vertex(e.start, polygon, map_vertex_subindex_to_patchvertex);
        end = get_patch_vertex(e.end, polygon, map_vertex_subindex_to_patchvertex);

        PatchEdge patchedge = new PatchEdge(start, end);
        patchedge.parent_edge = e;
        patchedge.seam = e.seam;
        map_edge_index_to_patchedge[e.index] = patchedge;
        mesh.append(patchedge);

        return patchedge;
    }


    /**
     * Returns the PatchVertex already registered for this face corner. Otherwise it creates one
     * copying position, normal, fixed and prescribed_normal, and registers it for every (vertex,
     * face) pair from get_vertex_face_pairs, so later faces around the same corner reuse it.
     */
    public PatchVertex get_patch_vertex(Vertex v, Face polygon, PatchVertex[] map_vertex_subindex_to_patchvertex)
    {
        if (map_vertex_subindex_to_patchvertex[polygon.index*3+polygon.get_vertex_index(v)] != null)
            return map_vertex_subindex_to_patchvertex[polygon.index*3+polygon.get_vertex_index(v)];

        PatchVertex pv = new PatchVertex(v.x, v.y, v.z);
        pv.normal = v.normal;
        pv.parent_vertex = v;
        pv.fixed = v.fixed;
        pv.prescribed_normal = v.prescribed_normal;
        mesh.append(pv);

        // register the vertex for all polygons reachable without crossing a sharp edge

        ArrayList list = get_vertex_face_pairs(v, polygon);
        for (int i=0;i<list.size();i++)
        {
            Object[] pack = (Object[])list.get(i);
            Vertex vertex = (Vertex) pack[0];
            Face face = (Face) pack[1];

            map_vertex_subindex_to_patchvertex[face.index*3+face.get_vertex_index(vertex)] = pv;
        }

        return pv;
    }

    /**
     * For a vertex not on a sharp edge, all faces from v.polygons() share one copy; otherwise only
     * the fan reachable from polygon without crossing a sharp edge does.
     */
    public ArrayList get_vertex_face_pairs(Vertex v, Face polygon)
    {
        ArrayList pairs = new ArrayList();
        if (!v.on_sharp())
        {
            ArrayList ps = v.polygons();
            for (int i=0;i<ps.size();i++)
            {
                Object[] pack = {v, ps.get(i)};
                pairs.add(pack);
            }

            return pairs;
        }

        get_vertex_face_pairs_sub(v, polygon, null, pairs);

        return pairs;
    }

    /**
     * Walks the fan around v: records (v, p), then crosses into the other face of each edge of p
     * that contains v, is not sharp and is not the edge just crossed. Excluding prev_edge keeps
     * the walk from stepping straight back; it stops at sharp edges and open boundaries.
     */
    public void get_vertex_face_pairs_sub(Vertex v, Face p, Edge prev_edge, ArrayList pairs)
    {
        Object[] pack = {v, p};
        pairs.add(pack);

        for (int i=0;i<3;i++)
        {
            Edge e = p.edges[i];
            if (e.contain(v) && e != prev_edge)
                if (!e.sharp)
                {
                    Face another_p = e.get_another_polygon(p);
                    if (another_p!=null)
                        get_vertex_face_pairs_sub(v, another_p, e, pairs);
                }
        }
    }

    /**
     * Builder keyed by source index alone: one PatchVertex per source vertex and one PatchEdge per
     * source edge of the given faces, so nothing is split along sharp edges. It gathers the edges,
     * then their vertices, deduplicating with boolean arrays sized to the source mesh.
     */
    public void _create_mesh_structure(Mesh src_mesh, ArrayList polygons)
    {
        ArrayList edges = new ArrayList();
        boolean[] check_edge_set = new boolean[src_mesh.edges.size()];
        // set edge list
        for (int i=0;i<polygons.size();i++)
        {
            Face polygon = (Face)polygons.get(i);
            for (int j=0;j<3;j++)
            {
                Edge edge = polygon.edges[j];
                if (!check_edge_set[edge.index])
                {
                    check_edge_set[edge.index] = true;
                    edges.add(edge);
                }
            }
        }

        // set vetex list
        ArrayList vertices = new ArrayList();
        boolean[] check_vertex_set = new boolean[src_mesh.vertices.size()];
        for (int i=0;i<edges.size();i++)
        {
            Edge edge = (Edge)edges.get(i);

            if (check_vertex_set[edge.start.index]==false)
            {
                check_vertex_set[edge.start.index] = true;
                vertices.add(edge.start);
            }
            if (check_vertex_set[edge.end.index]==false)
            {
                check_vertex_set[edge.end.index] = true;
                vertices.add(edge.end);
            }
        }

        // set new mesh
        mesh = new Mesh();

        // create patchvertices
        PatchVertex[] map_vertex_index_to_patchvertex = new PatchVertex[src_mesh.vertices.size()];
        for (int i=0;i<vertices.size();i++)
        {
            Vertex v = (Vertex)vertices.get(i);
            // new vertex
            PatchVertex pv = new PatchVertex(v.x, v.y, v.z);
            pv.normal = v.normal;
            pv.parent_vertex = v;

            map_vertex_index_to_patchvertex[v.index] = pv;
            mesh.append(pv);
            pv.fixed = v.fixed;
        }

        // set patchedges
        PatchEdge[] map_edge_index_to_patchedge = new PatchEdge[src_mesh.edges.size()];
        for (int i=0;i<edges.size();i++)
        {
            Edge e = (Edge)edges.get(i);
                // new edge

            PatchVertex start = map_vertex_index_to_patchvertex[e.start.index];
            PatchVertex end = map_vertex_index_to_patchvertex[e.end.index];

            PatchEdge pe = new PatchEdge(start, end);
            pe.parent_edge = e;
            pe.seam = e.seam;

            map_edge_index_to_patchedge[e.index] = pe;
            mesh.append(pe);
        }

        // set patchfaces
        for (int i=0;i<polygons.size();i++)
        {
            Face f = (Face)polygons.get(i);

            PatchEdge e1 = map_edge_index_to_patchedge[f.edges[0].index];
            PatchEdge e2 = map_edge_index_to_patchedge[f.edges[1].index];
            PatchEdge e3 = map_edge_index_to_patchedge[f.edges[2].index];

            PatchFace p = new PatchFace(e1,e2,e3);
            p.parent_face = f;

            mesh.append(p);
        }
    }

    /**
     * Copies each patch vertex's position and curvature back to its source vertex. When a source
     * vertex has several copies, the one processed last sets the result.
     */
    public void update_parent_vertex_positions()
    {
        for (int i=0;i<mesh.vertices.size();i++)
        {
            PatchVertex pv = (PatchVertex)mesh.vertices(i);
            pv.parent_vertex.warp(pv);
            pv.parent_vertex.curvature = pv.curvature;
        }
    }

        /**
         * Resets each patch vertex to its source vertex's position; every vertex in mesh must be a
         * PatchVertex, as built by the methods above.
         */
        public void update_patch_vertex_positions()
        {
        for (int i=0;i<mesh.vertices.size();i++)
        {
            PatchVertex pv = (PatchVertex)mesh.vertices(i);
            pv.warp(pv.parent_vertex);
        }
        }

    /**
     * Inner (non-static) class, so each instance belongs to an enclosing Patch.
     */
    class PatchVertex extends Vertex
    {
        /**
         * Source-mesh vertex this copy was made from; both update methods follow this link.
         */
        Vertex parent_vertex;
        PatchVertex(double x, double y, double z)
        {
            super(x, y, z);
        }
    }

    class PatchEdge extends Edge
    {
        /**
         * Source edge this patch edge was built from.
         */
        Edge parent_edge;
        PatchEdge(Vertex start, Vertex end)
        {
            super(start, end);
        }
    }

    class PatchFace extends Face
    {
        /**
         * Source face this patch face was built from.
         */
        Face parent_face;
        PatchFace(Edge e1, Edge e2, Edge e3)
        {
            super(e1, e2, e3);
        }
    }

}
