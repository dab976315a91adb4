/*
 * Traces closed loops of directed 2D edges into faces. trace takes the loop that starts at a given
 * edge as the outer boundary and removes its edges from the caller's list. It then gathers as
 * holes the loops whose first vertex lies strictly inside that boundary, and removes those edges
 * too. find_loop walks edge to edge; at each vertex get_next_edge picks the outgoing edge with the
 * smallest angle from the reverse of the incoming direction. The enclose tests sum the signed
 * angles that each loop segment subtends at a point, and a total below -180 degrees counts as
 * inside.
 */
package callafen;

import board.Util;

import java.util.ArrayList;

import teddy.Edge2D;
import teddy.Vector2D;
import teddy.Vertex2D;

public class Tracer {
	
	/**
	 * Mutates edges: both the outer loop and every accepted hole are removed, so repeated calls on
	 * the same list consume it face by face.
	 */
	static public fFace2D trace( Edge2D edge, ArrayList<Edge2D> edges) {
		ArrayList<Edge2D> edge_loop = Tracer.find_loop( edge, edges);

		if( edge_loop == null) return null;

		// Removing the outer loop first keeps its edges out of the hole search and out of later
		// trace calls.
		edges.removeAll( edge_loop);

		// The outer boundary as a polygon of edge start points, in walk order, as the enclosure
		// tests expect.
		ArrayList<Vertex2D> loop = Tracer.convert_edges_to_vertices(edge_loop);
		ArrayList<ArrayList<Edge2D>> inner_loop_edges = Tracer.get_inner_loops( loop, edges);

		ArrayList<ArrayList<Vertex2D>> inner_loops = new ArrayList<ArrayList<Vertex2D>>(); 
		for( ArrayList<Edge2D> inner_edge_loop : inner_loop_edges) {
			edges.removeAll( inner_edge_loop);
			ArrayList<Vertex2D> inner_loop = Tracer.convert_edges_to_vertices(inner_edge_loop); 
			inner_loops.add( inner_loop);
		}

		return new fFace2D( edge_loop, inner_loop_edges);
	}
	
	/**
	 * One vertex per edge, taken from its start; for a closed loop A→B, B→C, C→A this gives [A, B,
	 * C], each corner once.
	 */
	static ArrayList<Vertex2D> convert_edges_to_vertices( ArrayList<Edge2D> edges) {
		ArrayList<Vertex2D> vertices = new ArrayList<Vertex2D>();
		for( Edge2D edge : edges) {
			vertices.add( edge.start);
		}
		return vertices;
	}


	/**
	 * Works on a copy, so the caller's list changes only through trace. Each pass removes at least
	 * the head edge, either alone or as part of the loop traced from it, so the loop ends.
	 */
	static ArrayList<ArrayList<Edge2D>> get_inner_loops( ArrayList<Vertex2D> outer_loop, ArrayList<Edge2D> edges) {
		ArrayList<ArrayList<Edge2D>> inner_loops = new ArrayList<ArrayList<Edge2D>>();

		ArrayList<Edge2D> _edges = Util.duplicateVector(edges);
		while( _edges.size() > 0) {
			Edge2D edge = _edges.get(0);

			if (Tracer.enclose_without_touch( outer_loop, edge.start)) {
				ArrayList<Edge2D> edge_loop = Tracer.find_loop( edge, _edges);
				_edges.removeAll( edge_loop);
				ArrayList<Vertex2D> loop = Tracer.convert_edges_to_vertices( edge_loop);

				// A loop whose first vertex lies inside or on a hole accepted earlier is dropped;
				// its edges are already removed.
				if( Tracer.loop_is_enclosed_or_touched_by_inner_loops( loop, inner_loops)) continue;

				inner_loops.add( edge_loop);

			} else {
				_edges.remove(0);
			}

		}

		return inner_loops;
	}


