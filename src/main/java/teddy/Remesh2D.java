/*
 * Triangulates one planar face from its inner and boundary edges and returns triangles as triples
 * of original vertex indices. Each edge is projected into a 2D frame on the face's plane and split
 * into two opposite half-edges. Walking from edge to edge by the smallest get_angle at each vertex
 * traces closed loops until no half-edge is left. The first clockwise loop made only of boundary
 * edges is dropped, and every other loop is cut into triangles by repeatedly clipping its sharpest
 * valid corner.
 */
package teddy;

import java.util.ArrayList;
import java.util.HashMap;

public class Remesh2D{
	static boolean DEBUG = false;
	static ArrayList triangulate(Face face, ArrayList/*Edge*/ inner_edges, ArrayList/*Edge*/ boundary_edges){
		return (new Remesh2D()).triangulate_main(face, inner_edges, boundary_edges);
	}
	Remesh2D(){
	}

	ArrayList triangulate_main(Face face, ArrayList/*Edge*/ inner_edges, ArrayList/*Edge*/ boundary_edges){
		ArrayList original_edges = new ArrayList();
		original_edges.addAll(inner_edges);
		original_edges.addAll(boundary_edges);

		// Each input edge becomes two opposite half-edges that share one VertexOnFace per original
		// vertex.
		ArrayList/*EdgeOnFace*/ edges = convert_to_edgesOnFace(face, original_edges);

		ArrayList/*EdgeList*/ loops = new ArrayList();
		// Each half-edge goes into one loop only: it leaves the pending list, and delete takes it
		// off its vertices' edge lists, so find_next_edge cannot pick it again. A loop ends once a
		// half-edge returns to its start vertex.
		while(edges.size() > 0){
			EdgeOnFace edge = (EdgeOnFace)edges.get(0);
			ArrayList/*EdgeOnFace*/ loop = new ArrayList();
			VertexOnFace start_vertex = (VertexOnFace)edge.start;
			if(DEBUG)System.out.println("find_loop");
			while(true){
				if(DEBUG)System.out.println(", " + ((VertexOnFace)edge.start).original_vertex.index + "-" + ((VertexOnFace)edge.end).original_vertex.index);
				loop.add(edge);
				edges.remove(edge);
				edge.delete();
				if(edge.end == start_vertex){
					if(DEBUG)System.out.println();
					break;
				}
				edge = find_next_edge(edge);
			}
			loops.add(loop);
		}

		for(int i=0; i<loops.size(); i++){
			ArrayList/*EdgeOnFace*/ loop = (ArrayList)loops.get(i);
			// Only the first loop made wholly of boundary edges and running clockwise is dropped;
			// it is the outer side traced the other way.
			if(is_boundary_loop(loop, boundary_edges) && is_clockwise(loop)){
				loops.remove(loop);
				break;
			}
		}

		ArrayList/*int[3]*/ new_faces = new ArrayList();
		for(int i=0; i<loops.size(); i++){
			ArrayList/*EdgeOnFace*/ loop = (ArrayList)loops.get(i);
			new_faces.addAll(triangulate_by_earcut(loop));
		}

		if(DEBUG)System.out.println("triangulate_main " + inner_edges.size() + " " + boundary_edges.size());
		if(DEBUG)System.out.println("triangulate_main " + new_faces.size());
		// An inner edge should be a side of two triangles, one per side; count matches it in
		// either direction, and a mismatch is only printed under DEBUG.
		for(int i=0; i<inner_edges.size(); i++){
			Edge edge = (Edge)inner_edges.get(i);
			int count = 0;
			for(int j=0; j<new_faces.size(); j++){
				int[] f = (int[])new_faces.get(j);
				for(int k=0; k<3; k++){
					int v0 = f[k];
					int v1 = f[(k+1)%3];
					if((edge.start.index == v0 && edge.end.index == v1) || (edge.end.index == v0 && edge.start.index == v1)){
						count++;
					}
				}
			}
			if(count != 2){
				if(DEBUG)System.out.println("inner edge count != 2 !!!");
			}
		}

		return new_faces;
	}
	/**
	 * Maps each half-edge back to its original Edge through its two vertices and fails at the
	 * first one that is not a boundary edge.
	 */
	boolean is_boundary_loop(ArrayList/*EdgeOnFace*/ loop, ArrayList/*Edge*/ boundary_edges){
		for(int i=0; i<loop.size(); i++){
			EdgeOnFace edge = (EdgeOnFace)loop.get(i);
			Vertex v0 = ((VertexOnFace)edge.start).original_vertex;
			Vertex v1 = ((VertexOnFace)edge.end).original_vertex;
			Edge original_edge = v0.get_common_edge(v1);
			if(!boundary_edges.contains(original_edge))
				return false;
		}

		if(DEBUG)System.out.println("found a boundary loop " + loop.size());
		return true;
	}
	/**
	 * True when the signed area of the loop's start points, from StrokeAnalyzer.calculate_area, is
	 * negative.
	 */
	boolean is_clockwise(ArrayList/*EdgeOnFace*/ loop){
		ArrayList/*VertexOnFace*/ points = new ArrayList();
		for(int i=0; i<loop.size(); i++)
			points.add(((EdgeOnFace)loop.get(i)).start);
		return StrokeAnalyzer.calculate_area(points) < 0;
	}
	/**
	 * Among half-edges leaving the end vertex, except the one going straight back, the one with
	 * the smallest get_angle from the incoming edge wins; null if none is left.
	 */
	EdgeOnFace find_next_edge(EdgeOnFace edge){
		VertexOnFace v = (VertexOnFace)edge.end;
		if(DEBUG)System.out.println("find_next_edge " + edge + " " + v.edges.size());
		EdgeOnFace next_edge = null;
		double min_angle = Double.MAX_VALUE;
		for(int i=0; i<v.edges.size(); i++){
			EdgeOnFace _edge = (EdgeOnFace)v.edges.get(i);
			if(DEBUG)System.out.println(" " + _edge);
			if(_edge.start == v){
				if(_edge.end == edge.start)
					continue;
				double angle = get_angle(edge.start, edge.end, _edge.end);
				if(DEBUG)System.out.println("" + angle);
				if(angle < min_angle){
					min_angle = angle;
					next_edge = _edge;
				}
			}
		}
		return next_edge;
	}
	/**
	 * Angle at v between the directions to prev and next, taken as 360 minus
	 * Vector2D.get_angle_360, so it depends on the side of the turn.
	 */
	double get_angle(Vertex2D prev, Vertex2D v, Vertex2D next){
		Vector2D vec0 = new Vector2D(v,prev);
		Vector2D vec1 = new Vector2D(v,next);
		return 360.0-Vector2D.get_angle_360(vec0, vec1);
	}

