/*
 * Models one planar face in 3D: a point (position), a unit normal and an up vector, with a local
 * 2D frame whose axes are up × normal and up. The two convert methods map points between world
 * space and that frame, and most geometry (line clipping, loop tracing, winding tests) runs in 2D
 * before mapping back. init_bounds clips the plane against a shared static box of six planes,
 * stores the outline in loop and builds area from it; the mesh builders then triangulate that
 * outline into a teddy Mesh. Screen points are cast onto the plane along a camera ray, and the
 * snap helpers round positions and directions to a fixed grid.
 */
package ui;

import VisualNumerics.math.DoubleMatrix;

import board.Area;
import board.Chain;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import scenegraph.Transformable;
import scenegraph.Vector3;

import teddy.Delaunay;
import teddy.Edge;
import teddy.Edge2D;
import teddy.Face;
import teddy.Line;
import teddy.Line2D;
import teddy.Mesh;
import teddy.Vector2D;
import teddy.Vector3D;
import teddy.Vertex;
import teddy.Vertex2D;

public class Callafen{
	/**
	 * A point on the plane; it is also the origin of the local 2D frame, so convert(position) is
	 * (0,0).
	 */
	Vector3D position;
	/**
	 * Plane normal, the z axis of the local frame; convert drops any component along it.
	 */
	Vector3D normal;
	/**
	 * Defines the local y axis; get_basis crosses it with normal for the x axis.
	 */
	Vector3D up = new Vector3D(0,0,1);
	boolean is_column = false;

	Area area;

	MeshVisaul polygon;
	boolean show_polygon = false;

	/**
	 * Distance tolerance for on-line, on-vertex and same-point tests; MARGIN_squared is its
	 * square.
	 */
	public static final double MARGIN = 0.001;
	public static final double MARGIN_squared = 1e-06;

	/**
	 * Shared by all instances, including the six base_bounds planes, so those also use up indices.
	 */
	static int global_count = 0;
	int index = 0;

	public String toString(){
		return "callafen"+index;
	}

	/**
	 * Default face: at the origin, facing +x, with +z as up.
	 */
	Callafen(){
		this(new Vector3D(),new Vector3D(1,0,0),new Vector3D(0,0,1));
	}
	/**
	 * Copies the three vectors through the main constructor, so the copy gets its own index. It
	 * gets a new MeshVisaul, but loop, inner_loops and area start empty or unset.
	 */
	Callafen(Callafen callafen){
		this(callafen.position,callafen.normal,callafen.up);
		polygon = new MeshVisaul();
	}
	public Callafen(Vector3D _position,Vector3D _normal,Vector3D _up){
		// index starts at 0, so this takes the running counter's value before the increment. Each
		// new callafen gets the next integer: 0, 1, 2, …
		index += global_count++;
		// The inputs are copied, so later changes to the caller's vectors do not move this
		// callafen.
		position = new Vector3D(_position);
		normal = new Vector3D(_normal);
		// Normalizing both vectors keeps local 2D coordinates in world units when normal and up
		// are perpendicular.
		normal.normalize();
		up = new Vector3D(_up);
		up.normalize();
	}
	/**
	 * Unlike the constructor, this stores copies without normalizing them, so non-unit inputs
	 * scale the local frame.
	 */
	public void update_position_and_normal(Vector3D new_position,Vector3D normal,Vector3D up){
		this.position = new Vector3D(new_position);
		this.normal = new Vector3D(normal);
		this.up = new Vector3D(up);
	}
	/**
	 * Rounds each coordinate to the nearest multiple of unit_size. For example x = 0.26 gives
	 * floor(2.6 + 0.5) = 3, so 0.3; x = −0.26 gives floor(−2.1) = −3, so −0.3.
	 */
	static Vector3D snap_position(Vector3D position){
		double x = Math.floor(position.x/unit_size+0.5)*unit_size;
		double y = Math.floor(position.y/unit_size+0.5)*unit_size;
		double z = Math.floor(position.z/unit_size+0.5)*unit_size;
		return new Vector3D(x,y,z);
	}
	/**
	 * Splits the normal into a heading about +z, measured from +x, and a tilt out of the
	 * horizontal plane. It rounds both to multiples of unit_angle and rebuilds the direction by
	 * two rotations of +x.
	 */
	static Vector3D snap_normal(Vector3D normal){
		Vector3D projected_normal = new Vector3D(normal.x,normal.y,0);
		// A vertical normal has no heading, so a copy is returned without rounding.
		if (projected_normal.length()==0)
			return new Vector3D(normal);
		projected_normal.normalize();
		double h_angle = Vector3D.get_angle_2PI(new Vector3D(1,0,0),projected_normal,new Vector3D(0,0,1));
		Vector3D cross = Vector3D.cross_product(projected_normal,new Vector3D(0,0,1));
		cross.normalize();
		double v_angle = Vector3D.get_angle_2PI(projected_normal,normal,cross);
		// The cast truncates after adding 0.5, so for a non-negative angle this rounds to the
		// nearest step. For example 0.30 rad / (π/12 ≈ 0.2618) = 1.146, +0.5 = 1.646 → 1, giving
		// 15°.
		h_angle = unit_angle*(int)(h_angle/unit_angle+0.5);
		v_angle = unit_angle*(int)(v_angle/unit_angle+0.5);
		projected_normal = Vector3D.rotate(new Vector3D(1,0,0),new Vector3D(0,0,1),h_angle);
		cross = Vector3D.cross_product(projected_normal,new Vector3D(0,0,1));
		return Vector3D.rotate(projected_normal,cross,v_angle);
	}
	/**
	 * Grid step for snap_position; unit_angle below is π/12, that is 15°, for snap_normal.
	 */
	static final double unit_size = 0.1;
	static final double unit_angle = Math.PI/12;

