/*
 * Splits directed edges into closed regions. find_loop walks from a given edge. At each vertex it
 * takes the unused outgoing edge at the smallest angle from the way back, and it stops when the
 * start vertex comes round again. trace keeps that loop as an outline, adds loops that start
 * strictly inside it as holes, removes the used edges from the caller's list and builds an Area.
 * The inside tests add up the signed angles that the loop's sides subtend at the point.
 */
package board;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;

import teddy.Edge2D;
import teddy.Vector2D;
import teddy.Vertex2D;

public class Tracer
{
	/**
	 * Mutates edges: the outline and each accepted hole are removed, so later calls cannot trace
	 * them again, while the edges of rejected inner loops stay in the list.
	 */
	public static Area trace(Edge2D edge, ArrayList<Edge2D> edges)
	{	ArrayList<Edge2D> edge_loop = find_loop(edge, edges);
		if( edge_loop == null ){ return null; }
		
		// remove found loop
		edges.removeAll(edge_loop);
		
		// convert edge loop to vertex loop
		ArrayList<Vertex2D> loop = convert_edges_to_vertices(edge_loop);
		
		// get inner loops
		ArrayList<ArrayList<Edge2D>> inner_loop_edges = get_inner_loops( loop, edges );
		
		ArrayList<ArrayList<Vertex2D>> inner_loops = new ArrayList<ArrayList<Vertex2D>>();
		for( ArrayList<Edge2D> inner_edge_loop : inner_loop_edges )
		{	edges.removeAll(inner_edge_loop);
		
			// convert edge loop to vertex loop
			ArrayList<Vertex2D> inner_loop = convert_edges_to_vertices(inner_edge_loop);
			
			inner_loops.add(inner_loop);
		}
		System.out.println("Area " + loop.size() + " " + inner_loops.size());
		return new Area(loop, inner_loops, Color.red);
	}
	
	/**
	 * Keeps only each edge's start; in a closed loop each end is the next start, so n edges give n
	 * vertices and the closing side comes from index wrapping.
	 */
	static ArrayList<Vertex2D> convert_edges_to_vertices( ArrayList<Edge2D> edges )
	{	ArrayList<Vertex2D> vertices = new ArrayList<Vertex2D>();
		for( Edge2D edge : edges )
		{	vertices.add(edge.start);
		}
		return vertices;
	}
	
	static ArrayList<ArrayList<Edge2D>> get_inner_loops( ArrayList<Vertex2D> outer_loop, ArrayList<Edge2D> edges )
	{	ArrayList<ArrayList<Edge2D>> inner_loops = new ArrayList<ArrayList<Edge2D>>();
		
		// Works on a copy, so edges skipped or traced here stay in the caller's list until trace
		// removes the accepted loops.
		ArrayList<Edge2D> _edges = Util.duplicateVector(edges);
		while( _edges.size() > 0 )
		{	Edge2D edge = _edges.get(0);
			_edges.remove(0);
			
			if( !enclose_without_touch(outer_loop, edge.start ) ){
				continue;
			}
			
			ArrayList<Edge2D> edge_loop = find_loop(edge, _edges);

			// remove found loop
			_edges.removeAll(edge_loop);
			
			// convert edge loop to vertex loop
			ArrayList<Vertex2D> loop = convert_edges_to_vertices(edge_loop);
			
			// Only the first vertex is tested, so a loop that lies inside or touches an already
			// accepted hole is dropped.
			if( loop_is_enclosed_or_touched_by_inner_loops(loop, inner_loops) ){
				continue;
			}
			
			inner_loops.add(edge_loop);
			System.out.println("add inner_loop");
		}
		
		return inner_loops;
	}
	
	static boolean loop_is_enclosed_or_touched_by_inner_loops( ArrayList<Vertex2D> loop, ArrayList<ArrayList<Edge2D>> inner_loops )
	{	for( ArrayList<Edge2D> inner_loop : inner_loops )
		{	if( enclose_or_touch( convert_edges_to_vertices(inner_loop), loop.get(0) ) )
			{	return true;
			}
		}
		return false;
	}
	
