/*
 * Finds closed outlines among freehand strokes and builds filled areas from them. A walk starts
 * with a ray added as an extra stroke; the ray is horizontal, or a bridge segment toward an inner
 * stroke. find_loop_main then repeatedly asks find_intersection for the nearest crossing on the
 * current edge, switches onto the crossed stroke, turns back at open ends, and stops when it meets
 * the ray again. Before walking, find_loop_preprocess cleans the strokes and adds short
 * gap-filling strokes where strokes nearly meet; fill combines an enclosing loop with holes from
 * get_inner_loops, and find_gross_enclosing_loop joins separate outer loops with bridges. The
 * static buckets and visited_strokes fields carry state between calls: find_loop_main rebuilds
 * buckets before find_intersection reads it, and visited_strokes holds the strokes the latest walk
 * crossed.
 */
package board;

import heap.PriorityQueue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import teddy.Edge2D;
import teddy.Rectangle2D;
import teddy.Vector2D;
import teddy.Vertex2D;

/**
 * The working state lives in static fields, so every instance and every call shares buckets,
 * visited_strokes, gaps and cached_strokes.
 */
public class FloodFill {
	FloodFill(){}
	/**
	 * Holds the list produced by the latest find_loop_preprocess call, gap-filling strokes
	 * included.
	 */
	static ArrayList cached_strokes;

	/**
	 * Each static entry point uses a fresh instance, but the instance methods still write the
	 * shared static fields.
	 */
	public static Area fill(Vertex2D p, ArrayList strokes){
		return new FloodFill()._fill(p, strokes);
	}

	public static ArrayList find_enclosing_loop(Vertex2D v, ArrayList strokes){
		return new FloodFill()._find_enclosing_loop(v, strokes);
	}

	public static ArrayList find_loop(Vertex2D v, ArrayList strokes){
		return new FloodFill()._find_loop(v, strokes);
	}

	/**
	 * Moves the ray origin far to the left of the strokes' centroid, so the horizontal ray
	 * approaches the drawing from outside at that height; find_loop then preprocesses and walks.
	 */
	public static ArrayList find_enclosure(ArrayList strokes){
		Vertex2D v = find_center(strokes);
		v.x = -100000;
		return find_loop(v, strokes);
	}

   /**
    * Preprocesses once and reuses the cleaned list for both the outer walk and the hole search;
    * returns null when no enclosing loop is found.
    */
   public Area _fill(Vertex2D v, ArrayList strokes){
      strokes = find_loop_preprocess(strokes);

		ArrayList loop = _find_enclosing_loop(v, strokes);
		if(loop==null) return null;

      ArrayList inner_loops = get_inner_loops(loop, strokes);

		return new Area(loop, inner_loops, Color.red);
	}

	/**
	 * A walk can close around a region beside v rather than around it, so the strokes that walk
	 * crossed are removed and the ray is cast again; each failed attempt shrinks the list by its
	 * visited strokes. Unlike fill and find_loop, this runs no preprocessing.
	 */
	public ArrayList _find_enclosing_loop(Vertex2D v, ArrayList strokes){
		ArrayList loop;
		while(true){
			loop = find_loop_main(v, strokes);
			if(loop==null) return null;
			if(Area.enclose(loop, v)) return loop;
			else strokes = Util.subtractVector(strokes, visited_strokes);
		}
	}

	/**
	 * Preprocesses and walks once, without checking that the resulting loop encloses v.
	 */
	public ArrayList _find_loop(Vertex2D v, ArrayList strokes){
      ArrayList _strokes = find_loop_preprocess(strokes);

		return find_loop_main(v, _strokes);
	}

	public static ArrayList find_gross_enclosing_loop(ArrayList strokes){
		return new FloodFill()._find_gross_enclosing_loop(strokes);
	}

	/**
	 * Peels loops from the left: each round takes the loop around the leftmost stroke, then drops
	 * its visited strokes and every stroke inside or touching it. The loops found are then merged
	 * two at a time along their shortest bridge until one closed walk remains.
	 */
	public ArrayList _find_gross_enclosing_loop(ArrayList strokes){
		ArrayList loops = new ArrayList();
		ArrayList loop;
		while(strokes.size()>0){
			loop = find_leftmost_loop(strokes);
			loops.add(loop);
			strokes = Util.subtractVector(strokes, visited_strokes);

      ArrayList temp = gather_enclosed_strokes_including_touch(loop, strokes);
			strokes = Util.subtractVector(strokes, temp);
		}
		LoopBridge bridge;
		while(loops.size()>1){
			bridge = find_shortest_LoopBridge(loops);
			loops.remove(bridge.loop0);
			loops.remove(bridge.loop1);
			loops.add(connect_loops(bridge));
		}
		return(ArrayList)loops.get(0);
	}

	/**
	 * Picks the edge midpoint with the smallest x and casts the horizontal ray from far left at
	 * that height. With no edges, min keeps its initial y of 0.
	 */
	public ArrayList find_leftmost_loop(ArrayList strokes){
		Vertex2D min = new Vertex2D(Double.MAX_VALUE, 0);
		Chain chain;
		Edge2D edge;
		Vertex2D p;

		for(int i = 0;i < strokes.size();i++){
			chain = (Chain)strokes.get(i);
			for(int j = 0;j < chain.number_of_edges();j++){
				edge = chain.getEdge(j);
				p = edge.mid_point();
				if(p.x<min.x) min = p;
			}
		}

		min.x = -100000;
		return _find_loop(min, strokes);
	}

/**
 * Shortest vertex-to-vertex link between two loops: the two loops, the vertex index in each, and
 * the distance between those vertices.
 */
class LoopBridge{
	ArrayList loop0, loop1; 
	int index0, index1; 
	double length; 