	/**
	 * Outer outline in world coordinates, filled by init_bounds and read by the chain, clipping
	 * and mesh methods; inner_loops are treated as holes after it.
	 */
	ArrayList<Vector3D> loop = new ArrayList<Vector3D>();
	ArrayList<ArrayList<Vector3D>> inner_loops = new ArrayList<ArrayList<Vector3D>>();

	Vector3D project_onto_callafen(Vector2D p){
		return project_onto_callafen(p,position,normal);
	}
	/**
	 * Builds a ray from the camera through the screen point, both taken in worldVehicle's local
	 * coordinates, and returns where it meets the plane through position with the given normal.
	 */
	static Vector3D project_onto_callafen(Vector2D p,Vector3D position,Vector3D normal){
		Transformable worldVehicle = Main.worldVehicle;
		teddy.Plane plane = new teddy.Plane(position,normal);

		Model.jaliceVector3_to_teddyVector3(new Vector3(Main.frame.cameraVehicle.getPosition(worldVehicle)));

		Vertex v = Model.jaliceVector3_to_teddyVertex(Main.frame.screen_coords_to_local_coords(p.x,p.y,worldVehicle));

		Vertex camera_v = Model.jaliceVector3_to_teddyVertex(Main.frame.cameraVehicle.getPosition(worldVehicle));

		// Ray direction runs from the camera toward the picked point.
		Vector3D camera_lay = new Vector3D(camera_v,v);
		Line line = new Line(v,camera_lay);
		return plane.cross_point(line);
	}
	/**
	 * Like project_onto_callafen, but it hits a vertical plane through position. This lets the
	 * point be dragged up and down.
	 */
	Vector3D project_onto_callafen_vertical(Vector2D p){
		Transformable worldVehicle = Main.worldVehicle;

		Model.jaliceVector3_to_teddyVector3(new Vector3(Main.frame.cameraVehicle.getPosition(worldVehicle)));

		Vertex v = Model.jaliceVector3_to_teddyVertex(Main.frame.screen_coords_to_local_coords(p.x,p.y,worldVehicle));

		Vertex camera_v = Model.jaliceVector3_to_teddyVertex(Main.frame.cameraVehicle.getPosition(worldVehicle));

		Vector3D camera_lay = new Vector3D(camera_v,v);
		// Flattening the normal gives a vertical plane that still faces the same heading as this
		// callafen.
		Vector3D projected_normal = new Vector3D(normal);
		projected_normal.z = 0;//heuristic
		// For a nearly horizontal callafen the normal has no usable heading, so the camera ray's
		// heading is used instead and the plane faces the viewer.
		if(projected_normal.length()<MARGIN)
			projected_normal = new Vector3D(camera_lay);
		
		// Zeroed again because the camera ray usually has a z component.
		projected_normal.z = 0;
		projected_normal.normalize();
		teddy.Plane plane = new teddy.Plane(position,projected_normal);
		Line line = new Line(v,camera_lay);
		return plane.cross_point(line);
	}
	/**
	 * Builds this callafen's outline. It intersects its plane with the six bounding planes and
	 * splits those lines into segments at their mutual crossings. It traces closed loops from the
	 * segments and keeps the loop that contains position. It then builds area from that loop.
	 */
	void init_bounds(){
		// Built once and shared by every instance. The six planes bound the box −2 ≤ x, y ≤ 2 and
		// 0 ≤ z ≤ 2, with each normal pointing outward.
		if (base_bounds == null){
			base_bounds = new ArrayList<Callafen>();
			int L = 2;
			base_bounds.add(new Callafen(new Vector3D(-L,0,0),new Vector3D(-1,0,0),new Vector3D(0,0,1)));
			base_bounds.add(new Callafen(new Vector3D(L,0,0),new Vector3D(1,0,0),new Vector3D(0,0,1)));
			base_bounds.add(new Callafen(new Vector3D(0,-L,0),new Vector3D(0,-1,0),new Vector3D(0,0,1)));
			base_bounds.add(new Callafen(new Vector3D(0,L,0),new Vector3D(0,1,0),new Vector3D(0,0,1)));
			base_bounds.add(new Callafen(new Vector3D(0,0,0),new Vector3D(0,0,-1),new Vector3D(0,1,0)));
			base_bounds.add(new Callafen(new Vector3D(0,0,L),new Vector3D(0,0,1),new Vector3D(0,1,0)));
		}
		
		//XXX get 2D lines
		HashMap<Line2D,Callafen> line2D_to_callafen = new HashMap<Line2D,Callafen>();
		ArrayList<Line2D> lines = new ArrayList<Line2D>();
		for (Callafen callafen1: base_bounds){
			// Bounds parallel to this plane give null and are skipped, so an axis-aligned callafen
			// yields at most four lines.
			Line line = compute_intersection(this,callafen1);
			if (line!=null){
				Line2D line2D = convert_3DLine_to_2DLine(line);
				lines.add(line2D);
				line2D_to_callafen.put(line2D,callafen1);
			}
		}
		
		//XXX get 2D intersections, containing base bounds
		HashMap<Line2D,ArrayList<Vector2D>> intersections = new HashMap<Line2D,ArrayList<Vector2D>>();
		for (Line2D line: lines)
			intersections.put(line,new ArrayList<Vector2D>());
		// Each pair of lines is tested once. The same Vector2D object goes into both lines' lists,
		// which matters because the loop tracing below matches endpoints with ==.
		for(int i=0;i<lines.size()-1;i++){
			Line2D line0 = lines.get(i);
			for(int j=i+1;j<lines.size();j++){
				Line2D line1 = lines.get(j);
				Vector2D intersection = Line2D.cross_point(line0,line1);
				// Crossings outside the box are dropped; convert maps the 2D point back to 3D for
				// the test.
				if (intersection!=null && inside_bounds(convert(intersection),base_bounds)){
					intersections.get(line0).add(intersection);
					intersections.get(line1).add(intersection);
				}
			}
		}
		
		//XXX get segments_2D 都放在首尾闭合的多边形内
		ArrayList<Vector2D[]> segments = new ArrayList<Vector2D[]>();
		HashMap<Vector2D[],Callafen> segment_to_callafen = new HashMap<Vector2D[],Callafen>();
		for (Line2D line: lines){
			ArrayList<Vector2D> vs = intersections.get(line);
			// Orders crossings by descending position along the line's direction (the comparator
			// returns −1 when d0 > d1).
			vs = Util.sort(vs,new Comparator(){
				public int compare(Object a,Object b){
					Vector2D v0 = (Vector2D)a;
					Vector2D v1 = (Vector2D)b;
					double d0 = Vector2D.dot_product(new Vector2D(line.base,v0),line.direction);
					double d1 = Vector2D.dot_product(new Vector2D(line.base,v1),line.direction);
					if (d0>d1)return -1;
					else if (d1>d0)return 1;
					return 0;
				}
			});
			// n sorted crossings give n − 1 consecutive segments; a line with fewer than two
			// crossings adds none.
			for(int i=0;i<vs.size()-1;i++){
				Vector2D v0 = vs.get(i);
				Vector2D v1 = vs.get(i+1);
				
				//XXX add to 2D segments
				Vector2D[] segment = {v0,v1};
				segments.add(segment);
				Callafen callafen = line2D_to_callafen.get(line);
				segment_to_callafen.put(segment,callafen);
				if (callafen==null)
					System.out.println("ouch line2D_to_callafen ");
			}
		}
		//XXX 两个方向都加进去并把相应的faceton加进去
		ArrayList<Vector2D[]> doubled_segments = new ArrayList<Vector2D[]>();
		// Each edge is added in both directions, and the reversed copy maps to the same bounding
		// plane. Each direction can then be used by a different loop.
		for (Vector2D[] segment: segments){
			doubled_segments.add(segment);
			Vector2D[] doubled_segment = {segment[1],segment[0]};
			doubled_segments.add(doubled_segment);
			segment_to_callafen.put(doubled_segment,segment_to_callafen.get(segment));
		}
		segments = doubled_segments;
		
		ArrayList<ArrayList<Vector2D>> loops2D = new ArrayList<ArrayList<Vector2D>>();
		HashMap<ArrayList<Vector2D>,ArrayList<Callafen>> loop2D_to_facetons = new HashMap<ArrayList<Vector2D>,ArrayList<Callafen>>();
		//XXX 每次取一个segment，顺时针得到一个loop
		while(segments.size()>0){
			Vector2D[] start_segment = segments.get(0);
			segments.remove(0);
			Vector2D start_v = start_segment[0];
			
			Vector2D v = start_v;
			Vector2D[] segment = start_segment;
			ArrayList<Vector2D> loop = new ArrayList<Vector2D>();
			loop.add(start_v);
			ArrayList<Callafen> facetons = new ArrayList<Callafen>();

			while(true){
				// Removal is by identity, so only this exact directed segment is taken out.
				segments.remove(segment);

				//XXX add callafen
				Callafen callafen = segment_to_callafen.get(segment);
				facetons.add(callafen);
				if (callafen == null)
					System.out.println("ouch segment_to_callafen");

				Vector2D next_v = get_opposite_v(segment,v);
				// Identity comparison works because shared crossing objects were reused when the
				// segments were built.
				if (next_v==start_v){
					loops2D.add(loop);
					loop2D_to_facetons.put(loop,facetons);
					break;
				}
				loop.add(next_v);
				// get_next_segment chooses among the remaining segments leaving next_v; v then
				// advances so the next turn is measured from the edge just walked.
				segment = get_next_segment(v,next_v,segment,segments);
				v = next_v;
			}
		}
		//XXX 找到与本faceton中心对应的环
		for (ArrayList<Vector2D> loop2D: loops2D){
			if (enclose(loop2D,convert(position))==true){
				ArrayList<Vector3D> _loop = new ArrayList<Vector3D>();
				for(Vector2D q: loop2D){
					Vector3D v = convert(q);
					_loop.add(v);
				}
				loop = _loop;
				break;
			}
		}
	
		// The area is built in the local 2D frame with no inner chains, which is what _get_mesh
		// later triangulates.
		ArrayList<Vertex2D> loop2D = new ArrayList<Vertex2D>();
		for(Vector3D v: loop){
			loop2D.add(new Vertex2D(convert(v)));
		}
		area = new Area(loop2D,new ArrayList<Chain>(),Color.WHITE);
	}
	
