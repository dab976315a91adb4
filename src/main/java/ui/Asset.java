/*
 * Holds one editable model: a teddy Mesh shown as a membrane, the Nodes and EdgeVisual wires that
 * mark vertices and seam paths on it, and a tree of Groups whose kernels are Callafen objects. The
 * editing calls keep the wire and node lists, the mesh's vertices and edges, and the vertices'
 * fixed flags in step. update_facetons rebuilds the callafen mesh from the group tree, then
 * regenerates wires, nodes, one polygon per callafen and the selection colours from it.
 * deform_membrene_preparation must run before deform_membrene. save and load write and read a
 * line-based tagged text format of callafens and groups.
 */
package ui;

import callafen.fEdge;
import callafen.fFace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import scenegraph.Color;
import scenegraph.Transformable;
import scenegraph.Vector3;

import teddy.Edge;
import teddy.Face;
import teddy.Mesh;
import teddy.Vector3D;
import teddy.Vertex;

public class Asset
{
	Mesh polyhedron;
	MeshVisaul membrene;
	ArrayList<EdgeVisual> wires = new ArrayList<EdgeVisual>();
	ArrayList<Node> nodes = new ArrayList<Node>();
	ArrayList<MeshVisaul> polygons = new ArrayList<MeshVisaul>();
	
	Group root_group = new Group();
	/**
	 * Only the children of current_root get CallafenVisuals; when it is a Column, only its child
	 * at Column.N is shown, plus a knob.
	 */
	Group current_root = root_group; // a group or a column
	
	/**
	 * Depth-first search from root_group; returns null when g is the root itself or is not in the
	 * tree.
	 */
	Group get_parent(Group g)
	{ return get_parent_sub(root_group,g); }
	
	Group get_parent_sub(Group parent, Group g)
	{
		for(Group child:parent.groups){
			if(child == g) return parent;
			Group gg = get_parent_sub(child, g);
			if(gg != null) return gg;
		}
		return null;
	}
	
	Asset()
	{
		polyhedron = new Mesh();
		membrene = new MeshVisaul();
	}
	
	// duplicate the asset
	Asset duplicate()
	{
		// n.vertex.index is used below to find the matching vertex in the copy, so indices must be
		// current first.
		polyhedron.set_indices();
		
		Asset asst = new Asset();
		asst.polyhedron = polyhedron.copy();
		
		for(Node n:nodes){
			Node nn = new Node(asst.polyhedron.vertices(n.vertex.index));
			asst.nodes.add(nn);
		}
		
		for(EdgeVisual e:wires){
			// Endpoints are mapped by list position, so the copy's nodes line up one-to-one with
			// this asset's nodes.
			Node s = asst.nodes.get( nodes.indexOf(e.start) );
			Node t = asst.nodes.get( nodes.indexOf(e.end) );
			ArrayList<Vertex> pnts = new ArrayList<Vertex>();
			// Only interior points are copied; the first and last points belong to the end nodes.
			for(int i=1;i<e.points.size()-1;i++){
				Vertex p = asst.polyhedron.vertices(e.points.get(i).index);
				pnts.add(p);
			}
			EdgeVisual ee = new EdgeVisual(s,t,pnts);
			ee.set_seam(asst.polyhedron);
			asst.wires.add(ee);
		}
		return asst;
	}
	
	public void removeFromScenegraph()
	{ 
		membrene.removeFromScenegraph(); 
		removeFromScenegraph_wires_nodes();
	}
	
	public void removeFromScenegraph_wires_nodes()
	{ 
		for(EdgeVisual e:wires) e.removeFromScenegraph();
		for(Node a:nodes) a.removeFromScenegraph();
	}
	
	public void addToScenegraph(Transformable t)
	{
		membrene.addToScenegraph(t);
		for(EdgeVisual e:wires) e.addToScenegraph(t);
		for(Node a:nodes) a.addToScenegraph(t);
	}

	public void show_wires_nodes()
	{
		for(EdgeVisual e:wires) e.show();
		for(Node a:nodes) a.show();
	}
	