	LoopBridge(double _length, ArrayList _loop0, ArrayList _loop1, int _index0, int _index1){
		loop0 = _loop0;
		loop1 = _loop1;
		index0 = _index0;
		index1 = _index1;

		length = _length;
	}
}

	/**
	 * Brute-force search over every pair of loops and every pair of their vertices; because the
	 * test is strict <, the first shortest pair found wins. If no pair is closer than
	 * Double.MAX_VALUE, the returned bridge keeps null loops.
	 */
	LoopBridge find_shortest_LoopBridge(ArrayList loops){
		ArrayList loop0, loop1; 
		Vertex2D v0, v1;
		double d; 
		int index0, index1; 

		LoopBridge bridge = new LoopBridge(Double.MAX_VALUE, null, null, 0, 0);

		for(int i = 0;i < loops.size()-1;i++){
			loop0 = (ArrayList)loops.get(i);
			for(int j = i+1;j < loops.size();j++){
				loop1 = (ArrayList)loops.get(j);

				for(index0 = 0;index0 < loop0.size();index0++){
					v0 = (Vertex2D)loop0.get(index0);
					for(index1 = 0;index1 < loop1.size();index1++){
						v1 = (Vertex2D)loop1.get(index1);
						d = Vertex2D.distance(v0, v1);
						if(d<bridge.length){
							bridge = new LoopBridge(d, loop0, loop1, index0, index1); 
						}
					}
				}
			}
		}
		return bridge;
	}

	/**
	 * Concatenates both loops, each started at its bridge vertex and run one full turn plus its
	 * start again, with indices taken through Util.mod. Example: loop0 [a,b,c] with index0 1 gives
	 * b,c,a,b; loop1 [d,e] with index1 0 gives d,e,d; the result b,c,a,b,d,e,d crosses the bridge
	 * from b to d and returns along it when the walk closes.
	 */
	ArrayList connect_loops(LoopBridge bridge){
		ArrayList loop = new ArrayList();
		for(int i = 0;i <= bridge.loop0.size();i++){

			loop.add(bridge.loop0.get(Util.mod(i+bridge.index0, bridge.loop0.size())));

		}
		for(int i = 0;i <= bridge.loop1.size();i++){

			loop.add(bridge.loop1.get(Util.mod(i+bridge.index1, bridge.loop1.size())));

		}
		return loop; // connected loop
	}

   /**
    * Order matters: duplicate points are removed from each chain in place first, gap-filling
    * strokes are then computed on the cleaned chains and appended, and finally chains with at most
    * one point are dropped.
    */
   public ArrayList find_loop_preprocess(ArrayList strokes){
      remove_duplicated_points(strokes);
      strokes = add_gap_filling_strokes(strokes);
      strokes = remove_dots(strokes);

		cached_strokes = strokes;
		return strokes;
	}

	/**
	 * Mutates the caller's chains; the list itself is unchanged.
	 */
	public static void remove_duplicated_points(ArrayList strokes){
		Chain stroke;
		for(int i = 0;i < strokes.size();i++){
			stroke = (Chain)strokes.get(i);
			stroke.remove_duplicated_points();
		}
	}

	/**
	 * The ray runs 1,000,000 units to the right; the walk later moves its far end to the first
	 * crossing.
	 */
	public ArrayList find_loop_main(Vertex2D v, ArrayList strokes){
		Stroke init_horizontal_stroke = new Stroke(v, new Vertex2D(v.x+1000000, v.y)); // horizontal

		return find_loop_main(strokes, init_horizontal_stroke);
	}

	/**
	 * Walks one loop. It starts along init_horizontal_stroke and, at each edge, either follows the
	 * nearest crossing onto another stroke or continues on the current one. Open strokes are
	 * walked to an end and then back, so a dead-end spur is traced on both sides. Returns the loop
	 * vertices, or null if the ray crosses nothing or the step limit is reached.
	 */
	public ArrayList find_loop_main(ArrayList strokes, Chain init_horizontal_stroke){
		strokes = Util.duplicateVector(strokes);
		// Rebuilds the shared buckets from this list. find_intersection reads buckets.all_edges,
		// so the ray has to be registered there too.
		buckets = Buckets.create_buckets_central_axis_only(strokes);
		strokes.add(init_horizontal_stroke);
		buckets.add_stroke_in_buckets(init_horizontal_stroke);

		// Reset for each walk; callers read it afterwards to drop the strokes this walk crossed.
		visited_strokes = new ArrayList();

		Chain stroke;
		int prev_index;
		int step = 1;
		// Each step records one vertex or crossing, so a loop needing 100 steps is reported as
		// null.
		final int COUNT_LIMIT = 100;
		int count = 0;
		ArrayList loop = new ArrayList();

		Vertex2D next_v;
		Vertex2D next_next_v;
		Vertex2D prev_v = init_horizontal_stroke.getPoint(0);
		stroke = init_horizontal_stroke;
		prev_index = 0;

		boolean DEBUG = false;
		if(DEBUG) System.out.println(" find loop " + init_horizontal_stroke+"-------------------");

		do{
			loop.add(new Vertex2D(prev_v));
			next_v = stroke.getPoint(prev_index+step);
			next_next_v = null;

			next_next_v = stroke.getPoint(prev_index+step+step);

if(DEBUG) System.out.println(prev_v+"-"+next_v+" "+prev_index+" / "+stroke.number_of_points()+" "+step);
			Intersection intersection = find_intersection(stroke, prev_v, next_v, next_next_v, strokes, stroke.is_terminal(prev_index+step));

if(DEBUG && intersection!=null) System.out.println("intersection "+prev_index + " / "+stroke.number_of_points()+" -> "+intersection.prev_index+" / "+intersection.stroke.number_of_points()+" "+intersection.step+" "+intersection.vertex);

			// On the first step, a missing crossing means the ray meets nothing and there is no
			// loop. Otherwise the ray's far end is warped to its first crossing, so the walk can
			// meet the ray again there.
			if(stroke==init_horizontal_stroke){
				if(intersection==null){
					return null;
				}
				else{
					init_horizontal_stroke.lastPoint().warp(intersection.vertex);
				}
			}

			// Meeting the ray closes the loop. The first two entries, the ray origin and the first
			// crossing point, are removed, so the loop starts on the strokes and closes back to
			// that crossing implicitly.
			if(intersection!=null && intersection.stroke==init_horizontal_stroke){
				loop.remove(0);
				loop.remove(0);

				return loop;
			}

			// With no crossing, the walk steps to the next vertex of the current stroke. At either
			// end of an open stroke the step flips; for example, a 3-point stroke walked forward
			// reaches index 2 and then continues with step -1.
			if(intersection==null){
				prev_index += step;
				prev_v = next_v;
				if(!stroke.is_loop()){
					if(prev_index==stroke.number_of_points()-1||prev_index==0){
						step *= -1;
					}
				}
			}
			else{
				if(!visited_strokes.contains(intersection.stroke)){
					visited_strokes.add(intersection.stroke);
				}
				// The walk continues from the crossing point along the crossed stroke, in the
				// direction chosen by find_intersection. If the crossing coincides with the next
				// vertex, that vertex is skipped so the next edge is not zero length.
				stroke = intersection.stroke;
				prev_index = intersection.prev_index;
				step = intersection.step;
				prev_v = intersection.vertex;

				next_v = stroke.getPoint(prev_index+step);
				if(Vertex2D.touch(intersection.vertex, next_v)) prev_index += step;
			}

			count++;
			if(count==COUNT_LIMIT){
				System.out.println("too many points during FloodFill.find_loop_main()");
				return null;
			}
		} while(true);
	}

