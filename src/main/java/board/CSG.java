/*
 * Computes 2D boolean operations (union, subtraction, intersection) on Areas, each made of an
 * outer point loop plus inner chains. Every operation gathers the point loops of both inputs and
 * passes them to get_areas. Subtraction first reverses the second area's loops. get_areas then
 * runs a fixed sequence. construct_edge_network builds a planar edge network, splitting edges
 * where they cross or touch and merging coincident vertices with the help of a Buckets grid.
 * trace_loops walks that network into closed Loops. compute_levels_by_lay_casting gives each loop
 * a nesting level and links holes to their enclosing loop. Finally, loops at the chosen level and
 * orientation become new Areas. The buckets grid, exact_match_edges and COMPUTE_INTERSECTION are
 * instance state shared across these steps, so each public static entry point works on a fresh
 * CSG.
 */
package board;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import teddy.Edge2D;
import teddy.Rectangle2D;
import teddy.Vector2D;
import teddy.Vertex2D;

//  Constructive Solid Geometry (2D)

public class CSG {
	/**
	 * Returns the single merged Area, or null when the two inputs end up as two or more separate
	 * areas.
	 */
	public static Area union (  Area area0, Area  area1 ) { 
		ArrayList  areas  =  new ArrayList ();
		areas.add( area0 ); areas.add( area1 );
		return   new CSG ().union_main( areas );
	}
	public static Area union (  ArrayList   areas ) {  return  new CSG ().union_main( areas ); }
	/**
	 * The result list may hold zero, one or several Areas, since a subtraction can split area0
	 * into pieces or remove it entirely.
	 */
	public static ArrayList subtract ( Area area0, Area area1 ) { return  new CSG  ().subtract_main( area0, area1 ); }
	public static ArrayList intersection ( Area area0, Area area1 ) {  return   new CSG ().intersection_main( area0, area1 ); }
	/**
	 * Instance-wide trace switch; trace_loop and compute_levels_by_lay_casting shadow it with
	 * their own local constant.
	 */
	boolean DEBUG  =  false;
	boolean SHOW_TIME = false;
	/**
	 * Requires a non-empty list, because the colour and the fallback result both come from its
	 * first Area; every outer loop and hole keeps its own orientation.
	 */
	Area union_main (  ArrayList   input_areas ) {
		ArrayList loops  =  new ArrayList ();
		for ( int i = 0; i < input_areas.size(); i++ ) {
			Area area =  (Area) input_areas.get( i );
			loops.add( area.points );
			for ( int j = 0; j < area.inner_chains.size(); j++ ) {
				loops.add(  area.inner_chains.get( j ).points );
			}
		}
		ArrayList areas = get_areas( loops,  ((Area) input_areas.get( 0 )).color );
		// Two or more resulting areas are reported as null rather than as a list.
		if ( areas.size() >= 2 ) {
			return  null;
		}
		else if ( areas.size() == 0 ) {
			System.out.println( "error in CSG4.union_main()---------" );
			return  (Area) input_areas.get( 0 );
		}
		else {
			return  (Area) areas.get( 0 );
		}
	}
	/**
	 * Reversing every loop of area1 flips its winding, so its crossings move the ray-casting level
	 * the other way, and regions covered by area1 no longer reach the level kept as outer
	 * boundary.
	 */
	ArrayList subtract_main ( Area area0, Area area1 ) {
		ArrayList loops  =  new ArrayList ();
		loops.add ( area0.points );
		for ( int i = 0; i < area0.inner_chains.size(); i++ ) {
			loops.add(  area0.inner_chains.get( i ).points );
		}
		loops.add( Util.reverseVector( area1.points ) );
		for ( int i = 0; i < area1.inner_chains.size(); i++ ) {
			loops.add( Util.reverseVector(  area1.inner_chains.get( i ).points ) );
		}
		return get_areas( loops, area0.color );
	}
	/**
	 * Setting COMPUTE_INTERSECTION shifts the levels kept in get_areas and the outer level in ray
	 * casting down by one. Nothing resets the flag, so an instance must not be reused for union or
	 * subtraction afterwards.
	 */
	ArrayList intersection_main (  Area  area0, Area area1 ) {
		COMPUTE_INTERSECTION  =  true;
		ArrayList loops  =  new ArrayList ();
		loops.add ( area0.points  );
		for ( int i = 0; i < area0.inner_chains.size(); i++ ) {
			loops.add(  area0.inner_chains.get( i ).points );
		}
		// Unlike in subtraction, the second area keeps its direction, holes included, so overlaps
		// add up in winding and its holes cancel it.
		loops.add( area1.points );
		for ( int i = 0; i < area1.inner_chains.size(); i++ ) {
			loops.add(  area1.inner_chains.get( i ).points );
		}
		return get_areas( loops, area0.color );
	}
	long time = 0;
	/**
	 * Prints the milliseconds since the previous call, then restarts the clock; the first call
	 * only records the time.
	 */
	void time_check ( String msg  ) {
		if ( time  != 0 ) { System.out.println( msg + " " + ( System.currentTimeMillis() - time ) ); }
		time  =   System.currentTimeMillis();
	}
	boolean COMPUTE_INTERSECTION  =  false;
	/**
	 * The steps must run in this order: construct_edge_network sets buckets and fills
	 * exact_match_edges, and trace_loops and the ray casting read both. All resulting areas take
	 * the given colour.
	 */
	ArrayList get_areas (  ArrayList   input_loops, Color  color ) {
		if ( SHOW_TIME ) { time_check( "start" ); }
		ArrayList   network   =  construct_edge_network (  input_loops );
		if ( DEBUG ) { System.out.println( "network " + network.size() ); }
		if ( SHOW_TIME ) { time_check( "constuct_network" ); }
		ArrayList loops  =  trace_loops (  network );
		if ( SHOW_TIME ) { time_check( "trace_loop" ); }
		compute_levels_by_lay_casting (  loops );
		if ( SHOW_TIME ) { time_check( "compute_levels" ); }
		if ( DEBUG ) {
			System.out.println( "loops " );
			for ( int i = 0; i < loops.size(); i++ ) {
				Loop loop  =  (Loop) loops.get( i );
				System.out.println( " " + loop.size() + " : " + loop.level + " " + ( compute_area (  loop ) > 0.0  )  );
			}
			System.out.println();
		}
        ArrayList outer_loops = new ArrayList();
        ArrayList inner_loops = new ArrayList();
		// Without the intersection flag, a level 0 loop with positive area sum becomes an outer
		// boundary and a level -1 loop with negative sum becomes a hole. With the flag, both
		// levels move down by one. Loops failing the sign test are dropped entirely.
		for ( int i = 0; i < loops.size(); i++ ) {
			Loop loop =  (Loop) loops.get( i );
			if ( ! COMPUTE_INTERSECTION ) {
			    if ( loop.level == 0 ) {
				   if ( compute_area (  loop ) > 0.0 ) {
					   outer_loops.add( loop );
					   loop.is_outer_loop  =  true;
					   if ( DEBUG ) { System.out.println( "outer_loop " + loop.size() + " : " + loop.level + " " + loop.children.size() ); }
				   }
			   }
			   else if ( loop.level == -1 ) {
				if ( compute_area (  loop ) < 0.0 ) {
					 inner_loops.add( loop );
					 loop.is_inner_loop  = true;
					 if ( DEBUG ) { System.out.println( "inner_loop " + loop.size() + " : " + loop.level + " " ); }
				}
			   }
			}
			else {
				if ( loop.level == -1 ) {
			       if ( compute_area (  loop ) > 0.0 ) {
					  outer_loops.add( loop );
					  loop.is_outer_loop  =  true;
					  if ( DEBUG ) { System.out.println( "outer_loop " + loop.size() + " : " + loop.level + " " + loop.children.size() ); }
				   }
				}
				else if ( loop.level == -2  ) {
				if ( compute_area (  loop ) < 0.0 ) {
					 inner_loops.add( loop );
					 loop.is_inner_loop  = true;
					 if ( DEBUG ) { System.out.println( "inner_loop " + loop.size() + " : " + loop.level + " " ); }
				   }
			    }
			}
		}
		ArrayList areas = new ArrayList();
		// Holes come only from an outer loop's children list, built during ray casting; children
		// not flagged as inner loops are skipped.
		for ( int i = 0; i < outer_loops.size(); i++ ) {
			Loop outer_loop  = (Loop) outer_loops.get ( i );
			if ( DEBUG ) { System.out.println( "  find loops " + outer_loop.size() + " " + outer_loop.children.size() ); }
			ArrayList inner_vertex_loops  =  new ArrayList();
			for ( int j = 0; j < outer_loop.children.size(); j++ ) {
				Loop inner_loop  =  (Loop) outer_loop.children.get( j ); 
				if ( inner_loop.is_inner_loop ) {
				   inner_vertex_loops.add( Chain.duplicate_points( convert_edge_loop_to_vertex_loop (  inner_loop ) ) );
			    }
			}
			if ( DEBUG ) { System.out.println( "  create area " + inner_vertex_loops.size() ); }
			Area area  =   new Area ( Chain.duplicate_points( convert_edge_loop_to_vertex_loop (  outer_loop ) ), inner_vertex_loops, color );
			// Areas the constructor leaves without points are left out of the result.
			if ( area.points != null ) {
				areas.add( area );
			}
		}
		if ( SHOW_TIME ) { time_check( "create_areas" ); }
		return  areas;
	}
	/**
	 * Marks every descendant of loop in the map, using it as a visited set so each child is
	 * expanded once; loop itself is not marked.
	 */
	static void recursive_delete ( Loop loop, HashMap deleted ) {
		for ( int i = 0; i < loop.children.size(); i++ ) {
			Loop child  =  (Loop) loop.children.get( i );
			if ( deleted.get( child ) == null ) {
				deleted.put( child, child );
				recursive_delete( child, deleted );
			}
		}
	}
	static ArrayList convert_edge_loops_to_vertex_loops ( ArrayList  edge_loops ) {
		ArrayList vertex_loops  =  new ArrayList();
		for ( int i = 0; i < edge_loops.size(); i++ ) {
			Loop edge_loop  =  (Loop) edge_loops.get ( i );
			vertex_loops.add ( convert_edge_loop_to_vertex_loop (  edge_loop ) );
		}
		return  vertex_loops;
	}
	/**
	 * Taking each edge's start vertex in traced order yields the polygon's corners, because
	 * consecutive edges in a traced loop share their joining vertex.
	 */
	static ArrayList convert_edge_loop_to_vertex_loop ( Loop  edge_loop ) {
		ArrayList loop  =  new ArrayList();
		for ( int j = 0; j < edge_loop.size(); j++ ) {
			Edge edge =  (Edge) edge_loop.get( j );
			loop.add( edge.start );
		}
		return  loop;
	}
	// Casts a ray from an edge midpoint of each unassigned loop and assigns
	// nesting levels from the signed crossings along the ray.
	void compute_levels_by_lay_casting ( ArrayList loops ) {
		final boolean DEBUG  =  false;
		// The level given to loops that can become outer boundaries, matching what get_areas
		// selects.
		int outer_level  =  COMPUTE_INTERSECTION  ?  -1 : 0;
		for ( int i = 0; i < loops.size(); i++ ) {
			Loop loop  = (Loop) loops.get( i );
			// 1000 is the marker for a loop with no level yet. The edge.loop back-pointers let a
			// crossing find the loop it belongs to.
			loop.level  =  1000;
			for ( int j = 0; j < loop.size(); j++ ) {
				Edge edge  = (Edge) loop.get( j );
				edge.loop  =  loop;
			}
		}
		for ( int i = 0; i < loops.size(); i++ ) {
			Loop loop =  (Loop) loops.get( i );
			// Only loops not yet reached by an earlier ray cast their own ray; loops crossed by
			// that ray keep the level it gave them.
			if ( loop.level == 1000 ) {
				// A non-horizontal edge keeps the nearly horizontal ray from running along the
				// edge it starts from.
				Edge edge  =  find_non_horizontal_edge( loop );
				Vertex2D base  =  edge.mid_point();
				// The ray points toward +x when the edge rises in y and toward -x otherwise. Its
				// small y component tilts it off exactly horizontal lines through vertices.
				Vector2D direction  =  edge.start.y < edge.end.y  ?  new Vector2D( 1.0, 0.0001 ) : new Vector2D( -1.0, 0.0001 );
				Edge2D lay  =  new Edge2D( base, Vertex2D.translate( base, Vector2D.multiply( direction, 10000 ) ) );
				// Candidate edges are those stored in grid cells overlapped by the ray's bounding
				// box.
				HashSet edges  = buckets.get_edges( lay.get_bbox() );
				if ( DEBUG ) { System.out.println( "lay cast " + loop.size() + " " + edges.size() ); }
				ArrayList crossings  = new ArrayList();
				// The casting edge is recorded at distance 0 with sign false, so it is sorted last
				// and reached after every other crossing.
				crossings.add( new LayCrossing( base, edge, false, 0.0 ) );
				for ( Iterator j = edges.iterator(); j.hasNext(); ) {
					Edge _edge =  (Edge) j.next();
					if ( edge == _edge ) { continue; }
					Vertex2D cross_point  =  Edge2D.cross_point( lay, _edge );
					// An edge with the same start and end vertex objects as the casting edge, such
					// as an exact-match twin, is treated as crossed at the ray's base.
					if ( _edge.start == edge.start && _edge.end == edge.end ) { cross_point  =  base; }
					// Crossings behind the base, with a negative projection on the ray direction,
					// are ignored.
					if ( cross_point != null && ! ( Vector2D.dot_product( new Vector2D ( base, cross_point ), direction ) < 0.0 ) ) {
						// sign is true when the cross product of the ray direction with the vector
						// from base to the edge's start is positive. An edge counts only when its
						// two ends give different results.
						boolean start_is_on_the_right  =  Vector2D.cross_product( direction, new Vector2D( base, _edge.start ) ) > 0.0 ;
						boolean end_is_on_the_right        =  Vector2D.cross_product( direction, new Vector2D( base, _edge.end ) ) > 0.0 ;
						if ( start_is_on_the_right && end_is_on_the_right ||
							 ! start_is_on_the_right && ! end_is_on_the_right ) {
							// both ends on the same side: the ray does not pass through this edge
						}
						else {
							 crossings.add( new LayCrossing( cross_point, _edge, start_is_on_the_right, Vertex.distance( base, cross_point ) ) );
						}
					}
				}
				// Sorted farthest first, so the walk starts beyond every loop at level 0 and moves
				// back toward the base.
				crossings =  Util.sort( crossings, new CrossingComparator() );
				int level  =  0;
				if ( DEBUG ) { System.out.println( "crossing" ); }
				ArrayList closures  =  new ArrayList();
				for ( int j = 0; j < crossings.size(); j++ ) {
					LayCrossing crossing  =  (LayCrossing) crossings.get( j );
					if ( DEBUG ) { System.out.println( " " + crossing.edge.loop.size() + " " + level ); }
					// A loop takes the level current at its farthest crossing. For example, a loop
					// met with sign false at level 0 gets level 0 and drops the count to -1; a
					// hole met next gets level -1 and becomes that loop's child.
					if ( crossing.edge.loop.level == 1000 ) {
						crossing.edge.loop.level  =  level;
						// A loop first met one level below the outer loops' level (0, or -1 for
						// an intersection) is a hole candidate and is attached as a child of the
						// last outer-level loop still open in closures.
						if ( level == outer_level - 1 ) {	
							Loop immediate_closure  =  null;
							for ( int k = 0; k < closures.size(); k++ ) {
								Loop closure  =  (Loop) closures.get( k );
								if ( closure.level == outer_level ) {
									immediate_closure  =  closure;
								}
							}
							if ( immediate_closure != null ) {
								immediate_closure.children.add( crossing.edge.loop );
							}
						}
					}
					// Only loops crossed at the outer level open or close a closure; deeper
					// crossings do not change which outer loop encloses a hole.
					if ( level == outer_level ) {
						if ( crossing.sign ) { closures.remove( crossing.edge.loop ); }
						else { closures.add( crossing.edge.loop ); }
					}
					// A true sign raises the running level and a false sign lowers it, so entering
					// and leaving a loop cancel out.
					if ( crossing.sign ) { level++; }
					else { level--; }
				}
				if ( DEBUG ) { System.out.println(); }
			}
		}	
	}
	/**
	 * Orders crossings by descending distance. At equal distance, a sign-false first crossing puts
	 * the higher edge index first, and a sign-true one puts the lower index first.
	 */
	class CrossingComparator  implements Comparator{
		public int compare(Object a, Object b) {
			LayCrossing crossing0  =  (LayCrossing) a;
			LayCrossing crossing1  =  (LayCrossing) b;
			if ( crossing0.d < crossing1.d ) { return  1; }
			else if ( crossing0.d > crossing1.d ) { return  -1; }
			else {
				if ( ! crossing0.sign ) {  return  crossing1.edge.index - crossing0.edge.index; }
				else {  return  crossing0.edge.index - crossing1.edge.index; }
			}
		}
	}
	/**
	 * One ray hit: the point, the edge crossed, its side sign and its distance from the ray base.
	 */
	class LayCrossing {
		Vertex2D v;
		Edge edge;
		boolean sign;
		double d;
		LayCrossing ( Vertex2D  _v, Edge _edge, boolean _sign, double _d ) {
			v  =  _v; edge  =  _edge; sign  =  _sign; d  =  _d;
		}
	}
	/**
	 * Skips edges whose y extent is 0.001 or less, and exact-match edges. If none is left it warns
	 * and falls back to the first edge, so the loop must not be empty.
	 */
	Edge find_non_horizontal_edge ( Loop loop ) {
		for ( int i = 0; i < loop.size(); i++ ) {
			Edge edge  =  (Edge) loop.get ( i );
			if ( Math.abs( edge.start.y - edge.end.y ) > 0.001 && ! exact_match_edges.contains( edge ) ) {
				return  edge;
			}
		}
		System.out.println( "warning, CSG4 find_non_horizontal_edge" );
		return  (Edge) loop.get( 0 );
	}
	/**
	 * Alternative level computation that tests each unordered pair of loops once with winding
	 * angles, so its cost grows with the square of the loop count.
	 */
	void compute_levels_with_exhaustive_enclosure_test ( ArrayList  loops ) {
		for ( int i = 0; i < loops.size() - 1; i++ ) {
			Loop loop0  =  (Loop) loops.get ( i );
			for ( int j = i + 1; j < loops.size(); j++ ) {
				Loop loop1  =  (Loop) loops.get( j );
				compute_relation_and_adjust_level(  loop0, loop1 );
			}
		}
	}
	/**
	 * Pairs whose bounding boxes do not overlap are skipped. Otherwise it first asks whether loop0
	 * winds around a point on loop1, then the reverse. The first relation found adjusts one level
	 * and records one child, and then the method returns.
	 */
	void compute_relation_and_adjust_level ( Loop loop0, Loop loop1 ) {
		if ( ! Rectangle2D.overlaps(  loop0.get_bbox(), loop1.get_bbox() ) ) { return; }
		double angle  =  compute_loop_angle( ( (Edge) loop1.get( 0 ) ).mid_point(), loop0 );
		if ( angle > 180.0 ) {
			loop1.level++;
			loop0.children.add( loop1 );
			return;
		}
		else if ( angle < -180.0 ) {
			loop1.level--;
			loop0.children.add( loop1 );
			return;
		}
		angle  =  compute_loop_angle( ( (Edge) loop0.get( 0 ) ).mid_point(), loop1 );
		if ( angle > 180.0 ) {
			loop0.level++;
			loop1.children.add( loop0 );
			return;
		}
		else if ( angle < -180.0 ) {
			loop0.level--;
			loop1.children.add( loop0 );
			return;
		}
	}
	/**
	 * Adds the signed angle each edge subtends at v. A point inside gives a total near a full turn
	 * in either direction and a point outside gives near zero, which is why the caller compares
	 * against ±180.
	 */
	double compute_loop_angle (  Vertex2D  v, Loop loop ) {
		double angle  =  0;
		for ( int i = 0; i < loop.size(); i++ ) {
			Edge edge  =  (Edge) loop.get( i );
			Vector2D vec0 = new Vector2D( v, edge.start );
			Vector2D vec1 = new Vector2D( v, edge.end );
			angle += Vector2D.get_angle_signed_180(  vec0, vec1 );
		}
		return  angle;
	}
	/**
	 * Edges found to coincide with an existing edge in the same direction; trace_loops starts
	 * loops from them first, and ray casts never start from them.
	 */
	ArrayList exact_match_edges  =   new ArrayList ();
	Buckets  buckets;
	/**
	 * Indices follow network order and break angle and distance ties in the comparators. The
	 * consumed map ensures each edge lands in at most one loop.
	 */
	ArrayList trace_loops ( ArrayList   network)  {
		for ( int i = 0; i < network.size(); i++ ) {
			((Edge) network.get( i ) ).index  =  i;
		}
		ArrayList loops = new ArrayList ();
		HashMap consumed = new HashMap ();
		for ( int i = 0; i < exact_match_edges.size(); i++ ) {
			Edge edge =  (Edge) exact_match_edges.get( i );
			if ( consumed.get( edge ) == null ) {
				loops.add(  trace_loop( edge, consumed ) );
			}
		}
		for ( int i = 0; i < network.size(); i++ ) {
			Edge edge =  (Edge) network.get( i );
			if ( consumed.get( edge ) == null ) {
				loops.add(  trace_loop( edge, consumed ) );
			}
		}
		return  loops;
	}
	/**
	 * Follows get_next_edge from start_edge until an edge ends at start_edge's start vertex. If no
	 * next edge exists, it prints an error and returns the partial loop.
	 */
	Loop trace_loop ( Edge  start_edge, HashMap consumed ) {
		final boolean DEBUG = false;
		Loop loop = new Loop();
		Edge edge = start_edge;
		if ( DEBUG )  { System.out.println( "trace" ); }
		while ( true ) {
			if ( DEBUG ) { System.out.print( " " + edge.start ); }
			loop.add ( edge );
			consumed.put( edge, edge );
			// Detaching the edge from its vertices stops get_next_edge from offering it again at a
			// later junction.
			edge.delete();
			if ( edge.end == start_edge.start ) {
				break;
			}
			else {
				edge  =  get_next_edge (  edge );
				if ( edge == null ) { 
					System.out.println( "error in trace_loop, abort" );
					break;
				}
			}
		}
		if ( DEBUG ) { System.out.println(); }
		return  loop;
	}
	/**
	 * At the end vertex of the incoming edge, a lone remaining incident edge is taken whatever its
	 * direction. Otherwise candidates are ranked by the angle from the incoming edge's start
	 * around v to their far end. The incoming edge is not among them because trace_loop has
	 * already detached it.
	 */
	Edge get_next_edge ( Edge  edge) {
		Vertex v  =  (Vertex) edge.end;
		if ( v.edges.size() == 1 ) { return  (Edge) v.edges.get( 0 ); }
		Edge[] edges  =  new Edge[ v.edges.size() ];
		for ( int i = 0; i < v.edges.size(); i++ ) {
			edges[ i ]  =  (Edge) v.edges.get( i );
			edges[ i ].angle  =  Vector2D.get_angle_360( edge.start, v, edges[ i ].get_the_other_vertex( v ) );
			// An edge at angle 0 with a lower index than the incoming edge is moved to 360, so an
			// overlapping twin is tried first rather than last.
			if ( edges[ i ].angle == 0.0 &&  edges[i].index < edge.index ) { edges[ i ].angle = 360.0; }
		}
		// Edges are walked from the widest angle down; ties put incoming edges before outgoing
		// ones and order each group by index.
		Arrays.sort( edges, new EdgeComparator(  v ) );
		// Incoming edges raise the count and outgoing edges lower it; an outgoing edge is returned
		// only at count 0. For example, sorted [incoming A, outgoing B, outgoing C] gives A to 1,
		// B back to 0, then returns C. It returns null when no outgoing edge qualifies.
		int level  =  0;
		for ( int i = 0; i < edges.length; i++ ) {
			Edge next_edge  =  edges[ i ];
			if ( next_edge.start == v ) {
				if ( level == 0 ) { return  next_edge; }
				else { level--; }
			}
			else if ( next_edge.start != v ) {
				level++;
			}
		}
		return  null;
	}
	/**
	 * Larger angle sorts first. On equal angles, outgoing edges compare by +index and incoming
	 * ones by -index in ascending order.
	 */
	class EdgeComparator  implements Comparator {
		Vertex  v;
		public EdgeComparator ( Vertex  _v ) {  v  =  _v; }
		public int compare (Object  a, Object b) {
			Edge  edge0  =  (Edge) a;
			Edge  edge1  =  (Edge) b;
			if ( edge0.angle < edge1.angle ) { return  1; }
			else if ( edge0.angle > edge1.angle ) { return  -1; }
			else {
				int index0  =  edge0.start == v  ?  edge0.index : - edge0.index;
				int index1  =  edge1.start == v  ?  edge1.index : - edge1.index;
				if (  index0 > index1 ) { return  1; }
				else { return  -1; }
			}
		}
	}
	/**
	 * Each input loop of n points yields n edges whose consecutive edges share a Vertex. The
	 * closing edge ends on a fresh Vertex copied from the first point, and the touch tests in
	 * get_cross_points join it to the loop's start. The Buckets grid is built from all loops
	 * first, so it covers every point before any edge is added.
	 */
	ArrayList construct_edge_network (  ArrayList   input_loops ) {
		ArrayList  network  =  new ArrayList ();
        buckets  =  new Buckets( input_loops );
		for ( int i = 0; i < input_loops.size(); i++ ) {
			ArrayList loop =  (ArrayList) input_loops.get( i );
			Edge prev_edge  =  null;
			Vertex prev_vertex  =  null;
			for ( int j = 0; j < loop.size(); j++ ) {
				Vertex2D v1  = (Vertex2D) loop.get( Util.mod( j + 1, loop.size() ) );
				if ( prev_vertex == null ) {
					Vertex2D v0  =  (Vertex2D) loop.get( j );
					prev_vertex  =  new Vertex( v0 );
				}
				Vertex next_vertex  =  new Vertex( v1 );
				Edge edge = new Edge( prev_vertex, next_vertex );
				edge.prev_edge  =  prev_edge;
				// The edge may be added whole, split at its cross points, or absorbed, so the
				// network can grow by several edges or none.
				network  =  add_edge_to_network( edge, network, buckets );
				prev_edge       =  edge;
				prev_vertex   =  next_vertex;
			}
		}
		return  network;
	}
	/**
	 * A null from get_cross_points means edge0 was absorbed into an existing edge, and the network
	 * is left as get_cross_points changed it. An empty list adds edge0 unchanged. Otherwise edge0
	 * is replaced by pieces between its sorted cross points and then detached from its vertices.
	 */
	ArrayList add_edge_to_network ( Edge  edge0, ArrayList network, Buckets buckets ) {
		edge0.radius  =  0.001;
		ArrayList cross_points =  get_cross_points (  edge0, network, buckets );
		if ( cross_points == null ) { return  network; }
		if ( cross_points.size() != 0 ) {
			// Example: edge (0,0)-(10,0) with cross points (7,0) and (3,0) sorts them to
			// [(3,0),(7,0)]. With both endpoints added, that yields pieces 0-3, 3-7 and 7-10.
			cross_points  =  Util.sort( cross_points, new MyComparator( edge0.start ) );
			cross_points.add( 0, edge0.start );
			cross_points.add( edge0.end );
			Vertex  v0 = (Vertex) cross_points.get( 0 );
			for ( int i = 0; i < cross_points.size() - 1; i++ ) {
				Vertex  v1  = (Vertex) cross_points.get( i + 1 );
				if ( Vertex2D.touch( v0, v1 ) ) {
					System.out.println( "?? warning! duplicated point in cross_points, add_edge_to_network, CSG4 " +  i + " / " + cross_points.size() );
					System.out.println( edge0.start + " " + v0 + " " + edge0.end + "  " + ( v0 == v1 ) );
					// A touching duplicate is merged by moving all of v1's edges onto v0. v0 is
					// not advanced, so the next piece still starts at v0.
					if ( v0 != v1 ) {
					   for ( int j = 0; j < v1.edges.size(); j++ ) {
						Edge edge =  (Edge) v1.edges.get( j );
						if ( edge.start == v1 ) { edge.start  =  v0; }
						else { edge.end  =  v0; }
						v0.edges.add( edge );
					   }
					}
				}
				else {
				  Edge  new_edge0  =  new Edge( v0, v1 );
				  network.add( new_edge0 );
				  buckets.add_edge( new_edge0 );
				  v0  =  v1;	
				}
			}
			edge0.delete();
			return  network;
		}
		else {
			network.add( edge0 );
			buckets.add_edge( edge0 );
			return  network;
		}
	}
	/**
	 * Tests edge0 against each bucketed edge whose box overlaps. It splits or merges existing
	 * edges in place and returns the points where edge0 itself must be split, or null if edge0 was
	 * absorbed. The candidate set is a separate HashSet, so pieces created during the scan are not
	 * tested against edge0 in this call.
	 */
	ArrayList get_cross_points ( Edge  edge0, ArrayList  network, Buckets buckets ) {
		ArrayList cross_points =  new ArrayList ();
		HashSet edges_in_buckets  =  buckets.get_edges( edge0.get_bbox() );
		for ( Iterator i = edges_in_buckets.iterator(); i.hasNext(); ) {
			Edge edge1 =  (Edge) i.next();
			// Skips the previous edge of the same input loop where it joins edge0's start, since
			// that shared corner is not an intersection.
			if ( edge1 == edge0.prev_edge && edge0.start == edge1.end ) { continue; }
			if ( ! Rectangle2D.overlaps(  edge0.get_bbox(),  edge1.get_bbox() ) ) { continue; }
			// First case group: edge0's start lies on edge1, at one of its ends or inside it.
			if ( Edge2D.touch ( edge0.start, edge1 ) ) {
				if ( Vertex2D.touch( edge0.start, edge1.end ) ) {
					edge0.replace_start_vertex( (Vertex) edge1.end );
					if ( Vertex2D.touch( edge0.end, edge1.start ) ) {
						if ( DEBUG ) { System.out.println( "exact match, remove, get_cross_points in CSG4" );  }
						// edge0 retraces edge1 in the opposite direction, so both edges are
						// removed and edge0 is dropped.
						network.remove( edge1 );
						edge1.delete();
						edge0.delete();
						buckets.remove_edge( edge1 );
						return  null;
					}
					else if ( Edge2D.touch( edge0.end, edge1 ) ) {
		                Edge edge1a = new Edge( (Vertex)edge1.start, (Vertex)edge0.end );
		                Edge edge1b = new Edge((Vertex) edge0.end, (Vertex) edge1.end ); 
		                network.add( edge1a ); network.add( edge1b );
		                edge1.delete();
		                network.remove( edge1 );
		                buckets.remove_edge( edge1 );
		                buckets.add_edge( edge1a ); buckets.add_edge( edge1b );
		             }
		             else if ( Edge2D.touch( edge1.start, edge0 ) ) {
		                 cross_points.add( edge1.start );
		             }
				}
				else if ( Vertex2D.touch( edge0.start, edge1.start ) ) {
					// Same start. A same-direction duplicate is kept as a second edge and recorded
					// in exact_match_edges; otherwise edge1 is split at edge0's end, or edge1's
					// end is recorded as a cut point on edge0.
					edge0.replace_start_vertex( (Vertex) edge1.start );
					if ( Vertex2D.touch( edge0.end, edge1.end ) ) {
						edge0.replace_end_vertex( (Vertex) edge1.end );
						System.out.println( "exact match, ovelapping edge, get_cross_points in CSG4 " + edge0.start + " " + edge0.end );
						exact_match_edges.add(  edge0 );
					}
					else if ( Edge2D.touch( edge1, edge0.end ) ) {
						Edge edge1a =  new Edge( (Vertex) edge1.start, (Vertex) edge0.end );
						Edge edge1b =  new Edge( (Vertex) edge0.end, (Vertex) edge1.end );
						network.add( edge1a ); network.add( edge1b ); edge1.delete();
						network.remove( edge1 );
						buckets.remove_edge( edge1 );
						buckets.add_edge( edge1a ); buckets.add_edge( edge1b );
					}
					else if ( Edge2D.touch( edge0, edge1.end ) ) {
						cross_points.add(  edge1.end  );
					}
				}
				else if ( Vertex2D.touch( edge0.end, edge1.start ) ) {
					// edge0's start lies inside edge1 and its end meets edge1's start, so edge1 is
					// stretched back to edge0's start and edge0 itself is dropped.
					edge1.replace_start_vertex( (Vertex) edge0.start );
					edge0.delete();
					return  null;
				}
				else if ( Vertex2D.touch( edge0.end, edge1.end ) ) {
					// Same end vertex with edge0's start inside edge1: edge1 is split at edge0's
					// start, and edge0 is recorded as an exact match.
					exact_match_edges.add(  edge0 );
					edge0.replace_end_vertex( (Vertex) edge1.end );
					Edge edge1a = new Edge( (Vertex) edge1.start, (Vertex) edge0.start );
					Edge edge1b = new Edge( (Vertex) edge0.start, (Vertex) edge1.end );
					network.add( edge1a ); network.add( edge1b );
					edge1.delete();
					network.remove( edge1 );
					buckets.remove_edge( edge1 );
					buckets.add_edge( edge1a ); buckets.add_edge( edge1b );
				}
				else if ( Edge2D.touch( edge0.end, edge1 ) ) {
					System.out.println ( "edge0 is completely included in edge1. Divide into 3" );
					// edge0 lies wholly inside edge1. Its endpoints are ordered by distance from
					// edge1's start so the three pieces run in edge1's direction.
					Vertex v0 = (Vertex) edge0.start;
					Vertex v1 = (Vertex) edge0.end;
					if ( Vertex2D.distance( edge1.start, v1 ) < Vertex2D.distance( edge1.start, v0 ) ) {
						v0  =  (Vertex) edge0.end;
						v1  =  (Vertex) edge0.start;
					}
					Edge edge1a = new Edge ( (Vertex) edge1.start, v0 );
					Edge edge1b = new Edge ( v0, v1 );
					Edge edge1c = new Edge ( v1, (Vertex) edge1.end );
					network.add( edge1a ); network.add( edge1b ); network.add( edge1c );
					edge1.delete();
					network.remove( edge1 );
					buckets.remove_edge( edge1 );
					buckets.add_edge( edge1a ); buckets.add_edge( edge1b ); buckets.add_edge( edge1c );
				}
				else {
					// edge0's start is inside edge1 but its end is off it: edge1 is split at
					// edge0's start, and any edge1 endpoint lying on edge0 becomes a cut point.
					Edge edge1a = new Edge ( (Vertex) edge1.start, (Vertex) edge0.start );
					Edge edge1b = new Edge ( (Vertex) edge0.start, (Vertex) edge1.end );
					network.add( edge1a ); network.add( edge1b );
					edge1.delete();
					network.remove( edge1 );
					buckets.remove_edge( edge1 );
					buckets.add_edge( edge1a ); buckets.add_edge( edge1b );
					if ( Edge2D.touch( edge0, edge1.start ) ) {
						cross_points.add( edge1.start );
					}
					else if ( Edge2D.touch( edge0, edge1.end ) ) {
						cross_points.add( edge1.end );
					}
				}
			}
			else if ( Edge2D.touch( edge0.end, edge1 ) ) {
				// Second case group: only edge0's end lies on edge1. Shared ends are merged, and
				// edge1 is otherwise split at edge0's end.
				if ( Vertex2D.touch( edge0.end, edge1.start ) ) {
					edge0.replace_end_vertex( (Vertex) edge1.start );
					if ( Edge2D.touch( edge1.end, edge0 ) ) {
						cross_points.add( edge1.end );
					}
				}
				else if ( Vertex2D.touch( edge0.end, edge1.end ) ) {
					edge0.replace_end_vertex( (Vertex) edge1.end );
					if ( Edge2D.touch( edge1.start, edge0 ) ) {
						cross_points.add( edge1.start );	
						exact_match_edges.add( edge1 );
					}
				}
				else {
					Edge edge1a = new Edge ( (Vertex) edge1.start, (Vertex) edge0.end );
					Edge edge1b = new Edge ( (Vertex) edge0.end, (Vertex) edge1.end );
					network.add( edge1a ); network.add( edge1b );
					edge1.delete();
					network.remove( edge1 );
					buckets.remove_edge( edge1 );
					buckets.add_edge( edge1a ); buckets.add_edge( edge1b );
					if ( Edge2D.touch( edge0, edge1.start ) ) {
						cross_points.add( edge1.start );
					}
					else if ( Edge2D.touch( edge0, edge1.end ) ) {
						cross_points.add(  edge1.end );
					}
				}
			}
			
			else if ( Edge2D.touch( edge1.start, edge0 ) ) {
				// Remaining cases: edge1 endpoints lying inside edge0 become cut points, and a
				// proper crossing splits edge1 at a new vertex that also cuts edge0.
				cross_points.add( edge1.start );
				if ( Edge2D.touch( edge0, edge1.end ) ) {
					System.out.println ( "edge1 is completely included in edge0." );
					cross_points.add( edge1.end );
				}
			}
			else if ( Edge2D.touch( edge0, edge1.end ) ) {
				cross_points.add(  edge1.end );
			}
			else if ( Edge2D.cross( edge0, edge1 ) ) {
				Vertex cross_point = new Vertex( Edge2D.cross_point( edge0, edge1 ) );
				if ( DEBUG ) { System.out.println( "  cross " + cross_point ); }
				Edge edge1a = new Edge ( (Vertex) edge1.start, cross_point );
				Edge edge1b = new Edge ( cross_point, (Vertex) edge1.end );
				network.add( edge1a ); network.add( edge1b );
				edge1.delete();
				network.remove( edge1 );
				buckets.remove_edge( edge1 );
				buckets.add_edge( edge1a ); buckets.add_edge( edge1b );
				cross_points.add( cross_point );
			}
		}
		return  cross_points;
	}
	/**
	 * Sorts cut points by ascending distance from base, which is edge0's start, so pieces follow
	 * edge0's direction.
	 */
	class MyComparator implements Comparator {
		