	public void hide_wires_nodes()
	{
		for(EdgeVisual e:wires) e.hide();
		for(Node a:nodes) a.hide();
	}
	
	/**
	 * Static, so every Asset shares one style; switch_style cycles 1, 2, 0, 1, …
	 */
	static int style = 1; 
	final int WIREFRAME = 0;
	final int WITH_WIRES = 1;
	final int WITHOUT_WIRES = 2;
	
	void switch_style()
	{
		style++;
		// For example, style 2 becomes 3 and wraps to 0, WIREFRAME.
		if(style==3) style=0;
		
		set_style();
	}
	
	void set_style()
	{
		// MeshVisaul.wireframe is static, so this flag reaches every MeshVisaul, not only this
		// membrane.
		if(style==WIREFRAME){
			MeshVisaul.wireframe = true;
			membrene.set_appearance();
			show_wires_nodes();
		}else if(style==WITH_WIRES){
			MeshVisaul.wireframe = false;
			membrene.set_appearance();
			show_wires_nodes();
		}else if(style==WITHOUT_WIRES){
			MeshVisaul.wireframe = false;
			membrene.set_appearance();
			hide_wires_nodes();
		} 
		
		Main.frame.repaint();
	}
	
	void clear()
	{
		// Deselect before dropping the groups; root_group itself is kept, and the rebuild then
		// runs on an empty tree.
		DraftTool.draftTool.deselect_all_groups();
		root_group.groups.clear();
		current_root = root_group;
		update_facetons();
	}
	
	void update()
	{		
		membrene.update(polyhedron);
		for(EdgeVisual e:wires) e.update();
		for(Node a:nodes) a.update();
		
		set_style();
	}
	
	void remove_all_nodes()
	{
		for(Node n:nodes) n.delete();
		nodes.clear();
	}
	
	void remove_all_wires()
	{
		for(EdgeVisual w:wires) w.removeFromScenegraph();
		wires.clear();
	}
	
	void remove_all_polygons()
	{
		for(MeshVisaul p:polygons) p.removeFromScenegraph();
		polygons.clear();
	}
	
	/**
	 * Returns the first node within Callafen.MARGIN of p, else a new one, so points closer than
	 * the margin collapse onto one node.
	 */
	Node get_node(Vector3D p)
	{
		for(Node a:nodes){
			if(Vector3D.subtract(p,a.vertex).length()<Callafen.MARGIN) return a;
		}
		
		return add_node(new Vertex(p));
	}
	
	Node add_node(Vertex p)
	{
		// The vertex is appended only if the mesh does not hold it yet, so passing a mesh vertex
		// adds no duplicate.
		if(!polyhedron.vertices.contains(p)) polyhedron.append(p);
		
		Node a = new Node(p);
		a.update();
		nodes.add(a);
		return a;
	}
	