	/**
	 * Uses the sign of the 2D cross product of start→end and start→v; collinear points, with cross
	 * 0, also count as on the right.
	 */
	boolean on_the_right(Vertex2D start, Vertex2D end, Vertex2D v){

		Vector2D vec0 = new Vector2D(start, end);
		Vector2D vec = new Vector2D(start, v);
		double cross = Vector2D.cross_product(vec0, vec);
		if(cross>= 0) return true;
		return false;
	}

	// find the next vertex also connects to the intersection. 
	boolean is_terminal_connect(Chain stroke, VertexOnChain intersection, int next_index){
		// True only when next_index is a terminal of stroke and its point lies within 0.00001 of a
		// terminal endpoint, at index or index+1, of the intersection's edge.
		if(!stroke.is_terminal(next_index)) return false;
		Vertex2D v1 = stroke.getPoint(next_index);
		Vertex2D p0, p1;
		double d;

		p0 = intersection.stroke.getPoint(intersection.index);
		d = Vertex2D.distance(v1, p0);
		if(d<0.00001 && intersection.stroke.is_terminal(intersection.index)) return true;

		p1 = intersection.stroke.getPoint(intersection.index+1);
		d = Vertex2D.distance(v1, p1);
		if(d<0.00001 && intersection.stroke.is_terminal(intersection.index+1)) return true;

		return false;
	}