		Vertex2D  base; 
		MyComparator ( Vertex2D  _base ) { base  =  _base;  }
		public int compare ( Object  obj0, Object  obj1 ) {
			double d0  =  Vertex2D.distance(  base, (Vertex2D) obj0 );
			double d1  =  Vertex2D.distance(  base, (Vertex2D) obj1 );
			if ( d0 < d1 ) { return  -1; }
			else if ( d0 == d1 ) { return 0; }
			else { return  1; }
		}
	}	
	/**
	 * Builds a closed ring of edges over fresh Vertex objects. Unlike construct_edge_network, the
	 * last edge ends on the first Vertex object itself.
	 */
	ArrayList get_edges ( ArrayList  points ) {
		ArrayList vertices  =  new ArrayList ();
		ArrayList edges  =  new ArrayList ();
		for ( int i = 0; i < points.size(); i++ ) {
			Vertex2D v  =  (Vertex2D) points.get( i );
			Vertex vertex  =  new Vertex( v );
			vertices.add ( vertex );
		}
		for ( int i = 0; i < points.size(); i++ ) {
			Vertex v0  =  (Vertex) vertices.get( i );
		   Vertex v1  =  (Vertex) vertices.get( Util.mod( i + 1, vertices.size() ) );
		   Edge edge  =  new Edge( v0, v1 );
		   edges.add( edge );
		}
		return  edges;
	}
	static double compute_area (  ArrayList   loop ) {
		double area  =  0;
		for ( int i = 0; i < loop.size(); i++ ) {
			Edge edge  =   (Edge) loop.get( i );
			area  +=  Vector2D.cross_product( edge.start, edge.end );
		}
		return  area;
	}
	/**
	 * Vertex carrying its incident edges; the Edge constructor, delete and the replace methods
	 * keep this list in step.
	 */
	class Vertex extends Vertex2D {
		ArrayList edges  =   new ArrayList ();
		Vertex ( Vertex2D  v ) {
			x  =  v.x; y  =  v.y;
		}
		/**
		 * Returns the first incident edge that is not the given one, or null if there is none.
		 */
		Edge get_the_other_edge ( Edge  edge ) {
			for ( int i = 0; i < edges.size(); i++ ) {
				Edge _edge  =  (Edge) edges.get( i );
				if ( _edge != edge ) { return  _edge; }
			}
			return  null;
		}
	}
	/**
	 * Edge that registers itself with both endpoint vertices on construction. loop, prev_edge,
	 * index and angle are filled in by the later steps.
	 */
	class Edge extends Edge2D {
		Loop loop;
		Edge  prev_edge;
		int index;
		Edge ( Vertex  _start, Vertex  _end ) {
			super( _start, _end );
			_start.edges.add( this ); _end.edges.add( this );
		}
		/**
		 * Only detaches the edge from its vertices; the network list and the buckets must be
		 * updated separately, as the callers do.
		 */
		void delete () {
			( (Vertex) start ).edges.remove( this );
			( (Vertex) end ).edges.remove( this );
		}
		boolean connected ( Edge  edge1 ) {
			if (   start == edge1.start || start == edge1.end || end == edge1.start || end == edge1.end ) { return  true; }
			else { return false; }
		}
		/**
		 * Scratch value written by get_next_edge just before sorting.
		 */
		double angle = 0;
		void replace_start_vertex ( Vertex  v ) {
			((Vertex)start).edges.remove( this ); v.edges.add( this ); start = v;
		} 
		void replace_end_vertex ( Vertex  v ) {
			((Vertex)end).edges.remove( this ); v.edges.add( this ); end = v;
		}
		/**
		 * Does nothing when v is neither endpoint.
		 */
		void replace_vertex ( Vertex v, Vertex new_v ) {
			if ( start  == v ) { replace_start_vertex( new_v ); }
			else if ( end == v ) { replace_end_vertex( new_v ); }
		}
	}
	/**
	 * Edges in traced order plus nesting data. level holds 1000 while ray casting has not reached
	 * the loop, and children holds the candidate holes found by ray casting.
	 */
	class Loop extends ArrayList {
		int level  = 0; 
		ArrayList children  =  new ArrayList();
		boolean is_outer_loop  =  false;
		boolean is_inner_loop  =  false;
		Rectangle2D  bbox;
        /**
         * The box is cached on first use, so edges added to the loop afterwards do not change it.
         */
        Rectangle2D get_bbox () {
		   if ( bbox == null ) {
			bbox  =  compute_bbox( this );
		   }
		   return  bbox;
	    }
        Rectangle2D compute_bbox(ArrayList edges) {
            // An empty edge list leaves the bounds at their starting extremes, and the width and
            // height overflow to negative infinity.
            double x0 = Double.MAX_VALUE;
            double y0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE;
            double y1 = -Double.MAX_VALUE;
            for (int i = 0; i < edges.size(); i++) {
                Edge edge = (Edge) edges.get(i);
                x0 = Math.min(x0, Math.min(edge.start.x, edge.end.x));
                y0 = Math.min(y0, Math.min(edge.start.y, edge.end.y));
                x1 = Math.max(x1, Math.max(edge.start.x, edge.end.x));
                y1 = Math.max(y1, Math.max(edge.start.y, edge.end.y));
            }
            return new Rectangle2D(x0, y0, x1 - x0, y1 - y0);
        }
	}
	// Uniform grid over the input bounding box, used to look up edges by region.
	public class Buckets implements Serializable {
	  /**
	   * Grid origin, far corner and cell size on each axis.
	   */
	  double x0, y0, x1, y1, dx, dy;
      int n  =   100;
      ArrayList[][]  buckets;
      /**
       * Maps the box to cell index ranges clamped to the grid and returns a new set, so an edge
       * stored in several cells appears once. Example: with x0 0 and dx 1.01, x from 5 to 12
       * covers cells 4 to 11.
       */
      public HashSet get_edges ( Rectangle2D   bbox ) {
		int u0 = (int) ( ( bbox.x - x0 ) / dx ); 
        int v0 = (int) ( ( bbox.y - y0 ) / dy );
        int u1 = (int) ( ( bbox.x + bbox.width - x0 ) / dx );
        int v1 = (int) ( ( bbox.y + bbox.height - y0 ) / dy );
        u0  =  Math.max( 0, u0 );
		v0  =  Math.max( 0, v0 );
		u1  =  Math.min( n - 1, u1 );
		v1  =  Math.min( n - 1, v1 );
		HashSet  edges  =  new HashSet ();
		for ( int u = u0; u <= u1; u++ ) {
			for ( int v = v0; v <= v1; v++ ) {
				 if ( buckets[ u ][ v ] != null ) {
				  for ( int i = 0; i < buckets[ u ][ v ].size(); i++ ) {
					edges.add( buckets[ u ][ v ].get( i ) );
				  }
				 }
			}
		}
		return  edges;
	 }
     /**
      * Stores the edge in every cell its bounding box overlaps, creating cell lists lazily.
      */
     public void add_edge ( Edge edge ) {
		Rectangle2D bbox  =  edge.get_bbox();
		int u0 = (int) ( ( bbox.x - x0 ) / dx ); 
        int v0 = (int) ( ( bbox.y - y0 ) / dy );
        int u1 = (int) ( ( bbox.x + bbox.width - x0 ) / dx );
        int v1 = (int) ( ( bbox.y + bbox.height - y0 ) / dy );
        u0  =  Math.max( 0, u0 );
		v0  =  Math.max( 0, v0 );
		u1  =  Math.min( n - 1, u1 );
		v1  =  Math.min( n - 1, v1 );
		for ( int u = u0; u <= u1; u++ ) {
			for ( int v = v0; v <= v1; v++ ) {
				if ( buckets[ u ][ v ] == null ) {
					buckets[ u ][ v ]  =   new ArrayList ();
			    }
		    	buckets[ u ][ v ].add( edge );
		    }
    	 }
     }
	/**
	 * Removes the edge from each cell in its box's range; missing cells get an empty list first.
	 */
	public void remove_edge ( Edge edge ) {
		Rectangle2D bbox  =  edge.get_bbox();
		int u0 = (int) ( ( bbox.x - x0 ) / dx ); 
        int v0 = (int) ( ( bbox.y - y0 ) / dy );
        int u1 = (int) ( ( bbox.x + bbox.width - x0 ) / dx );
        int v1 = (int) ( ( bbox.y + bbox.height - y0 ) / dy );
        u0  =  Math.max( 0, u0 );
		v0  =  Math.max( 0, v0 );
		u1  =  Math.min( n - 1, u1 );
		v1  =  Math.min( n - 1, v1 );
		for ( int u = u0; u <= u1; u++ ) {
			for ( int v = v0; v <= v1; v++ ) {
				if ( buckets[ u ][ v ] == null ) {
					buckets[ u ][ v ]  =   new ArrayList ();
			    }
		    	buckets[ u ][ v ].remove( edge );
		    }
    	 }
	}
	/**
	 * The grid spans the bounding box of every input point list, split into n by n cells. Widening
	 * the far corner by one keeps dx and dy above zero for flat input, so zero height gives dy
	 * 0.01, and maps the largest coordinate below index n.
	 */
	private Buckets( ArrayList  chains ) {
		int count  = 0;
		for ( int i = 0; i < chains.size(); i++ ) {
			count  += ( (ArrayList) chains.get( i ) ).size();
		}
		if ( DEBUG ) { System.out.println( "count " + count ); }
		buckets  =   new ArrayList[ n ][ n ];
		Rectangle2D bbox  =  compute_bbox(  chains );
		x0  =  bbox.x; x1  =  bbox.x + bbox.width;
	    y0  =  bbox.y; y1 =  bbox.y + bbox.height;
		x1++; y1++;
		dx  =  ( x1 - x0 ) / n; dy  =  ( y1 - y0 ) / n;
	 }
	/**
	 * Combines the bounding boxes Chain.compute_bbox gives for each point list into one box
	 * covering them all.
	 */
	Rectangle2D  compute_bbox ( ArrayList  strokes ) {
		double x0  =  Double.MAX_VALUE;
		double y0  =  Double.MAX_VALUE;
		double x1  =  - Double.MAX_VALUE;
		double y1  =  - Double.MAX_VALUE;
		for ( int i = 0; i < strokes.size(); i++ ) {
			ArrayList  stroke  =  (ArrayList) strokes.get( i );
			Rectangle2D bbox   =  Chain.compute_bbox( stroke );
			x0  =  Math.min( x0, bbox.x );
			y0 =  Math.min( y0, bbox.y );
			x1 = Math.max( x1, bbox.x + bbox.width );
			y1  =  Math.max( y1, bbox.y + bbox.height );
		}
		return   new Rectangle2D( x0, y0, x1 - x0, y1 - y0 );
    }
  }
}