	/**
	 * Prints the points on one line, separated by spaces.
	 */
	public static void print(ArrayList<Vector2D> loop){
		for(Vector2D v: loop)
			System.out.print(" "+v);
		System.out.println();
	}
	/**
	 * Pairs every segment of one list with every segment of the other and keeps the non-empty
	 * overlaps that get_overlap returns.
	 */
	static ArrayList<Vector3D[]> get_overlap(ArrayList<Vector3D[]> segments0,ArrayList<Vector3D[]> segments1){
		ArrayList<Vector3D[]> overlaps = new ArrayList<Vector3D[]>();
		for (Vector3D[] segment0: segments0){
			for (Vector3D[] segment1: segments1){
				Vector3D[] overlap = get_overlap(segment0,segment1);
				if (overlap!=null){
					overlaps.add(overlap);
				}
			}
		}
		return overlaps;
	}
	/**
	 * Maps both endpoints of each 3D segment into this callafen's 2D frame.
	 */
	ArrayList<Vector2D[]> convert_3Dto2D(ArrayList<Vector3D[]> segments3D){
		ArrayList<Vector2D[]> segments2D = new ArrayList<Vector2D[]>();
		for (Vector3D[] segment3D: segments3D)
			segments2D.add(new Vector2D[]{convert(segment3D[0]),convert(segment3D[1])});
		return segments2D;
	}
	/**
	 * Each segment becomes its own open two-point chain; shared endpoints are not merged.
	 */
	static ArrayList<Chain> convert_segments_to_chains(ArrayList<Vector2D[]> segments){
		ArrayList<Chain> chains = new ArrayList<Chain>();
		for (Vector2D[] segment: segments){
			Vertex2D v0 = new Vertex2D(segment[0]);
			Vertex2D v1 = new Vertex2D(segment[1]);
			Chain chain = new Chain();
			chain.is_loop = false;
			chain.addPoint(v0);
			chain.addPoint(v1);
			chains.add(chain);
		}
		return chains;
	}
	/**
	 * Clips the intersection line against this callafen's outer and inner loops, given as chains.
	 * It returns alternate spans between the sorted crossings, following the even–odd rule. Each
	 * chain is rewritten with an added point wherever it crosses the line.
	 */
	ArrayList<Vector3D[]> get_inside_intersections(Line intersection_line,ArrayList<Chain> chains){//XXX O(n^2)
		// Clipping happens in this callafen's 2D frame, and results go back to 3D through convert.
		Line2D line = convert_3DLine_to_2DLine(intersection_line);
		if (loop==null){
			return null;
		}
		ArrayList<ArrayList<Vector2D>> loops = new ArrayList<ArrayList<Vector2D>>();
		loops.add(covert_3Dto2D(loop));
		for (ArrayList<Vector3D> inner_loop: inner_loops){
			loops.add(covert_3Dto2D(inner_loop));
		}
		ArrayList<Vector2D> intersections0 = new ArrayList<Vector2D>();
		for (Chain chain:chains){
			ArrayList<Vector2D> new_points = new ArrayList<Vector2D>();
			// Each step looks at the pair (v0, v1) and, for a vertex on the line, also at the
			// following point v2.
			for(int i=0;i<chain.number_of_points();i++){
				Vector2D v0 = chain.getPoint(i);
				Vector2D v1 = chain.getPoint(i+1);

				// Every original point is kept, so the rewritten chain only gains points.
				new_points.add(v0);//XXX 总是把起点加进去，这样不会漏掉chain上的点，目标是得到与直线相连的segmnet
				// A vertex lying on the line counts as a crossing when its neighbours are on
				// opposite sides. If one neighbour also lies on the line, it counts only when the
				// edge running along the line points in the direction that matches the other
				// neighbour's side. A touch with both neighbours on one side never counts.
				if (line.distance(v1)<MARGIN){
					Vector2D v2 = chain.getPoint(i+2);
					Vector2D vec0 = new Vector2D(v0,v1);
					Vector2D vec1 = new Vector2D(v1,v2);

					int side0 = get_side(line,v0);
					int side2 = get_side(line,v2);
					if (side0!=side2){//XXX 在两侧时，一定是中点与intersection_line有交点
						if((side0==1 && side2==-1) || (side0==-1 && side2==1))
							intersections0.add(v1);
						else if (side0==0 && side2==1){
							if (Vector2D.dot_product(line.direction,vec0)>0)
								intersections0.add(v1);
						}
						else if (side0==1 && side2==0){
							if (Vector2D.dot_product(line.direction,vec1)>0)
								intersections0.add(v1);
						}
						else if(side0==-1 && side2==0){
							if (Vector2D.dot_product(line.direction,vec1)<0)
								intersections0.add(v1);
						}
						else if(side0==0 && side2==-1){
							if (Vector2D.dot_product(line.direction,vec0)<0)
								intersections0.add(v1);
						}
					}
				}
				else if (line.distance(v0)<MARGIN);//XXX nothing to do
				else{
					// A proper crossing of the edge is recorded and also inserted into the chain
					// after v0, so the chain has a vertex lying on the line there.
					Edge2D segment = new Edge2D(new Vertex2D(v0),new Vertex2D(v1));
					Vector2D intersection = Line2D.get_intersection(line,segment,MARGIN);
					if(intersection!=null){
						intersections0.add(intersection);
						new_points.add(new Vertex2D(intersection));//XXX replace consecutive pair of points with two points including the intersection, to make sure always get segments crossing intersection_line instead of neighbouring intersection_line
					}
				}
			}
			// The caller's chain objects are changed in place.
			chain.set_points(new_points);
		}
		// The comparator reads the line from the static Util.tmp, so it must be set just before
		// sorting and not changed until the sort returns.
		Util.tmp = line;
		intersections0 = Util.sort(intersections0,new Comparator(){
			public int compare(Object a,Object b){
				Vector2D v0 = (Vector2D)a;
				Vector2D v1 = (Vector2D)b;
				Line2D line = (Line2D)Util.tmp;
				double d0 = Vector2D.dot_product(new Vector2D(line.base,v0),line.direction);
				double d1 = Vector2D.dot_product(new Vector2D(line.base,v1),line.direction);
				if (d0>d1)return 1;
				else if (d0<d1)return -1;
				return 0;
			}
		});
		ArrayList<Vector3D[]> segments0 = new ArrayList<Vector3D[]>();
		// For example crossings at 1, 3, 4 and 7 along the line give [1,3] and [4,7]; the span
		// [3,4] is skipped as a hole. Zero or one crossing gives an empty list.
		boolean inside = true;
		for(int i=0;i<intersections0.size()-1;i++){
			Vector2D v0 = intersections0.get(i);
			Vector2D v1 = intersections0.get(i+1);
			if (inside)
				segments0.add(new Vector3D[]{convert(v0),convert(v1)});
			inside = !inside;
		}
		return segments0;
	}
	/**
	 * Points within MARGIN of the line give 0 even when the cross product is non-zero. Otherwise
	 * the sign of direction × (v − base) gives −1 or 1.
	 */
	int get_side(Line2D line,Vector2D v){
		if (line.distance(v)<MARGIN)
			return 0;
		Vector2D vec = new Vector2D(line.base,v);
		double sign = Vector2D.cross_product(line.direction,vec);
		if(sign<0)
			return -1;
		else if (sign>0)
			return 1;
		else{
			return 0;
		}
	}
	/**
	 * The outer loop comes first, followed by one closed chain per inner loop, all in local 2D.
	 */
	ArrayList<Chain> get_chains(){
		ArrayList<Chain> chains = new ArrayList<Chain>();
		chains.add(get_chain(loop));
		for (ArrayList<Vector3D> inner_loop: inner_loops){
			chains.add(get_chain(inner_loop));
		}
		return chains;
	}
	Chain get_chain(ArrayList<Vector3D> loop){
		Chain chain = new Chain();
		for(Vector3D v: loop){
			Vector2D p = convert(v);
			chain.addPoint(new Vertex2D(p));
		}
		chain.is_loop = true;
		return chain;
	}
	/**
	 * Stands in for the infinite line with a segment reaching 1000 direction lengths either side
	 * of base.
	 */
	static Chain get_intersection_chain(Line2D line){
		Vertex2D v0 = new Vertex2D(Vector2D.add(line.base,Vector2D.multiply(line.direction,1000)));
		Vertex2D v1 = new Vertex2D(Vector2D.add(line.base,Vector2D.multiply(line.direction,-1000)));
		Chain chain = new Chain();
		chain.is_loop = false;
		chain.addPoint(v0);
		chain.addPoint(v1);
		return chain;
	}
	/**
	 * Projects all four endpoints onto segment0's direction measured from segment0[0] (so a0 is 0)
	 * and orders each pair. It returns the common interval as points on segment0's line. For
	 * example a = [0,2] and b = [1,3] give [1,2], and a = [1,3] and b = [0,2] also give [1,2].
	 * Touching at a single point returns null.
	 */
	static Vector3D[] get_overlap(Vector3D[] segment0,Vector3D[] segment1){
		Vector3D vec = new Vector3D(segment0[0],segment0[1]);
		vec.normalize_self();
		Vector3D base = segment0[0];
		double a0 = Vector3D.dot_product(vec,new Vector3D(base,segment0[0]));
		double a1 = Vector3D.dot_product(vec,new Vector3D(base,segment0[1]));
		double b0 = Vector3D.dot_product(vec,new Vector3D(base,segment1[0]));
		double b1 = Vector3D.dot_product(vec,new Vector3D(base,segment1[1]));
		if (a0>a1){double tmp=a0;a0=a1;a1=tmp;}
		if (b0>b1){double tmp=b0;b0=b1;b1=tmp;}
		Vector3D A0 = Vector3D.add(base,Vector3D.multiply(vec,a0));
		Vector3D A1 = Vector3D.add(base,Vector3D.multiply(vec,a1));
		Vector3D B0 = Vector3D.add(base,Vector3D.multiply(vec,b0));
		Vector3D B1 = Vector3D.add(base,Vector3D.multiply(vec,b1));
		
		if (a0<=b0){
			if (a1<=b0)
				return null;
			if (a1<=b1)
				return new Vector3D[]{B0,A1};
			return new Vector3D[]{B0,B1};
		}
		else if (a0<b1){
			if (a1<=b1)
				return new Vector3D[]{A0,A1};
			return new Vector3D[]{A0,B1};
		}
		return null;
	}
	/**
	 * Returns the span between the first and last crossings of the line with the callafen's outer
	 * loop. With fewer than two crossings, it returns null.
	 */
	static Vector3D[] get_inside_segment(Callafen callafen0,Line2D intersection_line2D_callafen0,Line intersection_line){
		if (callafen0.loop==null){
			return null;
		}
		// Only the outer loop is used; inner_loops are ignored here.
		ArrayList<Vector2D> loop0 = callafen0.covert_3Dto2D(callafen0.loop);
		ArrayList<Vector2D> intersections0 = new ArrayList<Vector2D>();
		for(int i=0;i<loop0.size();i++){
			Vector2D v0 = loop0.get(i);
			// The modulo closes the loop by pairing the last vertex with the first.
			Vector2D v1 = loop0.get((i+1)%loop0.size());
			Edge2D segment = new Edge2D(new Vertex2D(v0),new Vertex2D(v1));
			Vector2D intersection = Line2D.get_intersection(intersection_line2D_callafen0,segment,MARGIN);
			if(intersection!=null)
				intersections0.add(intersection);
		}
		Util.tmp = intersection_line2D_callafen0;
		intersections0 = Util.sort(intersections0,new Comparator(){
			public int compare(Object a,Object b){
				Vector2D v0 = (Vector2D)a;
				Vector2D v1 = (Vector2D)b;
				Line2D line = (Line2D)Util.tmp;
				double d0 = Vector2D.dot_product(new Vector2D(line.base,v0),line.direction);
				double d1 = Vector2D.dot_product(new Vector2D(line.base,v1),line.direction);
				if (d0>d1)return 1;
				else if (d0<d1)return -1;
				return 0;
			}
		});
		ArrayList<Vector2D[]> segments0 = new ArrayList<Vector2D[]>();
		for(int i=0;i<intersections0.size()-1;i++){
			Vector2D v0 = intersections0.get(i);
			Vector2D v1 = intersections0.get(i+1);
			segments0.add(new Vector2D[]{v0,v1});
		}
		// Fewer than two crossings produce no segment, so null is returned.
		if (segments0.size()==0)
			return null;
		// Endpoints are mapped back to 3D through callafen0's frame, the frame the 2D line was
		// given in.
		return new Vector3D[]{callafen0.convert(intersections0.get(0)),callafen0.convert(intersections0.get(intersections0.size()-1))};
	}
	ArrayList<Vector2D> covert_3Dto2D(ArrayList<Vector3D> loop3D){
		ArrayList<Vector2D> loop2D = new ArrayList<Vector2D>();
		for(Vector3D v: loop3D)
			loop2D.add(convert(v));
		return loop2D;
	}
	/**
	 * Every inner vertex must be strictly inside the outer loop; an empty inner loop passes, and a
	 * null outer loop fails.
	 */
	static boolean enclose_without_touch(ArrayList<Vector2D> outerloop,ArrayList<Vector2D> innerloop){
		if (outerloop==null)
			return false;
		for(Vector2D v: innerloop){
			if (enclose_without_touch(outerloop,v)!=true)
				return false;
		}
		return true;
	}
	/**
	 * Sums signed angles seen from v along the loop. That is about ±360 for a point inside and
	 * about 0 for one outside, so 180 separates them. Only the negative winding passes here, and a
	 * point within MARGIN of any loop vertex is rejected.
	 */
	static boolean enclose_without_touch(ArrayList<Vector2D> loop,Vector2D v){
		int n = loop.size();
		double total_angle = 0;
		for(int i=0;i<n;i++){
			Vector2D v0 = loop.get(i);
			Vector2D v1 = loop.get((i+1)%n);
			Vector2D vec0 = new Vector2D(v,v0);
			Vector2D vec1 = new Vector2D(v,v1);
			total_angle += Vector2D.get_angle_signed_180(vec0,vec1);
			if (vec0.length()<MARGIN)
				return false;
		}
		if (total_angle<-180)
			return true;
		return false;
	}
	/**
	 * Null passes through as null; other points go through convert(Vector2D).
	 */
	ArrayList<Vector3D> convert2Dto3D(ArrayList<Vector2D> loop2D){
		if (loop2D==null)
			return null;
		ArrayList<Vector3D> _loop = new ArrayList<Vector3D>();
		for(Vector2D q: loop2D){
			Vector3D v = convert(q);
			_loop.add(v);
		}
		return _loop;
	}