	/**
	 * Turns a closed loop of wires into a triangle fan around the loop's centroid, with the loop
	 * vertices fixed as boundary.
	 */
	public void create_patch(ArrayList<EdgeVisual> loop)
	{
		ArrayList<Vertex> loopv = new ArrayList<Vertex>();
		for(int i=0;i<loop.size();i++){
			EdgeVisual ei = loop.get(i);
			EdgeVisual ej = loop.get((i+1)%loop.size());
			// Each wire adds all its points but the one shared with the next wire, so shared
			// corners appear once. E.g. wires [a,p,b] and [b,q,a] give a, p, b, q; a wire whose
			// start touches the next one is walked backward.
			if(ei.end==ej.start || ei.end==ej.end){
				for(int j=0;j<ei.points.size()-1;j++){
					Vertex v = ei.points.get(j);
					// Snapping to an existing vertex within the margin lets the patch share
					// vertices with surface already built.
					v = get_vertex(polyhedron,v);
					loopv.add(v);
				}
			}else{ // reversed order
				for(int j=ei.points.size()-1;j>=1;j--){
					Vertex v = ei.points.get(j);
					v = get_vertex(polyhedron,v);
					loopv.add(v);
				}
			}
		}
		
		// Fixed vertices keep their place during deform_membrene.
		for(Vertex v:loopv) v.fixed = true;
		
		loopv = check_direction(loopv);
		
		Vertex cen = new Vertex();
		for(Vertex v:loopv) cen.add_self(v);
		// E.g. corners (0,0,0), (1,0,0), (1,1,0), (0,1,0) give a centre of (0.5,0.5,0).
		cen.multiple_self(1.0/loopv.size());
		polyhedron.append(cen);
		
		int nseg = loopv.size(); // assume convex for now
		for(int i=0;i<nseg;i++){
			Vertex v1 = loopv.get(i);
			Vertex v2 = loopv.get( (i+1)%nseg );
			Edge e = get_edge(polyhedron, v1, v2);
			// get_edge already appends a new edge; this check covers edges it found already in
			// use.
			if(!polyhedron.edges.contains(e)) polyhedron.append(e);
		}
		
		for(int i=0;i<nseg;i++){
			Vertex v1 = loopv.get(i); // on boundary
			Edge e = new Edge(cen,v1); // from center to boundary
			polyhedron.append(e);
		}
		
		for(int i=0;i<nseg;i++){
			Vertex v1 = loopv.get(i);
			Vertex v2 = loopv.get( (i+1)%nseg );
			// The boundary edges and spokes appended above are what get_common_edge finds here.
			Edge e12 = v1.get_common_edge(v2);
			Edge e2c = v2.get_common_edge(cen);
			Edge e1c = cen.get_common_edge(v1);
			
			// One triangle per boundary segment: v1, v2 and the centre.
			Face f = new Face(e12,e2c,e1c);
			polyhedron.append(f);
		}
		
		polyhedron.set_parameters();
	}
	
	// reverse the loop if an existing face already uses one of its edges in this direction
	ArrayList<Vertex> check_direction(ArrayList<Vertex> loopv)
	{
		// The first existing edge whose face on the loop's side is already set decides the
		// reversal; edges not yet built are skipped.
		int nseg = loopv.size();
		for(int i=0;i<nseg;i++){
			Vertex v1 = loopv.get(i); // on boundary
			Vertex v2 = loopv.get( (i+1)%nseg );
			
			Edge e = v1.get_common_edge(v2);
			if(e==null) continue;
			if((e.start==v1 && e.left_face!=null)
				||(e.end==v1 && e.right_face!=null)){
				
				return teddy.Util.reverse(loopv);
			}
		}

		return loopv;		
	}
	
	Vertex get_vertex(Mesh h, Vertex p)
	{
		for(Vertex v:h.vertices){
			// Squared distances are compared against MARGIN_squared, so no square root is taken.
			if(Vector3D.distance2(v,p)<Callafen.MARGIN_squared) return v;
		}
		h.append(p);
		return p;
	}
	
	static Edge get_edge(Mesh m, Vertex v1, Vertex v2)
	{
		Edge e = v1.get_common_edge(v2);
		if(e==null){
			e = new Edge(v1, v2);
			m.append(e);
		}
		return e;
	}
	
	/**
	 * p must be one of wire.points; it becomes a new node, and the wire is replaced by two wires
	 * meeting there.
	 */
	Node split_wire(EdgeVisual wire, Vertex p)
	{
		Node ball = add_node(p);
		
		int index = wire.points.indexOf(p);
		
		ArrayList<Vertex> seg1 = new ArrayList<Vertex>();
		ArrayList<Vertex> seg2 = new ArrayList<Vertex>();
		
		// With points [s,a,p,b,t], index is 2, seg1 is [a] and seg2 is [b]; the end points are
		// left out.
		for(int i=1;i<=index-1;i++){
			seg1.add( wire.points.get(i) );
		}
		
		for(int i=index+1;i<wire.points.size()-1;i++){
			seg2.add( wire.points.get(i) );
		}
		
		// The old wire is removed first because remove clears seams and may drop faceless edges
		// along its path, and the new wires reuse that path.
		remove(wire);
		add_new_wire(wire.start, ball, seg1);
		add_new_wire(ball, wire.end, seg2);

		return ball;
	}
	