	/**
	 * Tests the current edge v0→v1 against every edge in buckets.all_edges and collects candidate
	 * crossings. Each candidate holds the stroke, the index and direction to resume from, the
	 * distance from v0, and the angle of the new direction against v1→v0. If v2 exists, continuing
	 * on the current stroke competes as one more candidate. The nearest candidate wins, with ties
	 * going to the largest angle; returns null when nothing crosses or continuing wins.
	 */
	Intersection find_intersection(Chain stroke, Vertex2D v0, Vertex2D v1, Vertex2D v2, ArrayList strokes, boolean is_terminal){
		Edge2D _edge;
		Chain _stroke;
		Vertex2D cross_point;
		// create edge from v0 to v1
		Edge2D edge = new Edge2D(v0, v1);

		Edge2D next_edge = null;
		if(v2!=null) next_edge = new Edge2D(v1, v2);

		// Backward vector from which every candidate angle is measured.
		Vector2D vec0 = new Vector2D(v1, v0);

      new Stroke(v0, v1).get_bbox();

		ArrayList cross_points = new ArrayList();
		boolean debug = false;

      // Check every edge registered in the buckets
      int k;
      ArrayList edges = buckets.all_edges;
      EdgeOnChain edgeOnChain;
      for(int i = 0;i < edges.size();i++){
         edgeOnChain = (EdgeOnChain)edges.get(i);
         _stroke = edgeOnChain.chain;
			k = edgeOnChain.index;
			_edge = edgeOnChain.edge2D;

         // Skips edges sharing an endpoint object with the current edge, such as its neighbours on
         // the same stroke; the comparison is by identity, not position.
         if(edge.start==_edge.start || edge.start==_edge.end || edge.end==_edge.start || edge.end==_edge.end) continue;

         cross_point = null;
         int prev_index = k;;
         int step = 1;

			double angle;
			Vector2D vec;
			boolean forward = true;
			boolean start_terminal = _stroke.is_terminal(k);
			boolean end_terminal = _stroke.is_terminal(k+1);

			// The cases are tried in order and at most one applies per edge. In this case v0 lies
			// on _edge. It counts only when v1 lies strictly inside _edge too, and the direction
			// follows the sign of the dot product with _edge.
			if(Edge2D.touch(_edge, v0)){ // on vertex
				// Check if _edge.start==v0 or _e.end==v0 or projection to 
				// vector v1.v0 is in _edge.start._edge.end
				if(Edge2D.touch(_edge, v1) && !Vertex2D.touch(_edge.start, v1) && !Vertex2D.touch(_edge.end, v1)){ // on an edge
					cross_point = new Vertex2D(v1); 
					vec = new Vector2D(_edge.start, _edge.end);
					double dot = Vector2D.dot_product(new Vector2D(v0, v1), vec);
					if(dot<0) forward = false;
				}
			}
			else if(Vertex2D.touch(v1, _edge.start)){ // on vertex
				if(debug) System.out.println("touch v1, start "+_stroke+" "+k);
				if(!Edge2D.touch(edge, _edge.end) && !Edge2D.touch(next_edge, _edge.end)){
					cross_point = new Vertex2D(v1);
				}
			}
			else if(Vertex2D.touch(v1, _edge.end)){ // on vertex
				if(debug) System.out.println("touch v1, end   "+_stroke+" "+k);
				if(!Edge2D.touch(edge, _edge.start) && !Edge2D.touch(next_edge, _edge.start)){
					cross_point = new Vertex2D(v1);
					forward = false;
				}
			}

			else if(Edge2D.touch(edge, _edge.start)){
				if(debug) System.out.println("touch(edge, _edge.start) "+_stroke+" "+k);

				// If a vertex is on a line, the line crosses the vertex, 
				// 1. the vertex is on the right (side of _edge)
				// 2. the vertex is running and turns right later
				if(edge.distance_as_infinite_line(_edge.end)<0.0001){
					Vector2D v1p = new Vector2D(v1, _edge.end);
					Vector2D v1v0 = new Vector2D(v0, v1);
					double dot = Vector2D.dot_product(v1p, v1v0); 
					if(dot>0){
						// check if move along v0, v1
						cross_point = new Vertex2D(_edge.start);
					}
				}
				else{
					if(on_the_right(v0, v1, _edge.end))
						cross_point = new Vertex2D(_edge.start);
				}
			}
			else if(Edge2D.touch(edge, _edge.end)){
				if(debug) System.out.println("touch(edge, _edge.end) "+_stroke+" "+k);

				// Mirror for the current edge passing through _edge.end; travel then runs backward
				// along _edge.
				if(edge.distance_as_infinite_line(_edge.start)<0.0001){
					Vector2D v1p = new Vector2D(v1, _edge.start);
					Vector2D v1v0 = new Vector2D(v0, v1);
					double dot = Vector2D.dot_product(v1p, v1v0); 
					if(dot>0){
						cross_point = new Vertex2D(_edge.end); 
						forward = false;
					}
				}
				else{
					if(on_the_right(v0, v1, _edge.start)){
						cross_point = new Vertex2D(_edge.end); 
						forward = false;
					}
				}
			}
			else if(Edge2D.touch(_edge, v1)){
				// v1 lies inside _edge, which always counts when there is no v2. If v2 lies on
				// _edge's line, it counts unless v2 is on the right of v0→v1. Otherwise it is
				// rejected only when v0 and v2 are on the same side of _edge and v2 is on the
				// right. Travel goes forward when _edge.end is on the right of v0→v1.
				if(debug) System.out.println("touch(_edge, v1) "+_stroke+" "+k);
				if(v2==null || (
						Edge2D.touch_as_infinite_line(_edge, v2) ? 
						!on_the_right(v0, v1, v2) : 
						!(on_the_right(_edge.start, _edge.end, v0)==on_the_right(_edge.start, _edge.end, v2) && 
						on_the_right(v0, v1, v2)))){
					cross_point = new Vertex2D(v1);
					if(on_the_right(v0, v1, _edge.end)){
						forward = true;
					}
					else{
						// check if turn right along _edge	
						forward = false;
					}
				}
			}
			else if(Edge2D.cross(edge, _edge)){
				if(debug) System.out.println("cross(edge, _edge) "+_stroke+" "+k);
				// Proper crossing: the point comes from Edge2D.cross_point, and travel heads
				// toward whichever end of _edge is on the right of v0→v1.
				cross_point = Edge2D.cross_point(edge, _edge);
				if(on_the_right(v0, v1, _edge.end)){
					forward = true;
				}
				else{
					forward = false;
				}
			}

			if(cross_point!=null){
				if(debug) System.out.println("cross "+cross_point+" "+_edge.start+" "+_edge.end);
				// compute angle
				if(forward){
					// Forward travel resumes at k with step 1 and backward travel at k+1 with step
					// -1, so prev_index+step is always the next vertex in the direction of travel.
					prev_index = k; step = 1;
					vec = new Vector2D(_edge.start, _edge.end);
					angle = Vector2D.get_angle_360(vec0, vec);
					cross_points.add(new Intersection(cross_point, _stroke, prev_index, step, Vertex2D.distance(v0, cross_point), angle));
				}
				else{
					prev_index = k+1; step = -1;
					vec = new Vector2D(_edge.end, _edge.start);
					angle = Vector2D.get_angle_360(vec0, vec);
					cross_points.add(new Intersection(cross_point, _stroke, prev_index, step, Vertex2D.distance(v0, cross_point), angle));
				}
			}
		}

		// Does not find any intersection.
		if(cross_points.size()==0) return null;
		else{
			Intersection done = null; 
			// Continuing onto v1→v2 becomes a candidate at distance |v0v1|. An angle above 359.9
			// means v2 lies almost straight back along v1→v0, so the angle is set to 0 and loses
			// every angle tie.
			if(v2!=null){ // if there is v2 (so that it can go there)
				double angle = Vector2D.get_angle_360(vec0, new Vector2D(v1, v2));
				if(angle>359.9) angle = 0;
				done = new Intersection(v1, null, 0, 0, Vertex2D.distance(v0, v1), angle);
				cross_points.add(done);
			}

			Object[] array = new Object[cross_points.size()];
			for(int i = 0;i < cross_points.size();i++) array[i] = cross_points.get(i);
			// Sorts by ascending distance; among equal distances, larger angles come first.
			Arrays.sort(array, new MyComparatorPathLength());
			// Continuing wins, so the caller keeps stepping along the current stroke.
			if(array[0]==done){
				System.out.println("continue current path");
				return null;
			}
			else{
				return (Intersection)array[0];
			}
		}

	}

class MyComparatorPathLength implements Comparator{