	/**
	 * Clips ears until three half-edges remain: each pass picks the corner with the smallest
	 * get_angle, at most 180, whose diagonal passes both side checks, emits that triangle and
	 * replaces its two half-edges with the diagonal. A loop of n half-edges yields n - 2
	 * triangles.
	 */
	ArrayList triangulate_by_earcut(ArrayList/*EdgeOnFace*/ loop){
		if(DEBUG)System.out.print("earcut ");
		for(int i=0; i<loop.size(); i++){
			EdgeOnFace edge = (EdgeOnFace)loop.get(i);
			if(DEBUG)System.out.print(", " + ((VertexOnFace)edge.start).original_vertex.index + "-" + ((VertexOnFace)edge.end).original_vertex.index);
		}
		if(DEBUG)System.out.println();
		ArrayList/*int[3]*/ faces = new ArrayList();
		while(loop.size() > 3){
			int vertex_to_be_removed = -1;
			double min_angle = 180.0;
			for(int i=0; i<loop.size(); i++){
				EdgeOnFace edge0 = (EdgeOnFace)loop.get(i);
				EdgeOnFace edge1 = (EdgeOnFace)loop.get(Util.mod(i+1,loop.size()));
				EdgeOnFace edge2 = (EdgeOnFace)loop.get(Util.mod(i+2,loop.size()));
				EdgeOnFace edge3 = (EdgeOnFace)loop.get(Util.mod(i+3,loop.size()));
				// The corner sits at edge1.end; its diagonal would run from edge1.start to
				// edge2.end.
				double angle = get_angle(edge1.start, edge1.end, edge2.end);
				if(angle > min_angle)
					continue;
				// At the diagonal's start, skip when the diagonal lies at a larger get_angle than
				// edge1, outside the corner between edge0 and edge1.
				if(get_angle(edge0.start, edge0.end, edge1.end) < get_angle(edge0.start, edge0.end, edge2.end))
					continue;
				// Mirrored test at edge2.end, measured from edge3: skip when edge2 lies beyond the
				// diagonal.
				if(get_angle(edge3.end, edge3.start, edge2.start) > get_angle(edge3.end, edge3.start, edge1.start))
					continue;

				min_angle = angle;
				vertex_to_be_removed = (i+1)%loop.size();
			}
			EdgeOnFace edge0 = (EdgeOnFace)loop.get(vertex_to_be_removed);
			EdgeOnFace edge1 = (EdgeOnFace)loop.get((vertex_to_be_removed+1)%loop.size());
			// Example: for a→b, b→c, c→d, d→a with the corner at c, index 1 holds b→c; b→d is
			// inserted there, b→c and c→d are removed, leaving a→b, b→d, d→a and emitting (b, c,
			// d).
			EdgeOnFace new_edge = new EdgeOnFace((VertexOnFace)edge0.start, (VertexOnFace)edge1.end);
			loop.add(vertex_to_be_removed, new_edge);
			loop.remove(edge0);
			loop.remove(edge1);
			int[] face = new int[]{((VertexOnFace)edge0.start).original_vertex.index,
								   ((VertexOnFace)edge1.start).original_vertex.index,
								   ((VertexOnFace)edge1.end  ).original_vertex.index};
			faces.add(face);
		}
		// The last three half-edges close one triangle from their start vertices, (a, b, d) in the
		// example above.
		EdgeOnFace edge0 = (EdgeOnFace)loop.get(0);
		EdgeOnFace edge1 = (EdgeOnFace)loop.get(1);
		EdgeOnFace edge2 = (EdgeOnFace)loop.get(2);
		int[] face = new int[]{((VertexOnFace)edge0.start).original_vertex.index,
							   ((VertexOnFace)edge1.start).original_vertex.index,
							   ((VertexOnFace)edge2.start).original_vertex.index};
		faces.add(face);
		for(int i=0; i<faces.size(); i++){
			int[] f = (int[])faces.get(i);
			if(DEBUG)System.out.print(" (" + f[0] + ", " + f[1] + ", " + f[2] + ") ");
		}
		if(DEBUG)System.out.println();
		return faces;
	}