	/**
	 * Joins the two wires that meet at node a into one wire from p to q that passes through a's
	 * vertex, and deletes node a.
	 */
	void merge_wire(Node a, EdgeVisual wire1, EdgeVisual wire2)
	{
		Node p = wire1.get_opposite_ball(a);
		Node q = wire2.get_opposite_ball(a);
		
		ArrayList<Vertex> points = new ArrayList<Vertex>();

		ArrayList<Vertex> points1 = new ArrayList<Vertex>();
		for(int i=1;i<wire1.points.size()-1;i++){
			points1.add(wire1.points.get(i));
		}
		// points1 is put in p-to-a order and points2 in a-to-q order, so the merged list runs p,
		// …, a, …, q.
		if(wire1.start!=p) points1 = teddy.Util.reverse(points1);
		
		ArrayList<Vertex> points2 = new ArrayList<Vertex>();
		for(int i=1;i<wire2.points.size()-1;i++){
			points2.add(wire2.points.get(i));
		}
		if(wire2.end!=q) points2 = teddy.Util.reverse(points2);
		
		points.addAll(points1);
		points.add(a.vertex);
		points.addAll(points2);
		
		remove(wire1);
		remove(wire2);
		// a is removed after both wires, since remove(Node) deletes only a node that has no wires
		// left.
		remove(a);
		
		add_new_wire(p, q, points);
	}
	
	void remove(EdgeVisual wire)
	{
		wire.start.wires.remove(wire);
		wire.end.wires.remove(wire);
		wires.remove(wire);
		wire.removeFromScenegraph();
		
		// Only interior points are unfixed; the end vertices belong to nodes that may still hold
		// other wires.
		for(int i=1;i<wire.points.size()-1;i++) wire.points.get(i).fixed = false;
		
		for(int i=0;i<wire.points.size()-1;i++){
			Vertex v1 = wire.points.get(i);
			Vertex v2 = wire.points.get(i+1);
			Edge e = v1.get_common_edge(v2);
			if(e!=null){
				e.seam = null;
				// An edge with no face on either side existed only for this wire, so it leaves the
				// mesh.
				if(e.left_face==null && e.right_face==null){
					polyhedron.remove(e);
				}
			}
		}		
	}
	
	void remove(Node a)
	{
		// A node with exactly two wires is merged away, and merge_wire then calls back here; with
		// one wire, or three or more, nothing is removed.
		if(a.wires.size()>0){
			if(a.wires.size()==2){ // merge two wires into one
				merge_wire(a, a.wires.get(0),a.wires.get(1));
			}
			return; // still connected to wires
		}
		nodes.remove(a);
		a.removeFromScenegraph();
		
		a.vertex.fixed = false;
		
		// The vertex leaves the mesh only if no edge still uses it.
		if(a.vertex.edges.size()==0){ // standalone
			polyhedron.remove(a.vertex);
		}
	}
	
	void add_new_wire_with_sampling(Node a, Node b)
	{
		ArrayList<Vertex> points = new ArrayList<Vertex>();
		
		Vector3D ab = new Vector3D(a.vertex,b.vertex);
		
		// n = 1 + floor(length / unit_length), at least 2; interior points lie at i/n. E.g. length
		// 2.5 with unit 1 gives n = 3 and points at 1/3 and 2/3, and length 0.4 gives one
		// midpoint.
		int n = 1+(int)(ab.length()/MeshVisaul.unit_length);
		
		if(n<=1) n = 2;
		
		for(int i=1;i<n;i++){
			points.add( Vertex.interpolate(a.vertex, b.vertex, 1.0*i/n) );
		}
		
		add_new_wire(a, b, points);
	}
	