	/**
	 * Distances within 0.00001 count as equal and are ordered by descending angle; otherwise the
	 * order is ascending distance. Example: (distance 3, angle 90) against (distance 3.000001,
	 * angle 200) is a tie on distance, so the 200° candidate sorts first.
	 */
	public int compare(Object obj0, Object obj1){
		if(Math.abs(((Intersection)obj0).distance-((Intersection)obj1).distance)<0.00001){
			if(((Intersection)obj0).angle<((Intersection)obj1).angle)
				return 1;
			else if(((Intersection)obj0).angle>((Intersection)obj1).angle)
				return -1;
			else 
				return 0;
		}
		if(((Intersection)obj0).distance>((Intersection)obj1).distance)
			return 1;
		else
			return -1;
	}
}

/**
 * One candidate next step: where the walk lands, and the stroke to continue on, which is null for
 * the keep-going candidate. It also holds the index to resume from, its step of +1 or -1, and the
 * distance and angle used for sorting.
 */
class Intersection{

	Vertex2D vertex;
	Chain stroke;
	int prev_index;
	int step; 
	double distance;
	double angle;
	int type; 

	Intersection(Vertex2D _vertex, Chain _stroke, int _prev_index, int _step, double _distance, double _angle){
		vertex = _vertex; 
		stroke = _stroke;
		prev_index = _prev_index;
		step = _step; 
		distance = _distance;
		angle = _angle;
	}
}

	/**
	 * Strokes crossed by the most recent find_loop_main walk; static, so shared by every instance.
	 */
	public static ArrayList visited_strokes; 

   /**
    * Merges the holes into the outer loop through Area.get_single_loop.
    */
   ArrayList visit_inner_loops(ArrayList loop, ArrayList strokes){
      ArrayList inner_loops = get_inner_loops(loop, strokes);
      return Area.get_single_loop(loop, inner_loops);
   }
	
   /**
    * Finds holes inside loop. Candidates are only strokes not crossed by the last walk and
    * strictly enclosed by loop, and a bridge from the loop to each is queued with its negated
    * length as priority. Each bridge whose target stroke is still live seeds a walk along that
    * bridge. The resulting hole, the strokes it crossed and every stroke inside or touching it are
    * retired, and bridges from the new hole to the remaining strokes are queued. Stops when no
    * strokes remain or a walk fails.
    */
   ArrayList get_inner_loops(ArrayList loop, ArrayList strokes){
		strokes = Util.subtractVector(strokes, visited_strokes);
      strokes = gather_enclosed_strokes(loop, strokes);

		ArrayList inner_loops = new ArrayList();

		PriorityQueue bridges = new PriorityQueue(strokes.size()*loop.size()); 
		Chain chain; 
		Bridge bridge; 
		for(int i = 0;i < strokes.size();i++){
			chain = (Chain)strokes.get(i);
			bridge = find_bridge(loop, chain);
			bridges.enqueue(bridge, -bridge.length);
		}

		HashSet deleted_strokes = new HashSet(strokes.size());

		while(strokes.size()>0){
			bridge = (Bridge)bridges.dequeue();
			// Bridges to strokes that were already retired stay in the queue and are skipped here.
			if(bridge==null ||  deleted_strokes.contains(bridge.target_stroke))
				continue;

			// The bridge segment takes the role of the horizontal ray: the walk starts at the
			// bridge base and ends when it meets that segment again.
			ArrayList inner_loop = find_loop_main(strokes, new Stroke(bridge.base, new Vertex2D(bridge.target)));		

			if(inner_loop==null){
				System.out.println("inner_loop==null");
				break;
			}

			// The bridge target is added at the front, since the walk result has its first two
			// entries removed.
			inner_loop.add(0, bridge.target);
			inner_loops.add(inner_loop);

			strokes = Util.subtractVector(strokes, visited_strokes);

			// Marks the strokes whose queued bridges are now stale.
			deleted_strokes.addAll(visited_strokes);

			ArrayList remaining_strokes = new ArrayList();
			Chain inner_stroke = new Stroke(inner_loop);

			for(int i = 0;i < strokes.size();i++){
				chain = (Chain)strokes.get(i);
				// Strokes inside or touching the new hole are retired without a walk of their own.
				if(chain.enclosed_by_including_touch(inner_stroke)){
					deleted_strokes.add(chain);
				}
				else{
					remaining_strokes.add(chain);
				}
			}
			strokes = remaining_strokes;
			// New bridges from the hole let the remaining strokes be reached from the nearest
			// boundary found so far, whether the outer loop or a hole.
			for(int i = 0;i < strokes.size();i++){
				chain = (Chain)strokes.get(i);
				bridge = find_bridge(inner_loop, chain);
				bridges.enqueue(bridge, -bridge.length);
			}
		}
		return inner_loops;
	}

	/**
	 * Keeps strokes enclosed by the loop, counting those that touch it; gather_enclosed_strokes
	 * below uses the strict test.
	 */
	ArrayList gather_enclosed_strokes_including_touch(ArrayList loop, ArrayList strokes){
		Chain loop_stroke = new Stroke(loop); 
		Chain stroke; 
		ArrayList enclosed_strokes = new ArrayList();

		for(int i = 0;i < strokes.size();i++){
			stroke = (Chain)strokes.get(i);
			if(stroke.enclosed_by_including_touch(loop_stroke)) enclosed_strokes.add(stroke);
		}
		return enclosed_strokes;
	}