	ArrayList convert_to_edgesOnFace(Face face, ArrayList/*Edge*/ edges){
		if(DEBUG)System.out.println("convert_to_edgesOnFace");
		for(int i=0; i<edges.size(); i++){
			Edge edge = (Edge)edges.get(i);
			if(DEBUG)System.out.print(edge.start.index + "-" + edge.end.index + ", ");
		}
		if(DEBUG)System.out.println();
		// 2D frame in the face plane: x along the face's first edge, y as the normal crossed with
		// x, both normalized afterwards.
		Vector3D x_vec = new Vector3D(face.get_vertex(0), face.get_vertex(1));
		Vector3D y_vec = Vector3D.cross_product(face.normal,x_vec);
		x_vec.normalize_self();
		y_vec.normalize_self();

		ArrayList/*EdgeOnFace*/ edgesOnFace = new ArrayList();
		// Keyed by original Vertex so every edge at one vertex shares one VertexOnFace, letting
		// find_next_edge see all half-edges at a corner.
		HashMap vertex_to_vertexOnFace = new HashMap();
		for(int i=0; i<edges.size(); i++){
			Edge edge = (Edge)edges.get(i);
			VertexOnFace v0 = get_vertexOnFace(edge.start, vertex_to_vertexOnFace, x_vec, y_vec);
			VertexOnFace v1 = get_vertexOnFace(edge.end,   vertex_to_vertexOnFace, x_vec, y_vec);

			EdgeOnFace edge0 = new EdgeOnFace(v0, v1);
			EdgeOnFace edge1 = new EdgeOnFace(v1, v0);
			edgesOnFace.add(edge0);
			edgesOnFace.add(edge1);
		}
		return edgesOnFace;
	}
	VertexOnFace get_vertexOnFace(Vertex vertex, HashMap vertex_to_vertexOnFace, Vector3D x_vec, Vector3D y_vec){
		VertexOnFace v = (VertexOnFace)vertex_to_vertexOnFace.get(vertex);
		if(v == null){
			v = new VertexOnFace(vertex, x_vec, y_vec);
			vertex_to_vertexOnFace.put(vertex, v);
		}
		return v;
	}

	/**
	 * Projected vertex; edges holds every half-edge starting or ending here, kept current by
	 * EdgeOnFace's constructor and delete.
	 */
	class VertexOnFace extends Vertex2D{
		ArrayList/*EdgeOnFace*/ edges = new ArrayList();
		Vertex original_vertex;
		VertexOnFace(Vertex v, Vector3D x_vec, Vector3D y_vec){
			original_vertex = v;
			x = Vector3D.dot_product(x_vec, v);
			y = Vector3D.dot_product(y_vec, v);
		}
	}
	/**
	 * Directed half-edge in the face frame; constructing one registers it with both end vertices.
	 */
	class EdgeOnFace extends Edge2D{
		EdgeOnFace(VertexOnFace start, VertexOnFace end){
			this.start = start;
			this.end = end;
			start.edges.add(this);
			end.edges.add(this);
		}
		void delete(){
			((VertexOnFace)start).edges.remove(this);
			((VertexOnFace)end).edges.remove(this);
		}
		public String toString(){
			return " (" + ((VertexOnFace)start).original_vertex.index + "-" + ((VertexOnFace)end).original_vertex.index + ")";
		}
	}
}