	/**
	 * Returns the wire already shared by both nodes, in either direction, instead of making a
	 * duplicate; unlike the three-argument form, it sets no seam.
	 */
	EdgeVisual add_new_wire(Node a, Node b)
	{
		for(EdgeVisual e:a.wires){
			for(EdgeVisual f:b.wires){
				if(e==f) return e;
			}
		}

		EdgeVisual e = new EdgeVisual(a, b);
		e.addToScenegraph(Main.worldVehicle);
		wires.add(e);
		
		return e;
	}
	
	void add_new_callafen(Vector3D p1, Vector3D p2, Vector3D normal)
	{
		// forward is the unit vector from p2 to p1.
		Vector3D forward = Vector3D.subtract(p1, p2);
		forward.normalize();
		
		Vector3D right = Vector3D.cross_product(normal, forward);

		Vector3D pos = Vector3D.multiply( Vector3D.add(p1, p2), 0.5 );
		pos = Vector3D.add(pos, Vector3D.multiply(normal,0.2) ); // lift it up a bit
		
		pos = Callafen.snap_position(pos);
		right = Callafen.snap_normal(right);
		
		// up is the world z axis made perpendicular to right. E.g. right (1,0,0) gives (0,-1,0),
		// then (0,0,1). When right lies along z, the cross product is zero and forward is used.
		Vector3D up = Vector3D.cross_product(right, new Vector3D(0.0,0.0,1.0));
		if(up.length()==0) up = forward;
		else{
			up = Vector3D.cross_product(up,right);
			up.normalize();
		}
		
		Callafen f = new Callafen(pos, right, up);
		Group g = new Group();
		g.kernel = f;
		// The new group goes under current_root, so inside a column it becomes the column's child.
		current_root.groups.add(g);
		
		update_facetons();
	}
	
	void update_facetons()
	{
		// The mesh must be rebuilt first; the steps after it read root_group.mesh, and the style
		// step needs every callafen's polygon set.
		Group.update_mesh_recursively(root_group);
		
		update_edgevisuals();
		
		update_meshvisuals();
		
 		update_facetonvisuals();
	}
	
	ArrayList<CallafenVisual> facetonvisuals = new ArrayList<CallafenVisual>();
	Ball column_knob = null;
	Column column = null;
	void update_facetonvisuals()
	{
		// Everything shown before is removed; the knob is removed on every call and added back
		// only for a Column.
		for(CallafenVisual fv:facetonvisuals) fv.removeFromScenegraph();
		facetonvisuals.clear();
		
		if(column_knob!=null) column_knob.removeFromScenegraph();
		
		if(current_root instanceof Column){
			column = (Column)current_root;
			Vector3D column_knob_pos = column.get_knob();
			if(column_knob==null) 
				column_knob = new Ball( new Vector3(), 0.05 );
			column_knob.addToScenegraph(Main.worldVehicle);
			
			column_knob.position = GLFrame.convert(column_knob_pos);
			
			column_knob.vehicle.setPosition(column_knob.position, Main.worldVehicle);
			
			Group g = column.groups.get(Column.N);
			CallafenVisual fv = get_facetonvisual(g);
			fv.addToScenegraph(Main.worldVehicle);
			facetonvisuals.add(fv);
			fv.update_style(g.selected);
			if(fv.show_torus) fv.torus.addToScenegraph(Main.worldVehicle);
			if(fv.show_shadow_torus) fv.shadow_torus.addToScenegraph(Main.worldVehicle);
		}else{
			for(Group g:current_root.groups){
				CallafenVisual fv =  get_facetonvisual(g);
				fv.addToScenegraph(Main.worldVehicle);
				facetonvisuals.add(fv);
				fv.update_style(g.selected);
				if(fv.show_torus) fv.torus.addToScenegraph(Main.worldVehicle);
				if(fv.show_shadow_torus) fv.shadow_torus.addToScenegraph(Main.worldVehicle);
			}
		}
	}
	