	ArrayList gather_enclosed_strokes(ArrayList loop, ArrayList strokes){
		Chain loop_stroke = new Stroke(loop); 
		Chain stroke; 
		ArrayList enclosed_strokes = new ArrayList();

		for(int i = 0;i < strokes.size();i++){
			stroke = (Chain)strokes.get(i);
			if(stroke.enclosed_by(loop_stroke)) enclosed_strokes.add(stroke);
		}
		return enclosed_strokes;
	}

/**
 * Shortest link from a loop vertex (base) to a stroke vertex (target); find_bridge stores the
 * list's own vertex objects in base and target.
 */
class Bridge{
	Vertex2D base;
	Vertex2D target; 
	Chain target_stroke; 
	int base_index; 
	int target_index; 

	double length; 
}

	/**
	 * Shortest bridge over all strokes; null when strokes is empty.
	 */
	Bridge find_bridge(ArrayList loop, ArrayList strokes){
		double min = Double.MAX_VALUE;
		Bridge shortest_bridge = null;
		Chain chain;
		Bridge bridge;

		for(int i = 0;i < strokes.size();i++){
			chain = (Chain)strokes.get(i);
			bridge = find_bridge(loop, chain);
			if(bridge.length < min){
				shortest_bridge = bridge;
				min = bridge.length;
			}
		}
		return shortest_bridge; 
	}

	/**
	 * Brute force over every loop vertex and stroke point; the strict < keeps the first shortest
	 * pair. Returns null when the loop or the stroke has no points.
	 */
	Bridge find_bridge(ArrayList loop, Chain stroke){
		double min = Double.MAX_VALUE;
		Bridge result = null;
		Vertex2D base, target;
		double length;

		for(int i = 0;i < loop.size();i++){
			base = (Vertex2D)loop.get(i);
			for(int j = 0;j < stroke.number_of_points();j++){
				target = stroke.getPoint(j);
				length = Vertex2D.distance(base, target);
				if(length<min){
					min = length;
					result = new Bridge();
					result.base = base;
					result.target = target;
					result.target_stroke = stroke;
					result.base_index = i;
					result.target_index = j;
					result.length = length;
				}
			}
		}
		return result;
	}

	/**
	 * Drops each Area whose outline lies on plain Stroke chains; every chain that is not an Area
	 * is kept.
	 */
	public static ArrayList remove_areas_bounded_by_strokes(ArrayList strokes){
		ArrayList new_strokes = new ArrayList();
		Chain chain;
		Area area;

		for(int i = 0;i < strokes.size();i++){
			chain = (Chain)strokes.get(i);
			if(chain instanceof Area){
				area = (Area)chain;
				if(!area_is_under_strokes(area, strokes)) new_strokes.add(chain);
			}
			else{
				new_strokes.add(chain);
			}
		}
		return new_strokes;
	}

	/**
	 * Only Stroke chains whose bounding box overlaps the area's box are checked. An area with no
	 * edges passes trivially and counts as under strokes.
	 */
	public static boolean area_is_under_strokes(Area area, ArrayList strokes){
		ArrayList nearby_strokes = new ArrayList();
		Chain chain;
		Edge2D edge;

		for(int i = 0;i < strokes.size();i++){
			chain = (Chain)strokes.get(i);
			if(!(chain instanceof Stroke)) continue;
			if(Rectangle2D.overlaps(area.get_bbox(), chain.get_bbox())){ // nearby
				nearby_strokes.add(chain);
			}
		}

		for(int i = 0;i < area.number_of_edges();i++){
			edge = area.getEdge(i);
			if(!edge_is_under_strokes(edge, nearby_strokes)) return false;
		}
		return true;
	}

	/**
	 * True once both endpoints have touched some stroke edge; the two endpoints may touch
	 * different edges or strokes. An empty list gives false.
	 */
	public static boolean edge_is_under_strokes(Edge2D edge, ArrayList strokes){
		boolean start_is_under_strokes = false, end_is_under_strokes = false;
		Stroke stroke; 
		Edge2D stroke_edge;

		for(int i = 0;i < strokes.size();i++){
			stroke = (Stroke)strokes.get(i);
			for(int j = 0;j < stroke.number_of_edges();j++){
				stroke_edge = stroke.getEdge(j);
				if(Edge2D.touch(stroke_edge, edge.start)){
					start_is_under_strokes = true;
				}
				if(Edge2D.touch(stroke_edge, edge.end)){
					end_is_under_strokes = true;
				}
				if(start_is_under_strokes && end_is_under_strokes) return true;
			}
		}
		return false;
	}

   /**
    * Gap-filling strokes from the latest add_gap_filling_strokes call.
    */
   public static ArrayList gaps = new ArrayList();
   /**
    * Built over all strokes by add_gap_filling_strokes and rebuilt for each walk by
    * find_loop_main; find_intersection uses whichever was built last.
    */
   public static Buckets buckets;

	/**
	 * Bridges places where two strokes nearly meet. Edge pairs reported by the buckets are kept
	 * only if is_local_minimum, and each is reduced to one vertex pair. Each vertex pair becomes a
	 * two-point stroke, skipping pairs already present in either order. The result joins the input
	 * strokes with the new strokes through Util.connectVector.
	 */
	public static ArrayList add_gap_filling_strokes(ArrayList strokes){
		buckets = Buckets.create_buckets(strokes);

		// Compute all small edges
		ArrayList edge_pairs = buckets.get_touching_edge_pairs();

		// Remove non minimum edge pairs
		ArrayList local_minimum_edge_pairs = new ArrayList();
		EdgeOnChain[] pair;
		for(int i = 0;i < edge_pairs.size();i++){
			pair = (EdgeOnChain[])edge_pairs.get(i);
			if(is_local_minimum(pair[0], pair[1])){
				Edge2D local_minimum_edge_pair[] = new Edge2D[]{pair[0].edge2D, pair[1].edge2D};
				local_minimum_edge_pairs.add(local_minimum_edge_pair);
			}
		}

		// Add gap filling strokes
		ArrayList filling_strokes = new ArrayList(); 
		Vertex2D vertex_pair[];
		ArrayList vertex_pairs = get_vertex_pairs_from_edge_pairs(local_minimum_edge_pairs);

		for(int i = 0;i < vertex_pairs.size();i++){
			vertex_pair = (Vertex2D[])vertex_pairs.get(i);
			add_if_not_exist(filling_strokes, vertex_pair[0], vertex_pair[1]);
		}
		gaps = filling_strokes;

		return Util.connectVector(strokes, filling_strokes);
	}

