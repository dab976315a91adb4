/*
 * Computes smooth positions for points of a triangle mesh in two ways: cubic PN-triangle (Bézier)
 * evaluation from vertex positions and normals, and Loop-subdivision masks. calculate_position
 * lifts a point lying on a face or an edge onto the cubic patch defined by that element's corners
 * and normals. subdivide splits every triangle into four, places each new edge vertex at the
 * midpoint of its cubic edge curve, and leaves the old vertices where they are. The
 * get_new_position overloads give the Loop vertex and edge masks, switching to crease rules
 * through is_crease_vertex and the sharp flag on edges.
 */
package teddy;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.DoubleSVD;

import java.util.Enumeration;

/**
 *
 *  This class provides PN-triangle positioning and Loop-subdivision rules.
 *
 */
public class PNsubdivision {

    /**
     * Returns body_vertex itself when the element is a Vertex, a new Vertex on the cubic patch
     * when it is a Face or an Edge, and null (after printing a message) for anything else. For
     * faces, body_vertex is expected to lie in or near the face plane; for edges, on or near the
     * edge.
     */
    public static Vertex calculate_position(Vertex body_vertex, Object body_element)
    {
        if (body_element instanceof Vertex)
            return body_vertex;
        if (body_element instanceof Face)
        {
            Face polygon = (Face)body_element;
            Vertex p1 = polygon.get_vertex(0);
            Vertex p2 = polygon.get_vertex(1);
            Vertex p3 = polygon.get_vertex(2);

            // Coordinates are solved relative to p1: body_vertex - p1 = u*(p2 - p1) + v*(p3 - p1).
            // This is a 3x2 overdetermined system whose two columns are the edge vectors, so the
            // pseudo-inverse gives the closest fit.
            Vector3D v12 = new Vector3D(p1, p2);
            Vector3D v13 = new Vector3D(p1, p3);
            Vector3D v10 = new Vector3D(p1, body_vertex);

            double[] b = new double[3];
            b[0] = v10.x;
            b[1] = v10.y;
            b[2] = v10.z;

            double[][] A = new double[3][2];
            A[0][0] = v12.x;
            A[0][1] = v13.x;
            A[1][0] = v12.y;
            A[1][1] = v13.y;
            A[2][0] = v12.z;
            A[2][1] = v13.z;

            double[] x = null;


            try{
                DoubleSVD svd;
                svd = new DoubleSVD(A);

                // least-squares solution of A * x = b via the pseudo-inverse
                x = DoubleMatrix.multiply(svd.inverse(), b);

            } catch (Exception e)
            {
                System.out.println("" + e);
            }

            // barycentric coordinates u, v, w
            double u = x[0];
            double v = x[1];
            // w weights p1, u weights p2 and v weights p3, so w*p1 + u*p2 + v*p3 reproduces the
            // point. For example, the centroid gives u = v = w = 1/3, and p2 itself gives u = 1, v
            // = w = 0.
            double w = 1 - v - u;

            // control point from input prescribed normal on the vertices
            Vector3D n1 = p1.normal;
            Vector3D n2 = p2.normal;
            Vector3D n3 = p3.normal;

            // On a sharp vertex the normal belonging to this face's side of the crease is used, so
            // the faces on either side of a crease get their own tangent planes.
            if (p1.on_sharp())
                n1 = p1.get_sharp_normal(polygon);
            if (p2.on_sharp())
                n2 = p2.get_sharp_normal(polygon);
            if (p3.on_sharp())
                n3 = p3.get_sharp_normal(polygon);

            // control points on top of the vertices are the vertices
            Vector3D b300 = p1;
            Vector3D b030 = p2;
            Vector3D b003 = p3;

            // control points off the vertices are created
            double w12 = Vector3D.subtract(p2, p1).dot_product(n1);
            // Each w_ij is the component of the edge p_i -> p_j along the normal at p_i.
            // Subtracting n_i * w_ij below projects that edge's inner control point into the
            // tangent plane at p_i.
            double w21 = Vector3D.subtract(p1, p2).dot_product(n2);
            double w23 = Vector3D.subtract(p3, p2).dot_product(n2);
            double w32 = Vector3D.subtract(p2, p3).dot_product(n3);
            double w31 = Vector3D.subtract(p1, p3).dot_product(n3);
            double w13 = Vector3D.subtract(p3, p1).dot_product(n1);

            // These control points are stored three times larger than the standard PN values:
            // 2*p_i + p_j - w_ij*n_i instead of that sum divided by 3. This folds in the Bernstein
            // factor 3, which is why the sum below uses w*w*u rather than 3*w*w*u.
            Vector3D b210 = p1.multiple(2).add(p2).subtract(n1.multiple(w12));
            Vector3D b120 = p2.multiple(2).add(p1).subtract(n2.multiple(w21));
            Vector3D b021 = p2.multiple(2).add(p3).subtract(n2.multiple(w23));
            Vector3D b012 = p3.multiple(2).add(p2).subtract(n3.multiple(w32));
            Vector3D b102 = p3.multiple(2).add(p1).subtract(n3.multiple(w31));
            Vector3D b201 = p1.multiple(2).add(p3).subtract(n1.multiple(w13));
            Vector3D E = b210.add(b120).add(b021).add(b012).add(b102).add(b201);
            Vector3D V = p1.add(p2).add(p3);
            // E/2 - V equals 6 times the standard centre point 3E'/2 - V'/2, where E' is the mean
            // of the six standard edge points and V' the mean of the corners. E is 18*E' and V is
            // 3*V', which gives 9E' - 3V'. This absorbs the Bernstein factor 6 of w*u*v.
            Vector3D b111 = E.multiple(0.5).subtract(V);

            // calculate new position of a vertex
            Vector3D total = Vector3D.multiply(b300, w*w*w);
            // Since w + u + v = 1 the Bernstein weights sum to one, so at a corner (for example w
            // = 1) the result is exactly that corner vertex.
            total.add_self(Vector3D.multiply(b030, u*u*u));
            total.add_self(Vector3D.multiply(b003, v*v*v));
            total.add_self(Vector3D.multiply(b210, w*w*u));
            total.add_self(Vector3D.multiply(b120, w*u*u));
            total.add_self(Vector3D.multiply(b201, w*w*v));
            total.add_self(Vector3D.multiply(b021, u*u*v));
            total.add_self(Vector3D.multiply(b102, w*v*v));
            total.add_self(Vector3D.multiply(b012, u*v*v));
            total.add_self(Vector3D.multiply(b111, w*u*v));
            return new Vertex(total);

        }
        else if (body_element instanceof Edge)
        {
            Edge edge = (Edge)body_element;

            // u runs from 0 at edge.start to 1 at edge.end, computed as distance1 from start
            // divided by the edge length; w = 1 - u weights start.
            double u = Vertex.distance1(edge.start, body_vertex) / edge.length();
            double w = 1 - u;

            // control point from input prescribed normal on the vertices
            Vertex p1 = edge.start;
            Vertex p2 = edge.end;

            Vector3D n1 = edge.start.normal;
            Vector3D n2 = edge.end.normal;
            // A non-sharp edge ending at a crease vertex takes that vertex's normal for the
            // left-face side. A sharp edge keeps the plain normals here because its inner control
            // points are replaced below.
            if (p1.on_sharp() && !edge.sharp)
                n1 = p1.get_sharp_normal(edge.left_face);
            if (p2.on_sharp() && !edge.sharp)
                n2 = p2.get_sharp_normal(edge.left_face);

            // control points on top of the vertices are the vertices
            Vector3D b300 = p1;
            Vector3D b030 = p2;

            // control points off the vertices are created
            double w12 = Vector3D.subtract(p2, p1).dot_product(n1);
            double w21 = Vector3D.subtract(p1, p2).dot_product(n2);
            Vector3D b210 = p1.multiple(2).add(p2).subtract(n1.multiple(w12));
            Vector3D b120 = p2.multiple(2).add(p1).subtract(n2.multiple(w21));

            // if this patch has creased edge,
            if (edge.sharp)
            {
                //compute the tangent directions
                Vector3D T1 = Vector3D.cross_product(p1.get_sharp_normal(edge.left_face), p1.get_sharp_normal(edge.right_face));
                // The cross product of the two face-side normals at a crease vertex points along
                // the crease, so after normalizing, T1 and T2 are unit crease tangents at start
                // and end.
                T1.normalize_self();
                Vector3D T2 = Vector3D.cross_product(p2.get_sharp_normal(edge.left_face), p2.get_sharp_normal(edge.right_face));
                T2.normalize_self();

                // Each inner control point moves from its end vertex by one third of the edge's
                // projection onto the tangent, then is scaled by 3 to match the enlarged control
                // points above. For example, with p1 at the origin and (p2 - p1)·T1 = 3, b210 =
                // 3*(T1*1) = 3*T1.
                b210 = p1.add(
                            T1.multiple
                            (
                                Vector3D.dot_product(p2.subtract(p1), T1) / 3)
                             ).multiple(3);
                b120 = p2.add(
                            T2.multiple(
                                Vector3D.dot_product(p1.subtract(p2), T2) / 3)
                             ).multiple(3);
            }

            // calculate new position of a vertex (parametrized by u(from v1 to v2))
            Vector3D total = Vector3D.multiply(b300, w*w*w);
            // Cubic Bézier curve with weights w^3, 3w^2u, 3wu^2 and u^3; the factors 3 are already
            // inside b210 and b120.
            total.add_self(Vector3D.multiply(b030, u*u*u));
            total.add_self(Vector3D.multiply(b210, w*w*u));
            total.add_self(Vector3D.multiply(b120, w*u*u));

            return new Vertex(total);
        }
        else
        {
            System.out.println("error in PNsubdiviiton.culculate_position()");
            return null;
        }
    }