	/**
	 * One CallafenVisual per Group, made on first use and refreshed on each call; g.kernel must be
	 * non-null here.
	 */
	HashMap<Group, CallafenVisual> group_to_facetonvisuals = new HashMap<Group, CallafenVisual>();
	CallafenVisual get_facetonvisual(Group g)
	{
		CallafenVisual fv = group_to_facetonvisuals.get(g);
		if(fv==null){
			fv = new CallafenVisual(g);
			group_to_facetonvisuals.put(g, fv);
		}
		
		fv.update_position_and_normal(g.kernel.position, g.kernel.normal, g.kernel.up);
		fv.update_style(g.selected);
		return fv;
	}
	
	/**
	 * Rebuilds nodes and wires from the face edges of the callafen mesh; get_node merges nearby
	 * ends, and add_new_wire(n0,n1) keeps an edge shared by two faces from giving two wires.
	 */
	void update_edgevisuals()
	{
		remove_all_nodes();
		remove_all_wires();
		
		for(fFace face:root_group.mesh.faces){
			for(fEdge e:face.edges()){
				// On column callafens, edges that have pairs are skipped, so only their unpaired
				// edges become wires.
				if(e.face.callafen.is_column && e.pairs.size()!=0) continue;
				Node n0 = get_node(e.start);
				Node n1 = get_node(e.end);
				add_new_wire(n0,n1);
			}
		}
	}

	void update_meshvisuals()
	{
		remove_all_polygons();
		
		HashMap<Callafen, ArrayList<Vertex[]>> triangles = new HashMap<Callafen, ArrayList<Vertex[]>>();
		
		for(Callafen ft:root_group.get_all_facetons()){
			triangles.put(ft, new ArrayList<Vertex[]>());
		}
		
		for(fFace face : root_group.mesh.faces){
			// Every face's callafen must be among get_all_facetons, or get returns null here.
			triangles.get(face.callafen).addAll( Group.get_triangles(face) );
		}
				
		// A polygon is built and stored for every callafen, even a hidden one, so that
		// update_meshvisuals_style can colour each ft.polygon.
		for(Callafen ft : root_group.get_all_facetons() ){
			MeshVisaul polygon = new MeshVisaul();
			polygon.update( triangles.get(ft) );
			
			if( ft.show_polygon ) polygon.addToScenegraph(Main.worldVehicle);
			
			ft.polygon = polygon;
				
			polygons.add(polygon);
		}
				
		update_meshvisuals_style();
	}
	
	void update_meshvisuals_style()
	{
		// All polygons are reset to default first; then every callafen under a selected group, at
		// any depth, is coloured selected_color.
		for(Callafen ft:root_group.get_all_facetons()){
			ft.polygon.appearance.setDiffuseColor(default_color);
			ft.polygon.appearance_back.setDiffuseColor(default_color);
		}
		
		for(Group g:root_group.get_all_groups()){
			if(g.selected){
				for(Callafen ft: g.get_all_facetons()){
					ft.polygon.appearance.setDiffuseColor(selected_color);
					ft.polygon.appearance_back.setDiffuseColor(selected_color);
				}
			}
		}
	}
	
	Color selected_color = new Color(0.9, 0.2, 0.2);
	Color default_color = new Color(1.0, 1.0, 1.0);
	
	EdgeVisual add_new_wire(Node n0, Node n1, ArrayList<Vertex> points)
	{
		// Sampled points that are new to the mesh are appended before set_seam looks for the mesh
		// edges along them.
		for(Vertex v0:points){
			if(!polyhedron.vertices.contains(v0)) polyhedron.append(v0);
		}

		EdgeVisual e = new EdgeVisual(n0,n1,points);
		e.addToScenegraph(Main.worldVehicle);
		wires.add(e);
		
		e.set_seam(polyhedron);
		return e;
	}
	
	/**
	 * Indexed by vertex.index, as set_indices assigned it in deform_membrene_preparation.
	 */
	Vector3D[] previous_positions;
	
	/**
	 * Snapshots every vertex position; it must run before vertices move, and the vertex set must
	 * stay the same until deform_membrene.
	 */
	void deform_membrene_preparation()
	{
		polyhedron.set_indices();
		
		previous_positions = new Vector3D[polyhedron.vertices.size()];
		for(int i=0;i<polyhedron.vertices.size();i++){
			Vertex v = polyhedron.vertices(i);
			previous_positions[v.index] = new Vector3D(v);
		}
	}
	