	/**
	 * Adds the cross products of consecutive vertices, the shoelace sum, and takes its absolute
	 * value. The result is twice the enclosed area, for example 2 for a unit square.
	 */
	static double compute_area(ArrayList<Vector2D> loop){
		int n = loop.size();
		double area = 0;
		for(int i=0;i<n;i++){
			Vector2D v0 = loop.get(i);
			Vector2D v1 = loop.get((i+1)%n);
			area += Vector2D.cross_product(v0,v1);
		}
		area = Math.abs(area);
		return area;
	}

	/**
	 * Links two callafens and two endpoints. Both opposite lookups compare by identity and return
	 * null for an object that is not one of the pair.
	 */
	class Segment{
		Callafen callafen0;
		Callafen callafen1;
		Vector3D v0;
		Vector3D v1;
		Callafen get_opposite_callafen(Callafen callafen){
			if(callafen==callafen0)
				return callafen1;
			else if (callafen == callafen1)
				return callafen0;
			else return null;
		}
		Vector3D get_opposite_v(Vector3D v){
			if (v==v0)
				return v1;
			else if (v==v1)
				return v0;
			else
				return null;
		}
	}
	static ArrayList<Callafen> base_bounds = null;
	/**
	 * p passes when, for every bound, the unit direction from the bound's position to p has a
	 * cosine no more than 1e-5 with its outward normal. That means p is not in front of any
	 * bounding plane.
	 */
	boolean inside_bounds(Vector3D p,ArrayList<Callafen> bounds){
		for(Callafen bound: bounds){
			Vector3D vec = new Vector3D(bound.position,p);
			vec.normalize_self();
			if (Vector3D.dot_product(bound.normal,vec)>1e-5)
				return false;
		}
		return true;
	}
	/**
	 * Returns an existing vertex within MARGIN so that near-equal points share one object;
	 * otherwise v is appended and returned.
	 */
	static Vector2D use_existing_one_or_add_new_one(Vector2D v,ArrayList<Vector2D> vertices){
		for(Vector2D u: vertices){
			if (Vector2D.distance(v,u)<MARGIN)
				return u;
		}
		vertices.add(v);
		return v;
	}
	/**
	 * Reports through reused[0] whether a stored point within MARGIN was returned; the list is
	 * never modified.
	 */
	static Vector2D if_exists_then_use_it(ArrayList<Vector2D> intersections0,Vector2D intersection,boolean[] reused){
		for(Vector2D v: intersections0){
			if (Vector2D.distance(v,intersection)<MARGIN){
				reused[0] = true;
				return v;
			}
		}
		reused[0] = false;
		return intersection;
	}
	/**
	 * Same winding sum as enclose_without_touch, but a positive sum above 180 passes and vertices
	 * touching v are not rejected.
	 */
	static boolean enclose(ArrayList<Vector2D> loop,Vector2D v){
		int n = loop.size();
		double total_angle = 0;
		for(int i=0;i<n;i++){
			Vector2D v0 = loop.get(i);
			Vector2D v1 = loop.get((i+1)%n);
			Vector2D vec0 = new Vector2D(v,v0);
			Vector2D vec1 = new Vector2D(v,v1);
			total_angle += Vector2D.get_angle_signed_180(vec0,vec1);
		}
		if (total_angle>180)
			return true;
		return false;
	}
	/**
	 * Matches endpoints by identity, not by coordinates, and returns null when v is neither
	 * endpoint.
	 */
	static  Vector2D get_opposite_v(Vector2D[] segment,Vector2D v){
		if (segment[0]==v)
			return segment[1];
		else if (segment[1]==v)
			return segment[0];
		else
			return null;
	}
	/**
	 * From the back direction (v → prev_v), picks the outgoing segment at v with the smallest
	 * angle from get_angle_360. Going back to prev_v is forced to 360, so it is chosen only when
	 * nothing else leaves v. Returns null when no segment starts at v.
	 */
	static  Vector2D[] get_next_segment(Vector2D prev_v,Vector2D v,Vector2D[] prev_segment,ArrayList<Vector2D[]> segments){
		Vector2D base_vec = new Vector2D(v,prev_v);
		double min_angle_360 = Double.MAX_VALUE;
		Vector2D[] next_segment = null;
		for(Vector2D[] segment: segments){
			if (v==segment[0]){
				Vector2D u = segment[1];
				Vector2D vec = new Vector2D(v,u);
				double angle = Vector2D.get_angle_360(base_vec,vec);
				if (Vector2D.distance(u,prev_v)<MARGIN)//XXX hack
					angle = 360;
				if (angle < min_angle_360){
					min_angle_360 = angle;
					next_segment = segment;
				}
			}
		}
		return next_segment;
	}
	/**
	 * With unit, perpendicular up and normal, side is a unit vector and (side, up, normal) is
	 * right-handed. For the default callafen, (0,0,1) × (1,0,0) gives side = (0,1,0).
	 */
	Vector3D[] get_basis(){
		Vector3D side = Vector3D.cross_product(up,normal);
		return new Vector3D[]{side,up};
	}
	/**
	 * Base and direction are projected separately and the direction is not renormalized.
	 */
	Line2D convert_3DLine_to_2DLine(Line line){
		Vector3D[] basis = get_basis();
		Vector3D x_vec = basis[0];
		Vector3D y_vec = basis[1];
		Vector3D vec = new Vector3D(position,line.base);
		Vector2D base = new Vector2D(Vector3D.dot_product(x_vec,vec),Vector3D.dot_product(y_vec,vec));
		Vector2D direction = new Vector2D(Vector3D.dot_product(x_vec,line.direction),Vector3D.dot_product(y_vec,line.direction));
		return new Line2D(base,direction);
	}
	/**
	 * Subtracts position and takes dot products with the basis. For the default callafen, world
	 * point (5,2,3) maps to (2,3) and its x component is dropped.
	 */
	Vector2D convert(Vector3D v){
		Vector3D[] basis = get_basis();
		Vector3D x_vec = basis[0];
		Vector3D y_vec = basis[1];
		double x = v.x-position.x;
		double y = v.y-position.y;
		double z = v.z-position.z;
		return new Vector2D(x_vec.x*x+x_vec.y*y+x_vec.z*z,y_vec.x*x+y_vec.y*y+y_vec.z*z);
	}
	/**
	 * Inverse of the 3D-to-2D convert for points in the plane: position + x·side + y·up.
	 */
	Vector3D convert(Vector2D v){
		Vector3D[] basis = get_basis();
		Vector3D x_vec = basis[0];
		Vector3D y_vec = basis[1];
		return new Vector3D(position.x+x_vec.x*v.x+y_vec.x*v.y,position.y+x_vec.y*v.x+y_vec.y*v.y,position.z+x_vec.z*v.x+y_vec.z*v.y);
	}
	/**
	 * Nearly parallel normals return null. The three equations place the base on both planes and
	 * on the plane through the midpoint of the two positions that is perpendicular to the line.
	 * The base is therefore the point of the line nearest that midpoint.
	 */
	static Line compute_intersection(Callafen callafen0,Callafen callafen1){
		Vector3D vec = Vector3D.cross_product(callafen0.normal,callafen1.normal);
		if (vec.length()<1e-5)
			return null;
		vec.normalize_self();

		double d0 = Vector3D.dot_product(callafen0.position,callafen0.normal);
		double d1 = Vector3D.dot_product(callafen1.position,callafen1.normal);

		Vector3D m = Vector3D.average(callafen0.position,callafen1.position);
		double mv = Vector3D.dot_product(m,vec);

		double[][] A = { {callafen0.normal.x,callafen0.normal.y,callafen0.normal.z},{callafen1.normal.x,callafen1.normal.y,callafen1.normal.z},{vec.x,vec.y,vec.z} };
		double[] b = { d0,d1,mv };
		double[] v;
		try{
			v = DoubleMatrix.solve(A,b);
		}
		catch(Exception e){
			return null;
		}
		return new Line(new Vector3D(v[0],v[1],v[2]),vec);
	}
	/**
	 * Sets one coordinate to 0, chosen by the first non-zero component of the direction in the
	 * order z, y, x. It then solves the two plane equations for the other two coordinates by
	 * Cramer's rule.
	 */
	static Line _compute_intersection(Callafen callafen0,Callafen callafen1){
		Vector3D vec = Vector3D.cross_product(callafen0.normal,callafen1.normal);
		vec.normalize_self();
		double x = 0;
		double y = 0;
		double z = 0;
		double d0 = Vector3D.dot_product(callafen0.position,callafen0.normal);
		double d1 = Vector3D.dot_product(callafen1.position,callafen1.normal);

		if (vec.z!=0){
			x = (d0*callafen1.normal.y - d1*callafen0.normal.y)/(callafen0.normal.x*callafen1.normal.y - callafen1.normal.x*callafen0.normal.y);
			y = (d0*callafen1.normal.x - d1*callafen0.normal.x)/(callafen0.normal.y*callafen1.normal.x - callafen1.normal.y*callafen0.normal.x);
		}
		else if (vec.y!=0){
			x = (d0*callafen1.normal.z - d1*callafen0.normal.z)/(callafen0.normal.x*callafen1.normal.z - callafen1.normal.x*callafen0.normal.z);
			z = (d0*callafen1.normal.x - d1*callafen0.normal.x)/(callafen0.normal.z*callafen1.normal.x - callafen1.normal.z*callafen0.normal.x);
		}
		else if (vec.x!=0){
			y = (d0*callafen1.normal.z - d1*callafen0.normal.z)/(callafen0.normal.y*callafen1.normal.z - callafen1.normal.y*callafen0.normal.z);
			z = (d0*callafen1.normal.y - d1*callafen0.normal.y)/(callafen0.normal.z*callafen1.normal.y - callafen1.normal.z*callafen0.normal.y);
		}
		return new Line(new Vector3D(x,y,z),vec);
	}
	void add_beam(Line line){
	}