    /**
     * Replaces the mesh contents with a 1-to-4 split in which each edge gets a mid vertex on its
     * cubic PN curve and each triangle becomes four. New elements are collected in _vertices,
     * _edges and _polygons while the old vertices, edges and faces lists are still being read, and
     * they are handed over only at the end.
     */
    public static void subdivide(Mesh mesh)
    {
        mesh._vertices = new LinkedList();
        mesh._edges = new LinkedList();
        mesh._polygons = new LinkedList();

        // All midpoint positions are computed in a first pass, before any mid vertex is warped, so
        // every curve uses only the original geometry; the array is indexed like mesh.edges. At u
        // = 1/2 the Bernstein weights are 1/8, 3/8, 3/8 and 1/8, which with the tripled inner
        // points reduces to (b300 + b210 + b120 + b030)/8.
        Vector3D[] new_edge_positions = new Vector3D[mesh.edges.size()];
        for (int i = 0; i < mesh.edges.size(); ++i)
        {
            Edge edge = mesh.edges(i);

            // control point from input prescribed normal on the vertices
            Vertex p1 = edge.start;
            Vertex p2 = edge.end;

            Vector3D n1 = edge.start.normal;
            Vector3D n2 = edge.end.normal;
            // Here n1 comes from the left face and n2 from the right face.
            if (edge.start.on_sharp())
                n1 = p1.get_sharp_normal(edge.left_face);
            if (edge.end.on_sharp())
                n2 = p2.get_sharp_normal(edge.right_face);


            // control points on top of the vertices are the vertices
            Vector3D b300 = p1;
            Vector3D b030 = p2;

            // control points off the vertices are created
            double w12 = Vector3D.subtract(p2, p1).dot_product(n1);
            double w21 = Vector3D.subtract(p1, p2).dot_product(n2);
            Vector3D b210 = p1.multiple(2).add(p2).subtract(n1.multiple(w12));
            Vector3D b120 = p2.multiple(2).add(p1).subtract(n2.multiple(w21));

            // if this patch has creased edge,
            if (edge.sharp)
            {
                //compute the tangent directions
                Vector3D T1 = Vector3D.cross_product(p1.get_sharp_normal(edge.left_face), p1.get_sharp_normal(edge.right_face));
                T1.normalize_self();
                Vector3D T2 = Vector3D.cross_product(p2.get_sharp_normal(edge.left_face), p2.get_sharp_normal(edge.right_face));
                T2.normalize_self();

                b210 = p1.add(
                            T1.multiple
                            (
                                Vector3D.dot_product(p2.subtract(p1), T1) / 3)
                             ).multiple(3);
                b120 = p2.add(
                            T2.multiple(
                                Vector3D.dot_product(p1.subtract(p2), T2) / 3)
                             ).multiple(3);
            }

            // curve point at u = 1/2 from the four control points
            Vector3D b = b300.add(b030).add(b210).add(b120).multiple(1.0/8);

            //calculate the new Edge position
            new_edge_positions[i] = b;
        }

        // add all vertices onto this, edges and polygons is empty now
        for (int i = 0; i < mesh.vertices.size(); ++i)
        {
            // Old vertices are carried over without being moved.
            Vertex v = mesh.vertices(i);
            mesh._vertices.append(v);
        }

        // add midvertices and generate 2 more edges per edge
        for (int i = 0; i < mesh.edges.size(); ++i)
        {
            // add midvertices
            Vertex mid_vertex = mesh.edges(i).get_mid_vertex();
            // move the mid_vertex to its computed position
            mid_vertex.warp(new_edge_positions[i]);

            // Each old edge is split into two halves that keep its sharp flag; the halves are
            // appended in the same order as mesh.edges.
            mesh._vertices.append(mid_vertex);

            // generate 2 more edges per edge.
            mesh._edges.append(new Edge(mesh.edges(i).start, mid_vertex, mesh.edges(i).sharp));
            mesh._edges.append(new Edge(mid_vertex, mesh.edges(i).end, mesh.edges(i).sharp));
        }

    // add new edges and polygons
        for (int i = 0; i < mesh.faces.size(); ++i)
        {
            Face polygon = mesh.faces(i);

            // Even labels are the face's corners and odd labels the mid vertices, which assumes
            // edges[k] runs between corner k and corner k+1 (mod 3).
            Vertex v0 = polygon.get_vertex(0);
            Vertex v1 = polygon.edges[0].mid_vertex;
            Vertex v2 = polygon.get_vertex(1);
            Vertex v3 = polygon.edges[1].mid_vertex;
            Vertex v4 = polygon.get_vertex(2);
            Vertex v5 = polygon.edges[2].mid_vertex;

            //     2
            //    / \
            // 1 +---+ 3
            //  / \ / \
            // 0---5---4
            Edge edge13 = new Edge(v1, v3);
            Edge edge35 = new Edge(v3, v5);
            Edge edge51 = new Edge(v5, v1);
            // The six outer half edges were already created in the previous loop, so they are
            // looked up between a corner and a mid vertex rather than created; only the three
            // inner edges are new for each face.
            Edge edge01 = v0.get_shared_edge(v1);
            Edge edge12 = v1.get_shared_edge(v2);
            Edge edge23 = v2.get_shared_edge(v3);
            Edge edge34 = v3.get_shared_edge(v4);
            Edge edge45 = v4.get_shared_edge(v5);
            Edge edge50 = v5.get_shared_edge(v0);

            // Both halves inherit seam and sharp from the edge they split, so crease and seam
            // lines carry through subdivision; the inner edges keep the Edge constructor's
            // defaults.
            edge01.seam = edge12.seam = polygon.edges(0).seam;
            edge23.seam = edge34.seam = polygon.edges(1).seam;
            edge45.seam = edge50.seam = polygon.edges(2).seam;

            edge01.sharp = edge12.sharp = polygon.edges(0).sharp;
            edge23.sharp = edge34.sharp = polygon.edges(1).sharp;
            edge45.sharp = edge50.sharp = polygon.edges(2).sharp;

            // maintain polygon's Patch()
            // add new polygons
            mesh._polygons.append(new Face(edge13, edge35, edge51, polygon.patch));
            // The central triangle (v1, v3, v5) and the three corner triangles all keep the parent
            // face's patch.
            mesh._polygons.append(new Face(edge01, edge51, edge50, polygon.patch));
            mesh._polygons.append(new Face(edge12, edge23, edge13, polygon.patch));
            mesh._polygons.append(new Face(edge34, edge45, edge35, polygon.patch));

            // add new edges
            mesh._edges.append(edge13);
            // Inner edges belong to one face only, so appending them per face adds no duplicates.
            mesh._edges.append(edge35);
            mesh._edges.append(edge51);
        }



        // remove the old edges from the edge lists of their vertices
        for (int i = 0; i < mesh.edges.size(); ++i)
        {
            // Old edges are detached from their end vertices only after all new faces are built,
            // so the vertices no longer list the replaced edges.
            Edge edge = mesh.edges(i);
            edge.start.remove_edge(edge);
            edge.end.remove_edge(edge);
        }

        // count the new edges lacking a polygon on either side
        int c = 0;
        Enumeration e = mesh._edges.elements();
        while (e.hasMoreElements())
        {
            Edge edge = (Edge)e.nextElement();
            if (edge.left_polygon() != null && edge.right_polygon() != null)
                continue;
            c++;
        }

        // The mesh is switched from the list form to its array form, and its parameters are
        // recomputed, only once all the loops above are done.
        mesh.postprocess_list_to_array();
        mesh.set_parameters();
    }
    /**
     * Loop vertex mask for a smooth vertex of valence k = v.edges.size(): (5*v + (3/k)*sum of
     * neighbours)/8, that is 5/8 of v plus 3/(8k) per neighbour. For k = 6 each neighbour weighs
     * 1/16, and the weights sum to 5/8 + 6/16 = 1. Vertices with two or more sharp edges use the
     * crease mask instead.
     */
    public static Vector3D get_new_position(Vertex v)
    {
        // if the vertex is in crease, return crease position
        if (is_crease_vertex(v))
            return get_new_position_crease(v);

        Vector3D sum = new Vector3D();
        for (Edge edge : v.edges)
        {
            Vertex w = edge.get_the_other_vertex(v);
            sum.add_self(w);
        }

        //sum = (3/k)*sum
        sum.multiple_self((double)3/(double)v.edges.size());

        //v = 5*v
        Vector3D original = v.copyVector3();
        original.multiple_self(5.0);

        //sum = (sum + v)/8
        sum.add_self(original);
        sum.multiple_self(0.125);

        return sum;
    }