	/**
	 * True when edge0's distance to stroke1 is no larger than that of its neighbours on stroke0,
	 * and index1 is already the closest of its own neighbours, so the pair is a local minimum
	 * along both strokes. A null neighbour edge counts as Double.MAX_VALUE inside find_minimum.
	 */
	public static boolean is_local_minimum(EdgeOnChain edge0, EdgeOnChain edge1){
		Chain stroke0 = edge0.chain;
		Chain stroke1 = edge1.chain;
		int index0 = edge0.index;
		int index1 = edge1.index;

		Edge2D edge0a, edge0b, edge0c;
		ClosestEdge closest_to_edge0a = null, closest_to_edge0b = null, closest_to_edge0c = null;
		edge0a = stroke0.getEdge(index0-1);
		edge0b = stroke0.getEdge(index0);
		edge0c = stroke0.getEdge(index0+1);
		closest_to_edge0a = find_minimum(edge0a, stroke1, index1);
		closest_to_edge0b = find_minimum(edge0b, stroke1, index1);
		closest_to_edge0c = find_minimum(edge0c, stroke1, index1);

		if(closest_to_edge0b.d<=closest_to_edge0a.d && closest_to_edge0b.d<=closest_to_edge0c.d){
			if(index1==closest_to_edge0b.index1) return true;

		}
		return false;
	}

	/**
	 * Treats a stroke as a duplicate when its endpoints touch v0 and v1 in either order; new
	 * strokes get new Vertex2D objects built from v0 and v1.
	 */
	public static void add_if_not_exist(ArrayList filling_strokes, Vertex2D v0, Vertex2D v1){

		Chain stroke; 

		for(int i = 0;i < filling_strokes.size();i++){
			stroke = (Chain)filling_strokes.get(i);
			if(Vertex2D.touch(stroke.firstPoint(), v0) && Vertex2D.touch(stroke.lastPoint(), v1)) return;
			if(Vertex2D.touch(stroke.firstPoint(), v1) && Vertex2D.touch(stroke.lastPoint(), v0)) return;
		}

		filling_strokes.add(new Stroke(new Vertex2D(v0), new Vertex2D(v1)));
	}

   /**
    * For each edge of stroke0, local minima of distance along stroke1 within radius are refined by
    * local_search_pair. Refined pairs closer than 0.00001, meaning touching or crossing, are
    * discarded, and pairs already present by start-vertex identity are skipped.
    */
   public static ArrayList get_local_minimums(Chain stroke0, Chain stroke1, double radius){
      ArrayList edge_pairs = new ArrayList();

		for(int index0 = 0;index0 < stroke0.number_of_edges();index0++){
			Edge2D edge0 = stroke0.getEdge(index0); 
			ArrayList minimums = get_local_minimums(stroke1, edge0, radius); 
			for(int j = 0;j < minimums.size();j++){
				int index1 = ((Integer)minimums.get(j)).intValue();
				int[] pair = local_search_pair(stroke0, stroke1, index0, index1);

// filter edges
				Edge2D e0, e1; 
				e0 = stroke0.getEdge(pair[0]);
				e1 = stroke1.getEdge(pair[1]);
				double d = Edge2D.distance(e0, e1);
				if(!(d>0.00001)) continue;
				Edge2D[] pair_edge = new Edge2D[]{e0, e1};
				if(!contains_pair_edge(edge_pairs, pair_edge))
					edge_pairs.add(pair_edge);
			}
		}

		return get_vertex_pairs_from_edge_pairs(edge_pairs);
	}

	/**
	 * For each edge pair, picks the smallest of four endpoint-to-edge distances and pairs that
	 * endpoint with the nearest vertex of the other edge. Ties resolve in the order edge0.start,
	 * edge0.end, edge1.start, edge1.end.
	 */
	private static ArrayList get_vertex_pairs_from_edge_pairs(ArrayList edge_pairs){
		ArrayList vertex_pairs = new ArrayList();

		// Compute local minimum vertex pairs. 
		Vertex2D vertex_pair[];
			for(int i = 0;i < edge_pairs.size();i++){
			Edge2D[] pair = (Edge2D[])edge_pairs.get(i);
			Edge2D edge0 = pair[0];
			Edge2D edge1 = pair[1];
			// Compute 4 distance
			double edge0s_edge1 = edge1.distance(edge0.start);	
			double edge0e_edge1 = edge1.distance(edge0.end);	
			double edge0_edge1s = edge0.distance(edge1.start);	
			double edge0_edge1e = edge0.distance(edge1.end);	
			if(edge0s_edge1<=edge0e_edge1 && edge0s_edge1<=edge0_edge1s && edge0s_edge1<=edge0_edge1e){
				vertex_pair = new Vertex2D[]{edge0.start, edge1.find_closest_vertex(edge0.start)};
				vertex_pairs.add(vertex_pair);
			}
			else if(edge0e_edge1<=edge0_edge1s && edge0e_edge1<=edge0_edge1e){
				vertex_pair = new Vertex2D[]{edge0.end, edge1.find_closest_vertex(edge0.end)};
				vertex_pairs.add(vertex_pair);
			}
			else if(edge0_edge1s<=edge0_edge1e){
				vertex_pair = new Vertex2D[]{edge1.start, edge0.find_closest_vertex(edge1.start)};
				vertex_pairs.add(vertex_pair);
			}
			else{
				vertex_pair = new Vertex2D[]{edge1.end, edge0.find_closest_vertex(edge1.end)};
				vertex_pairs.add(vertex_pair);
			}
		}
		return vertex_pairs;
	}