	/**
	 * Triangulates area, so init_bounds must have run first. Mesh vertex k is single_loop point k,
	 * which lets the triangle index triples address vertices directly.
	 */
	public Mesh _get_mesh(){
		if (loop==null || loop.size()<3)
			return null;
		
		// Must run before single_loop and triangles are read below.
		area.generate_triangles();
		Mesh mesh = new Mesh();
		for(Vector2D v: area.single_loop)
			mesh.append(new Vertex(convert(v)));
		for(int[] face: area.triangles){
			Edge edge0 = get_edge(mesh,face[0],face[1]);
			Edge edge1 = get_edge(mesh,face[1],face[2]);
			Edge edge2 = get_edge(mesh,face[2],face[0]);
			mesh.append(new Face(edge0,edge1,edge2));
		}
		mesh.set_parameters();

		return mesh;
	}
	/**
	 * Reuses an edge the two vertices already share, so neighbouring faces get one common Edge
	 * instead of duplicates.
	 */
	Edge get_edge(Mesh mesh,int a,int b){
		Vertex v0 = mesh.vertices(a);
		Vertex v1 = mesh.vertices(b);
		Edge edge = v0.get_common_edge(v1);
		if (edge==null){
			edge = new Edge(v0,v1);
			mesh.append(edge);
		}
		return edge;
	}
	/**
	 * Triangulates an area given in callafen's 2D frame and lifts its points to 3D through that
	 * callafen. Vertex order follows the area's single loop, so the Delaunay indices can address
	 * mesh vertices.
	 */
	public static Mesh get_mesh(Area area,Callafen callafen){
		if (area==null || area.points().size()<3)
			return null;
		
		ArrayList<Vector2D> single_loop2D = area.get_single_loop();
		ArrayList<Vector3D> single_loop3D = callafen.convert2Dto3D(single_loop2D);
		Mesh mesh = new Mesh();
		for(Vector3D v: single_loop3D)
			mesh.append(new Vertex(v));

		Vector points = new Vector();
		points.addAll(single_loop2D);
		Vector[] delaunay_result = Delaunay.triangulate(points);
		Vector delaunay_edges = delaunay_result[0];
		Vector delaunay_triangles = delaunay_result[1];
		// Delaunay triangles name edges by index, so every edge is appended in Delaunay order
		// before any face is built.
		for(int i=0;i<delaunay_edges.size();i++){
			int[] edge = (int[])delaunay_edges.elementAt(i);
			Vertex v0 = mesh.vertices(edge[0]);
			Vertex v1 = mesh.vertices(edge[1]);
			mesh.append(new Edge(v0,v1));
		}
		for(int i=0;i<delaunay_triangles.size();i++){//XXX haven't filtered the no-loop-part triangles
			int[] triangle = (int[])delaunay_triangles.elementAt(i);
			Edge edge0 = mesh.edges(triangle[0]);
			Edge edge1 = mesh.edges(triangle[1]);
			Edge edge2 = mesh.edges(triangle[2]);
			mesh.append(new Face(edge0,edge1,edge2));
		}
		mesh.set_parameters();

		return mesh;
	}
	/**
	 * Same construction as get_mesh, but it triangulates this callafen's own loop directly instead
	 * of an Area.
	 */
	public Mesh __get_mesh(){
		if (loop==null || loop.size()<3)
			return null;
		Vector loop2D = new Vector();
		loop2D.addAll(covert_3Dto2D(loop));

		Mesh mesh = new Mesh();
		for(Vector3D v: loop)
			mesh.append(new Vertex(v));

		Vector[] delaunay_result = Delaunay.triangulate(loop2D);
		Vector delaunay_edges = delaunay_result[0];
		Vector delaunay_triangles = delaunay_result[1];
		for(int i=0;i<delaunay_edges.size();i++){
			int[] edge = (int[])delaunay_edges.elementAt(i);
			Vertex v0 = mesh.vertices(edge[0]);
			Vertex v1 = mesh.vertices(edge[1]);
			mesh.append(new Edge(v0,v1));
		}
		for(int i=0;i<delaunay_triangles.size();i++){//XXX haven't filtered the no-loop-part triangles
			int[] triangle = (int[])delaunay_triangles.elementAt(i);
			Edge edge0 = mesh.edges(triangle[0]);
			Edge edge1 = mesh.edges(triangle[1]);
			Edge edge2 = mesh.edges(triangle[2]);
			mesh.append(new Face(edge0,edge1,edge2));
		}
		mesh.set_parameters();

		return mesh;
	}
}