	/**
	 * Tests only the loop's first vertex against each accepted hole.
	 */
	static boolean loop_is_enclosed_or_touched_by_inner_loops( ArrayList<Vertex2D> loop, ArrayList<ArrayList<Edge2D>> inner_loops) {
		for( ArrayList<Edge2D> inner_loop : inner_loops) {
			if( Tracer.enclose_or_touch( Tracer.convert_edges_to_vertices( inner_loop),  loop.get(0))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Winding-angle test: around a point enclosed by four vertices each step can add -90, giving
	 * -360 and true; winding the other way gives +360 and a point outside sums to about 0, both
	 * false.
	 */
	static boolean enclose( ArrayList<Vertex2D> loop, Vertex2D v) {
		int n = loop.size();

		double total_angle = 0;
		for( int i = 0; i < n; i ++) {  
			Vector2D v0 = loop.get( i);
			Vector2D v1 = loop.get( (i + 1) % n);

			Vector2D vec0 = new Vector2D( v, v0);
			Vector2D vec1 = new Vector2D( v, v1);
			total_angle += Vector2D.get_angle_signed_180( vec0, vec1);
		}

		if( total_angle < -180) return true;
		else return false;
	}

	/**
	 * Same test, but a point within 0.001 of any segment returns true at once.
	 */
	static boolean enclose_or_touch( ArrayList<Vertex2D> loop, Vertex2D v) {
		int n = loop.size();

		double total_angle = 0;
		for( int i = 0; i < n; i ++) {  
			Vector2D v0 = loop.get( i);
			Vector2D v1 = loop.get( (i + 1) % n);
			
			if( Edge2D.distance_as_a_segment( v0, v1, v) < 0.001) {
				return true;
			}

			Vector2D vec0 = new Vector2D( v, v0);
			Vector2D vec1 = new Vector2D( v, v1);
			total_angle += Vector2D.get_angle_signed_180( vec0, vec1);
		}

		if( total_angle < -180) return true;
		else return false;
	}

	/**
	 * Same test, but a point within 0.001 of any segment returns false at once, so boundary points
	 * never count as inside.
	 */
	static boolean enclose_without_touch( ArrayList<Vertex2D> loop, Vertex2D v) {
		int n = loop.size();

		double total_angle = 0;
		for( int i = 0; i < n; i ++) {  
			Vector2D v0 = loop.get( i);
			Vector2D v1 = loop.get( (i + 1) % n);
			
			if( Edge2D.distance_as_a_segment( v0, v1, v) < 0.001) {
				return false;
			}

			Vector2D vec0 = new Vector2D( v, v0);
			Vector2D vec1 = new Vector2D( v, v1);
			total_angle += Vector2D.get_angle_signed_180( vec0, vec1);
		}

		if( total_angle < -180) return true;
		else return false;
	}
	
	
	/**
	 * Each edge taken is removed from a private copy, so it is never reused. The walk stops when
	 * get_next_edge returns start_edge again. If it finds no candidate, the partial path is
	 * returned after a printed message.
	 */
	static public ArrayList<Edge2D> find_loop( Edge2D start_edge, ArrayList<Edge2D> edges) {
		Vertex2D start_v = start_edge.start;
		Vertex2D v = start_v;

		Edge2D edge = start_edge;

		ArrayList<Edge2D> loop = new ArrayList<Edge2D>();

		ArrayList<Edge2D> remaining_edges = Util.duplicateVector(edges);
		// When edges already holds start_edge, the appended copy survives the first removal and
		// lets the walk pick start_edge again to close the loop.
		remaining_edges.add( start_edge);

		while( true) {
			remaining_edges.remove( edge);

			loop.add( edge);

			Vertex2D next_v = edge.end;

			// v becomes the vertex just left and next_v the one reached, which is the order
			// get_next_edge expects.
			edge = Tracer.get_next_edge( v, next_v, edge, remaining_edges);
			v = next_v;
			
			
			if( edge == start_edge) break;

			if( edge == null) {  // error
				System.out.println( "error in Tracer.find_loop()");
				break;
			}
		}; 

		return loop;
	}


	/**
	 * get next edge
	 * 
	 * @param prev_v
	 * @param v
	 * @param prev_edge
	 * @param remaining_edges
	 * @return							Edge2D
	 */
	static Edge2D get_next_edge( Vertex2D prev_v, Vertex2D v, Edge2D prev_edge, ArrayList<Edge2D> remaining_edges) {
		// base_vec points from the current vertex back to the previous one; each remaining
		// outgoing edge is measured from it with get_angle_360, and the smallest angle wins.
		Vector2D base_vec = new Vector2D( v, prev_v);

		double min = Double.MAX_VALUE;
		Edge2D next_edge = null;

		for( Edge2D edge : v.edges) {
			// v.edges can hold edges that end at v; only those leaving v continue the walk.
			if( edge.start != v) continue;
			if( ! remaining_edges.contains( edge)) continue;

			Vector2D next_v = edge.end;
			Vector2D vec = new Vector2D( v, next_v);

			double angle = Vector2D.get_angle_360( base_vec, vec);

			// An edge leading straight back to the previous vertex is given 360, so it wins only
			// when no other edge remains.
			if (Vector2D.distance(next_v, prev_v) < 0.001) {
				angle = 360;
			}

			if( angle < min) {
				min = angle;
				next_edge = edge;
			}
		}
		

		return next_edge;
	}
}