	/**
	 * The angles sum near -360 when the loop winds once round v in the negative sense of
	 * get_angle_signed_180, and near 0 when v is outside; -180 splits the two, so a loop wound the
	 * other way, summing near +360, gives false.
	 */
	static boolean enclose( ArrayList<Vertex2D> loop, Vertex2D v )
	{	int i, n = loop.size();
		
		// calculate outer angle
		double total_angle = 0;
		for( i = 0; i < n; ++i )
		{	Vector2D v0 = loop.get(i);
			Vector2D v1 = loop.get((i + 1) % n);
			Vector2D vec0 = new Vector2D( v, v0 );
			Vector2D vec1 = new Vector2D( v, v1 );
			double angle = Vector2D.get_angle_signed_180(vec0, vec1);
			total_angle += angle;
		}
		if( total_angle < -180 ){ return true; }
		else{	return false;
		}
	}

	static boolean enclose_or_touch( ArrayList<Vertex2D> loop, Vertex2D v )
	{	int i, n = loop.size();
		
		// calculate outer angle
		double total_angle = 0;
		for( i = 0; i < n; ++i )
		{	Vector2D v0 = loop.get(i);
			Vector2D v1 = loop.get((i + 1) % n);
			// A point within 0.001 of any side counts as inside before the angles are summed.
			if( Edge2D.distance_as_a_segment(v0, v1, v) < 0.001 ){ return true; }

			Vector2D vec0 = new Vector2D( v, v0 );
			Vector2D vec1 = new Vector2D( v, v1 );
			double angle = Vector2D.get_angle_signed_180(vec0, vec1);
			total_angle += angle;
		}
		if( total_angle < -180 ){ return true; }
		else{	return false;
		}
	}
	
	static boolean enclose_without_touch( ArrayList<Vertex2D> loop, Vertex2D v )
	{	int i, n = loop.size();
		
		// calculate outer angle
		double total_angle = 0;
		for( i = 0; i < n; ++i )
		{	Vector2D v0 = loop.get(i);
			Vector2D v1 = loop.get((i + 1) % n);
			// A point within 0.001 of any side counts as outside.
			if( Edge2D.distance_as_a_segment(v0, v1, v) < 0.001 ){ return false; }

			Vector2D vec0 = new Vector2D( v, v0 );
			Vector2D vec1 = new Vector2D( v, v1 );
			double angle = Vector2D.get_angle_signed_180(vec0, vec1);
			total_angle += angle;
		}
		if( total_angle < -180 ){ return true; }
		else{	return false;
		}
	}
	
	/**
	 * Stops when edge.end is the very start object, not an equal copy; if no unused outgoing edge
	 * remains first, the partial path is returned, so the result is never null.
	 */
	public static ArrayList<Edge2D> find_loop( Edge2D start_edge, ArrayList<Edge2D> edges )
	{	Vertex2D start_v = start_edge.start;
		Vertex2D v = start_v;
		
		Edge2D	edge = start_edge;
		ArrayList<Edge2D> loop = new ArrayList<Edge2D>();
		
		System.out.println("Tracer.find_loop() " + edges.size() + " " + start_v);
		for(Edge2D _edge: edges){
			System.out.print("  " +  _edge.start + _edge.end );
		}
		System.out.println();
		
		// Each taken edge is removed from this copy so it is not walked twice; the caller's list
		// is untouched.
		ArrayList<Edge2D>	remaining_edges = Util.duplicateVector(edges);
		do
		{	System.out.println(v + " " +  edges.size());
			remaining_edges.remove(edge);
			
			loop.add(edge);
			Vertex2D next_v = edge.end;
			if( next_v == start_v )
			{	return loop;
			}
			edge = get_next_edge( v, next_v, edge, remaining_edges );
			v = next_v;
		} while( edge != null );
		System.out.println("error in Tracer.find_loop()");
		
		return loop;
	}
	
	static Edge2D get_next_edge( Vertex2D prev_v, Vertex2D v, Edge2D prev_edge, ArrayList<Edge2D> remaining_edges )
	{	// find clockwise edge of prev_edge
		
		// first, find base vector
		Vector2D base_vec = new Vector2D( v, prev_v );
		double min = Double.MAX_VALUE;
		Edge2D next_edge = null;
		
		// now find next edge
		for( Edge2D edge : v.edges )
		{	if( edge.start != v ){	continue; }
			if( !remaining_edges.contains(edge) ){ continue; }
			
			Vector2D next_v = edge.end;
			Vector2D vec = new Vector2D( v, next_v );
			double angle = Vector2D.get_angle_360(base_vec, vec);
			// The edge straight back to prev_v gets 360, so it is taken only when no other way out
			// of v exists.
			if( Vector2D.distance(next_v, prev_v) < 0.001 ){
				angle = 360.0;
			}
			if( angle < min )
			{	min = angle;
				next_edge = edge;
			}
		}
		return next_edge;
	}
	
}
