/*
 * Traces the mesh's seam edges into vertex paths by growing each unvisited seam edge in both
 * directions, choosing at every vertex the seam edge that best continues the incoming one. One
 * visited array, shared by all walks over a mesh, stops a walk from re-entering edges already
 * taken. Each path's edges get a fresh Seam, and a path whose ends meet is closed into a loop.
 */
package teddy;

import java.util.ArrayList;

public class UpdateSeamNetwork {

    public static ArrayList get_surface_pathes(Mesh polyhedron) {
        ArrayList<SurfacePath> pathes = new ArrayList<SurfacePath>();
        // visited is read here by list position but written during walks by edge.index, so an edge
        // is skipped only when the two numbers agree.
        boolean[] visited = new boolean[polyhedron.edges.size()];
        for (int i = 0; i < polyhedron.edges.size(); i++) {
            Edge edge = polyhedron.edges(i);
            if (edge.on_seam() && !visited[i]) {
                SurfacePath path = extend_and_get_surfacePath(edge, visited);
                pathes.add(path);
            }
        }
        return pathes;
    }

    public static SurfacePath extend_and_get_surfacePath(Edge edge, boolean[] visited) {
        // The forward walk marks its edges first, so the backward walk stops where it meets them.
        // Example: seam a-b-c-d seeded at b-c gives front [c, d] and back [b, a], joined as [a, b,
        // c, d].
        ArrayList front = extend_and_get_surfacePath_sub(edge, edge.end, visited);
        ArrayList back = extend_and_get_surfacePath_sub(edge, edge.start, visited);
        ArrayList vs = Util.reverse(back);
        vs.addAll(front);

        SurfacePath path = new SurfacePath();
        for (int i = 0; i < vs.size(); i++) {
            Vertex v = (Vertex) vs.get(i);
            path.add(v, v);
        }

        Seam seam = new Seam();
        for (int i = 0; i < vs.size() - 1; i++) {
            Vertex v0 = (Vertex) vs.get(i);
            Vertex v1 = (Vertex) vs.get(i + 1);
            Edge e = v0.get_common_edge(v1);
            e.seam = seam;
        }

        // for a circular curve
        if (path.getVertex(0) == path.getVertex(path.size() - 1)) {
            // On a closed seam a-b-c seeded at a-b the vertices come out as [a, b, c, a]; the
            // repeated a is dropped and the path is marked as a loop.
            path.remove_last_element();
            path.loop = true;
        }

        return path;
    }

    static ArrayList extend_and_get_surfacePath_sub(Edge edge, Vertex v, boolean[] visited) {
        ArrayList vs = new ArrayList();

        while (true) {
            // The vertex is added before looking for a continuation, so the list ends on the last
            // vertex reached and never crosses a visited edge.
            vs.add(v);
            visited[edge.index] = true;
            Edge next_edge = find_next_edge(v, edge);

            if (next_edge == null) {
                break;
            }
            if (visited[next_edge.index]) {
                break;
            }
            v = next_edge.get_the_other_vertex(v);
            edge = next_edge;
        }
        return vs;
    }

    public static Edge find_next_edge(Vertex v, Edge prev_edge) {
        ArrayList edges = new ArrayList();
        for (int i = 0; i < v.edges.size(); i++) {
            Edge edge = v.edges.get(i);
            if (edge.on_seam()) {
                edges.add(edge);
            }
        }

        // Candidates are paired greedily: the best pair with equal sharp flags is taken, and if it
        // lacks prev_edge both edges are dropped and the rest re-paired. With one seam edge or
        // none left, the path ends here.
        while (edges.size() > 1) {

            double max_cos = -1;
            Edge[] pair = null;

            for (int i = 0; i < edges.size() - 1; i++) {
                Edge edge0 = (Edge) edges.get(i);
                for (int j = i + 1; j < edges.size(); j++) {
                    Edge edge1 = (Edge) edges.get(j);

                    if (edge0.sharp == edge1.sharp) {

                        Vector3D vec0 = new Vector3D(edge0.get_the_other_vertex(v), v);
                        Vector3D vec1 = new Vector3D(v, edge1.get_the_other_vertex(v));
                        double cos = Vector3D.cos(vec0, vec1);
                        // max_cos starts at -1 with a strict comparison, so a pair scoring exactly
                        // -1 is never chosen; if none qualifies, pair stays null and the walk
                        // stops.
                        if (cos > max_cos) {
                            max_cos = cos;
                            pair = new Edge[2];
                            pair[0] = edge0;
                            pair[1] = edge1;
                        }
                    }
                }
            }

            if (pair == null) {
                return null;
            } else {

                if (pair[0] == prev_edge) {
                    return pair[1];
                } else if (pair[1] == prev_edge) {
                    return pair[0];
                }
                edges.remove(pair[0]);
                edges.remove(pair[1]);
            }
        }
        return null;
    }

}