	/**
	 * Matches by object identity of both edges' start vertices, in the same order, so a reversed
	 * pair does not match.
	 */
	static boolean contains_pair_edge(ArrayList pairs, Edge2D[] pair0){
		Edge2D[] pair1;
		for(int i = 0;i < pairs.size();i++){
			pair1 = (Edge2D[])pairs.get(i);
			if(pair0[0].start==pair1[0].start && pair0[1].start==pair1[1].start){
				return true;
			}
		}
		return false;
	}

	/**
	 * Descends from (index0, index1) to a pair where neither stroke has a closer neighbouring
	 * edge. index1 moves to the best neighbour of the current stroke0 edge, and index0 steps
	 * toward the closer neighbouring edge, preferring index0-1 on ties. Returns once index0 holds
	 * and index1 stops changing.
	 */
	public static int[] local_search_pair(Chain stroke0, Chain stroke1, int index0, int index1){
		Edge2D edge0a, edge0b, edge0c;
		ClosestEdge closest_to_edge0a = null, closest_to_edge0b = null, closest_to_edge0c = null;

			for(;;){
			edge0a = stroke0.getEdge(index0-1);
			edge0b = stroke0.getEdge(index0);
			edge0c = stroke0.getEdge(index0+1);
			closest_to_edge0a = find_minimum(edge0a, stroke1, index1);
			closest_to_edge0b = find_minimum(edge0b, stroke1, index1);
			closest_to_edge0c = find_minimum(edge0c, stroke1, index1);

			if(closest_to_edge0b.d<=closest_to_edge0a.d && closest_to_edge0b.d<=closest_to_edge0c.d){
				if(index1==closest_to_edge0b.index1){
					return (new int[]{index0, index1});
				}
				else{
					index1 = closest_to_edge0b.index1;
				} 
			}
			else if(closest_to_edge0a.d<=closest_to_edge0b.d && closest_to_edge0a.d<=closest_to_edge0c.d){
				index0--;
				index1 = closest_to_edge0a.index1;
			}
			else{
				index0++;
				index1 = closest_to_edge0c.index1;
			}
		}
	}

	/**
	 * Compares edge0 with stroke1's edges at index1-1, index1 and index1+1, and returns the
	 * smallest distance with its index. Ties favour index1, then index1-1. A null edge0 yields
	 * Double.MAX_VALUE at index1.
	 */
	public static ClosestEdge find_minimum(Edge2D edge0, Chain stroke1, int index1){
		if(edge0==null){
			return new ClosestEdge(Double.MAX_VALUE, index1);
		}

		Edge2D edge1a, edge1b, edge1c;
		edge1a = stroke1.getEdge(index1-1);
		edge1b = stroke1.getEdge(index1);
		edge1c = stroke1.getEdge(index1+1);

		double a, b, c;
			a = edge1a==null ? Double.MAX_VALUE : Edge2D.distance(edge0, edge1a);
			b = edge1b==null ? Double.MAX_VALUE : Edge2D.distance(edge0, edge1b);
			c = edge1c==null ? Double.MAX_VALUE : Edge2D.distance(edge0, edge1c);

		if(b<=a && b<=c) return new ClosestEdge(b, index1);
		else if(a<=b && a<=c) return new ClosestEdge(a, index1-1);
		else return new ClosestEdge(c, index1+1);
	}

	/**
	 * Distances from edge0 to each edge of stroke are padded with Double.MAX_VALUE at both ends,
	 * or wrapped around for a closed stroke. Edge i is a minimum when its distance is strictly
	 * below the previous entry, not above the next, under radius and above 0.00001. Example:
	 * distances 5,2,2,4 padded as MAX,5,2,2,4,MAX report only edge 1, the first edge of the
	 * plateau.
	 */
	public static ArrayList get_local_minimums(Chain stroke, Edge2D edge0, double radius){
		ArrayList minimums = new ArrayList();
		double[] distance = new double[stroke.number_of_edges()+2];
		Edge2D edge1;
		distance[0] = Double.MAX_VALUE;
		distance[stroke.number_of_edges()+1] = Double.MAX_VALUE;

		for(int i = 0;i < stroke.number_of_edges();i++){
			edge1 = stroke.getEdge(i);
			distance[i+1] = Edge2D.distance(edge1, edge0);
		}
		if(stroke.is_loop()){
			distance[0] = distance[stroke.number_of_edges()];
			distance[stroke.number_of_edges()+1] = distance[1];
		}

		for(int i = 0;i < stroke.number_of_edges();i++){
			if(distance[i+1]<distance[i] && distance[i+1]<=distance[i+2] && distance[i+1]<radius && distance[i+1]>0.00001){
				minimums.add(new Integer(i));
			}
		}
		return minimums;
	}


	/**
	 * Keeps only chains with more than one point, since a single point has no edge to walk.
	 */
	public static ArrayList remove_dots(ArrayList strokes){
		ArrayList result = new ArrayList();
		Chain stroke;
		for(int i = 0;i < strokes.size();i++){
			stroke = (Chain)strokes.get(i);
			if(stroke.number_of_points()>1) result.add(stroke);
		}
		return result;
	}

	/**
	 * Averages the points of all strokes except each stroke's last point. With no points counted,
	 * the factor 1.0/count is infinite.
	 */
	public static Vertex2D find_center(ArrayList strokes){
		Vertex2D center = new Vertex2D();
		int count = 0; 
		Vertex2D v;
		Chain stroke;

		for(int i = 0;i < strokes.size();i++){
			stroke = (Chain)strokes.get(i);
			for(int j = 0;j < stroke.number_of_points()-1;j++){
				v = stroke.getPoint(j);
				center.add_self(v);
				count++;
			}
		}
		center.multiply_self(1.0/count);
		return center;
	}



}