	void deform_membrene()
	{		
		// delta[i] is each vertex's displacement since the snapshot; delta is read by list
		// position and by u.index, which relies on set_indices having matched the two.
		Vector3D[] delta = new Vector3D[polyhedron.vertices.size()];
		for(int i=0;i<polyhedron.vertices.size();i++){
			Vertex v = polyhedron.vertices(i);
			delta[i] = new Vector3D( previous_positions[v.index], v );
		}
		
		// 100 smoothing passes, updated in place so later vertices in a pass see values already
		// changed. Fixed vertices keep their delta and act as the boundary.
		for(int i=0;i<100;i++){
			for(int j=0;j<polyhedron.vertices.size();j++){
				Vertex v = polyhedron.vertices(j);
				if(v.fixed) continue;
				
				Vector3D center = new Vector3D();
				for(Edge e:v.edges){
					Vertex u = e.get_the_other_vertex(v);
					center.add_self( delta[u.index] );
				}
				center.multiple_self( 1.0/v.edges.size() );
				
				// Moves a free vertex's delta halfway to its neighbours' mean; e.g. neighbour
				// deltas 2 and 0 with own delta 0 give 0.5 after one pass.
				delta[j] = Vector3D.interpolate(center, delta[j], 0.5);
			}
		}
		
		for(int i=0;i<polyhedron.vertices.size();i++){
			Vertex v = polyhedron.vertices(i);
			if(!v.fixed) v.add_self( delta[i] );
		}
		
		polyhedron.set_parameters();
		membrene.update(polyhedron);
	}
	
	public void save(String filename)
	{
		// Layout: each Callafen block holds index, position, normal and up lines; each group block
		// holds index, then kernel index or an empty line, then knob "x y" for a Column or the
		// child indices for a Group. Errors are printed, not thrown.
		try(BufferedWriter out = new BufferedWriter(new FileWriter(filename))){
			ArrayList<Callafen> facetons = root_group.get_all_facetons();
			// Callafens come first because load resolves kernel indices through a map filled from
			// the earlier Callafen blocks.
			for(Callafen ft:facetons){
				out.write("<Callafen>");
				out.newLine();
					out.write(ft.index+"");
					out.newLine();
					
					out.write(ft.position.x+" "+ft.position.y+" "+ft.position.z);
					out.newLine();
					out.write(ft.normal.x+" "+ft.normal.y+" "+ft.normal.z);
					out.newLine();
					out.write(ft.up.x+" "+ft.up.y+" "+ft.up.z);
					out.newLine();
				out.write("</Callafen>");
				out.newLine();
			}
			
			ArrayList<Group> groups = root_group.get_all_groups();
			for(Group g:groups){
				if(g instanceof Column){
					out.write("<Column>");
					out.newLine();
						out.write(g.index+"");
						out.newLine();
						
						if(g.kernel!=null) out.write( g.kernel.index+"" );
						else out.write("");
						out.newLine();
						
						Column c = (Column)g;
						out.write(c.knob.x+" "+c.knob.y);
						out.newLine();
					out.write("</Column>");
					out.newLine();				
				}else{
					out.write("<Group>");
					out.newLine();
						out.write(g.index+"");
						out.newLine();
						
						if(g.kernel!=null) out.write( g.kernel.index+"" );
						else out.write("");
						out.newLine();
						
						for(Group gg:g.groups){
							out.write(" "+gg.index);
						}
						out.newLine();
					out.write("</Group>");
					out.newLine();
				}
			}
			
			out.flush();
			out.close();
		}catch(Exception ex){
			System.out.println("Error in Asset.save() " + ex);
		}
	}
	
	public void load(String filename)
	{		
		// Only IOException is caught; a malformed number or a short line throws out of load.
		try(FileInputStream fis = new FileInputStream(filename)){
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));