    /**
     * Loop edge mask: 3/8 of each end plus 1/8 of each vertex opposite the edge in its two
     * adjacent faces. v is not read on this path, and a non-sharp edge needs both left_face and
     * right_face. Sharp edges take the crease rule instead.
     */
    public static Vector3D get_new_position(Vertex v, Edge edge)
    {
        if (edge.sharp)
            return get_new_position_crease(v, edge);

        Vector3D sum = new Vector3D();
        sum.add_self(edge.start);
        sum.add_self(edge.end);
        sum.multiple_self(3);

        Vertex v0, v1;
        v0 = edge.left_face.get_opposite_vertex(edge);
        v1 = edge.right_face.get_opposite_vertex(edge);

        sum.add_self(v0);
        sum.add_self(v1);

        sum.multiple_self((double)1/8);
        return sum;
    }

    /**
     * True when at least two incident edges are sharp, so a vertex with a single sharp edge still
     * gets the smooth mask in get_new_position.
     */
    public static boolean is_crease_vertex(Vertex v)
    {
        int crease_count = 0;

        for (Edge e : v.edges)
            if (e.sharp)
                ++crease_count;

        if (crease_count >= 2)
            return true;
        else
            return false;
    }

    /**
     * Crease vertex mask: a fixed vertex returns a copy of its own position. Otherwise the result
     * is (6*v + sum of neighbours along sharp edges)/8, so a vertex with exactly two sharp
     * neighbours keeps 3/4 of itself and takes 1/8 of each.
     */
    public static Vector3D get_new_position_crease(Vertex v)
    {
        if (v.fixed)
            return new Vector3D(v);

        Vector3D sum = new Vector3D();

        for (Edge edge : v.edges)
            if (edge.sharp)
                {
                    Vertex w = edge.get_the_other_vertex(v);
                    sum.add_self(w);
                }

        Vector3D original = v.copyVector3();
        original.multiple_self(6);

        sum.add_self(original);

        sum.multiple_self((double)1/8);

        return sum;
    }

    /**
     * Crease edge rule: the plain midpoint of the edge, independent of v and of the adjacent
     * faces.
     */
    public static Vector3D get_new_position_crease(Vertex v, Edge edge)
    {
        Vector3D sum = new Vector3D();
        sum.add_self(edge.start);
        sum.add_self(edge.end);
        sum.multiple_self(0.5);
        return sum;
    }
}