			HashMap<Integer,Callafen> facetons = new HashMap<Integer,Callafen>();
			HashMap<Integer,Group> groups = new HashMap<Integer,Group>();
			HashMap<Group,ArrayList<Integer>> group_to_children = new HashMap<Group,ArrayList<Integer>>();
			Group root_group = null;
			
			while(true)
			{
				String line = in.readLine();
				if(line==null) break;
				if(line.startsWith("<Callafen>")){
					Callafen ft = new Callafen();
					
					line = in.readLine();
					ft.index = new Integer(line);
					facetons.put(ft.index,ft);
					// global_count is raised past every loaded index, so callafens made later do
					// not reuse one.
					Callafen.global_count = Math.max(Callafen.global_count, ft.index+1);
					
					line = in.readLine();
					StringTokenizer st = new StringTokenizer(line," ");
					double x = new Double( st.nextToken() );
					double y = new Double( st.nextToken() );
					double z = new Double( st.nextToken() );
					ft.position = new Vector3D(x,y,z);
					
					line = in.readLine();
					st = new StringTokenizer(line," ");
					double nx = new Double( st.nextToken() );
					double ny = new Double( st.nextToken() );
					double nz = new Double( st.nextToken() );
					ft.normal = new Vector3D(nx,ny,nz);
					
					line = in.readLine();
					st = new StringTokenizer(line," ");
					double ux = new Double( st.nextToken() );
					double uy = new Double( st.nextToken() );
					double uz = new Double( st.nextToken() );
					ft.up = new Vector3D(ux,uy,uz);
					
					// Reads the closing tag line and discards it.
					line = in.readLine();
				}else if(line.startsWith("<Group>")){
					Group g = new Group();
					
					// The first group block in the file becomes the root.
					if(root_group==null) root_group=g;
					
					line = in.readLine();
					g.index = new Integer(line);
					groups.put(g.index,g);
					Group.global_count = Math.max(Group.global_count, g.index+1);
					
					line = in.readLine();
					// An empty line means the group has no kernel.
					if(line.length()!=0)
						g.kernel = facetons.get( new Integer(line) );
					
					line = in.readLine();
					ArrayList<Integer> children = new ArrayList<Integer>();
					group_to_children.put(g,children);
					StringTokenizer st = new StringTokenizer(line," ");
					while(st.hasMoreTokens()){
						String n = st.nextToken();
						children.add(new Integer(n));
					}
					
					line = in.readLine();
				}else if(line.startsWith("<Column>")){
					Column g = new Column();
					
					if(root_group==null) root_group=g;

					line = in.readLine();
					g.index = new Integer(line);
					groups.put(g.index,g);
					Group.global_count = Math.max(Group.global_count, g.index+1);
					
					line = in.readLine();
					if(line.length()!=0)
						g.set_kernel( facetons.get( new Integer(line) ) );
					
					line = in.readLine();
					StringTokenizer st = new StringTokenizer(line," ");
					
					if(st.hasMoreTokens()) g.knob.x = new Double(st.nextToken());
					if(st.hasMoreTokens()) g.knob.y = new Double(st.nextToken());
					g.update_children_positions();
					
					// Reads the closing tag; a column's child list stays empty, since save writes
					// none for it.
					line = in.readLine();
					ArrayList<Integer> children = new ArrayList<Integer>();
					group_to_children.put(g,children);
				}
			}
			
			// Child links are resolved only after every group is read, because a child's block may
			// follow its parent's.
			for(Group g : groups.values()){
				ArrayList<Integer> children = group_to_children.get(g);
				for(Integer n:children){
					g.groups.add( groups.get(n) );
				}
			}
			
			// The local root_group shadows the field until this point, so the old tree stays in
			// place if reading fails.
			this.root_group = root_group;
			current_root = root_group;
			update_facetons();
			Main.frame.setTitle(filename);
			
			in.close();
		}catch(IOException ex){
			System.out.println("Error in ObjFile.load()");
		}
		
	}
}
