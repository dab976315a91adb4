/*
 * Builds a thin tube mesh that draws a surface path as a coloured line in the scene graph. The
 * constructor picks blue for a smooth seam edge and red otherwise, joins a Visual to an
 * IndexedTriangleArray, and calls update_geometry. update_geometry copies the path's vertices into
 * positions and then calls set_line_geometry. That method sweeps a ring of DIV vertices around
 * each position, using a frame carried from segment to segment, and stitches consecutive rings
 * into triangles. set_line_geometry_dotted does the same but joins only alternate rings, and both
 * builders rebuild the mesh from scratch on every call.
 */
package ui;

import java.util.Vector;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.IndexedTriangleArray;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

import teddy.Edge;
import teddy.SurfacePath;

public class SurfaceLine {
    Model model;
    SurfacePath surfacePath;

    /**
     * Vector3 points of the tube's centre line, refilled by update_geometry; both geometry
     * builders read them through getPosition.
     */
    Vector positions;
    Color color = Color.RED;


    public static final Color SHARP = Color.RED;
    public static final Color SMOOTH = Color.BLUE;


    IndexedTriangleArray lineArray;

    Visual lineVisual;

    /**
     * Number of segments, positions.size()-1, set at the start of each geometry builder.
     */
    int size;

    /**
     * Releases the triangle array's resources when this object is collected.
     */
    public void finalize () {
	lineArray.release();
    }

    public SurfaceLine(Model model, SurfacePath surfacePath) {
	this.model = model;
	this.surfacePath = surfacePath;

	// The colour is fixed here from the edge between the first two path vertices; update_geometry
	// does not recompute it.
	color = is_smooth_seam() ? SMOOTH : SHARP;

	lineVisual = new Visual();
	lineArray = new IndexedTriangleArray();
	lineVisual.setGeometry(lineArray);

	Appearance lineAppearance = new Appearance();
	lineVisual.setFrontFacingAppearance(lineAppearance);
	lineAppearance.setDiffuseColor(color);
	lineAppearance.setShadingStyle(2);
	lineAppearance.setFillingStyle(1);

	update_geometry();
    }

    /**
     * Detaches the visual from its parent and drops its geometry; lineArray itself is released
     * only in finalize.
     */
    public void delete() {
	lineVisual.setParent(null);
	lineVisual.setGeometry(null);
    }

    public void update_geometry() {
	positions = new Vector();
	for(int i=0; i<surfacePath.size(); i++) {
	    Vector3 pos = Model.teddyVertex_to_jaliceVector3(surfacePath.getVertex(i));
	    addPoint(pos);
	}
	// For a closed path the first vertex is appended again, so the last tube segment returns to
	// the start.
	if(surfacePath.loop) {
	    Vector3 pos = Model.teddyVertex_to_jaliceVector3(surfacePath.getVertex(0));
	    addPoint(pos);
	}

	set_line_geometry();
    }


    /**
     * True only when the first two path vertices share an edge that is not sharp and lies on a
     * seam; the path needs at least two vertices.
     */
    boolean is_smooth_seam() {
	Edge edge = surfacePath.getVertex(0).get_common_edge(surfacePath.getVertex(1));
	if(edge != null && !edge.sharp &&
	   edge.on_seam()) return true;
	else return false; 
    }



    public void addPoint(Vector3 pos) {
	positions.addElement(pos);
    }

    public Vector3 getPosition(int i) {
	return (Vector3)positions.elementAt(i);
    }


    
    public final int DIV = 8;
    public final double RADIUS = 0.008;
    public final double WIDTH = 0.01;

    /**
     * Needs at least two positions. With three positions, size is 2, the three rings give 24
     * vertices, and the stitching loop makes 2*8*6 = 96 indices.
     */
    public void set_line_geometry() {
	/*
	  4 3 2
	  5   1
	  6 7 8
	*/

	size = positions.size()-1;

	Vector total_vertices = new Vector();
	Vector total_indices = new Vector();

	Vector3 p0 = getPosition(0);
	Vector3 p1 = getPosition(1);
	Vector3 vec0 = Vector3.subtract(p1,p0);
	Vector3 up = Vector3.X_AXIS;
	// When the first segment is parallel to the X axis, its cross product with X is zero, so Y is
	// used to get a non-zero perpendicular.
	if(Vector3.crossProduct(vec0, up).getLength() == 0) up = Vector3.Y_AXIS;
	Vector3 cross0 = Vector3.crossProduct(vec0, up);
	cross0.normalize();
	// cross0 and cross1 are unit vectors perpendicular to the first segment and to each other;
	// together they span the plane of the first ring.
	Vector3 cross1 = Vector3.crossProduct(vec0, cross0);
	cross1.normalize();
	add_ring(p0, cross0, cross1, total_vertices);


	for(int i=1; i<size; i++) {
	    p0 = getPosition(i-1);
	    p1 = getPosition(i);
	    Vector3 p2 = getPosition(i+1);

	    vec0 = Vector3.subtract(p1,p0);
	    Vector3 vec1 = Vector3.subtract(p2,p1);

	    // At an interior point, the new frame comes from both adjacent segments and the previous
	    // cross0. This tilts the ring to bisect the bend and lets the frame turn gradually instead
	    // of twisting between rings.
	    cross1 = Vector3.add(Vector3.crossProduct(vec0, cross0),
				 Vector3.crossProduct(vec1, cross0));
	    cross1.normalize();
	    
	    cross0 = Vector3.add(Vector3.crossProduct(cross1, vec0),
				 Vector3.crossProduct(cross1, vec1));
	    cross0.normalize();

	    add_ring(p1, cross0, cross1, total_vertices);
	}

	p1 = getPosition(size-1);
	Vector3 p2 = getPosition(size);
	Vector3 vec1 = Vector3.subtract(p2,p1);
	// A zero-length last segment would give a zero cross product, so the direction is taken from
	// the point two before the end instead.
	if(vec1.x == 0 && vec1.y == 0 && vec1.z == 0) {
	    System.out.println("isNaN in SurfaceLine "+p1+" "+p2);
	    vec1 = Vector3.subtract(p2,getPosition(size-2));
	}
	cross1 = Vector3.crossProduct(vec1, cross0);
	cross1.normalize();
	cross0 = Vector3.crossProduct(cross1, vec1);
	cross0.normalize();
	add_ring(p2, cross0, cross1, total_vertices);



	// Ring i's vertices sit at i*DIV through i*DIV+DIV-1, and each j makes two triangles over the
	// quad between rings i and i+1. Util.mod wraps j+1 back to the start: for j=7 it gives index
	// i*DIV+0, which closes the ring.
	for(int i=0; i<size; i++) {
	    for(int j=0; j<DIV; j++) {
		total_indices.addElement(new Integer(i*DIV + Util.mod(j+0,DIV)));
		total_indices.addElement(new Integer(i*DIV + Util.mod(j+1,DIV)));
		total_indices.addElement(new Integer((i+1)*DIV + Util.mod(j+0,DIV)));

		total_indices.addElement(new Integer(i*DIV + Util.mod(j+1,DIV)));
		total_indices.addElement(new Integer((i+1)*DIV + Util.mod(j+1,DIV)));
		total_indices.addElement(new Integer((i+1)*DIV + Util.mod(j+0,DIV)));
	    }
	}


	// Copies the Vector lists into the arrays the triangle array takes, replacing its previous
	// vertices and indices.
	Vertex3d lineVertices[] = new Vertex3d[total_vertices.size()];
	int lineIndices[] = new int[total_indices.size()];
	for(int i=0; i<total_vertices.size(); i++)
	    lineVertices[i] = (Vertex3d)(total_vertices.elementAt(i));
	for(int i=0; i<total_indices.size(); i++)
	    lineIndices[i] = ((Integer)(total_indices.elementAt(i))).intValue();
	
	lineArray.setVertices(lineVertices);
	lineArray.setIndices(lineIndices);
    }

    /**
     * Appends DIV vertices on a circle of radius RADIUS around p in the cross0/cross1 plane, each
     * with its outward unit normal. For j=2 the angle is PI/2, so the normal equals cross1 and the
     * vertex is p+0.008*cross1.
     */
    public void add_ring(Vector3 p, Vector3 cross0, Vector3 cross1, Vector vertices) {
		    double angle, x, y;
		    for(int j=0; j<DIV; j++) {
			angle = 2*Math.PI*j/DIV;
			x = Math.cos(angle);
			y = Math.sin(angle);
			Vector3 normal = Vector3.add(Vector3.multiply(cross0, x),
						     Vector3.multiply(cross1, y));
			Vector3 v0 = Vector3.add(p, Vector3.multiply(normal, RADIUS));
			vertices.addElement(createVertex(v0, normal));
		    }
    }

    /**
     * Fills only the position and normal of the new vertex.
     */
    public Vertex3d createVertex(Vector3 v, Vector3 normal) {
	Vertex3d vertex = new Vertex3d(7);
	vertex.position.set(v.x,v.y,v.z);
	vertex.normal.set(normal.x,normal.y,normal.z);

	return vertex;
    }


    /**
     * Adds an extra ring at the midpoint of every segment, giving 2*size+1 rings. Each midpoint
     * ring reuses the frame of the point before it.
     */
    public void set_line_geometry_dotted() {
	size = positions.size()-1;

	Vector total_vertices = new Vector();
	Vector total_indices = new Vector();

	Vector3 p0 = getPosition(0);
	Vector3 p1 = getPosition(1);
	Vector3 vec0 = Vector3.subtract(p1,p0);
	Vector3 up = Vector3.X_AXIS;
	if(Vector3.crossProduct(vec0, up).getLength() == 0) up = Vector3.Y_AXIS;
	Vector3 cross0 = Vector3.crossProduct(vec0, up);
	cross0.normalize();
	Vector3 cross1 = Vector3.crossProduct(vec0, cross0);
	cross1.normalize();
	add_ring(p0, cross0, cross1, total_vertices);
	add_ring(Vector3.multiply(Vector3.add(p0,p1),0.5), cross0, cross1, total_vertices);

	for(int i=1; i<size; i++) {
	    p0 = getPosition(i-1);
	    p1 = getPosition(i);
	    Vector3 p2 = getPosition(i+1);

	    vec0 = Vector3.subtract(p1,p0);
	    Vector3 vec1 = Vector3.subtract(p2,p1);

	    cross1 = Vector3.add(Vector3.crossProduct(vec0, cross0),
		    		 Vector3.crossProduct(vec1, cross0));
	    cross1.normalize();
	    
	    cross0 = Vector3.add(Vector3.crossProduct(cross1, vec0),
				 Vector3.crossProduct(cross1, vec1));
	    cross0.normalize();

	    add_ring(p1, cross0, cross1, total_vertices);
	    add_ring(Vector3.multiply(Vector3.add(p1,p2),0.5), cross0, cross1, total_vertices);
	}

	p1 = getPosition(size-1);
	Vector3 p2 = getPosition(size);
	Vector3 vec1 = Vector3.subtract(p2,p1);
	if(vec1.x == 0 && vec1.y == 0 && vec1.z == 0) {
	    System.out.println("isNaN in SurfaceLine ");
	    vec1 = Vector3.subtract(p2,getPosition(size-2));
	}
	cross1 = Vector3.crossProduct(vec1, cross0);
	cross1.normalize();
	cross0 = Vector3.crossProduct(cross1, vec1);
	cross0.normalize();
	add_ring(p2, cross0, cross1, total_vertices);

	// connect every other pair of rings to get a dashed tube
	for(int i=0; i<size*2; i+=2) {
	    // Even ring i is a path point and ring i+1 the following midpoint, so the tube runs from
	    // each point to half-way and leaves a gap up to the next point; with size 2, rings (0,1)
	    // and (2,3) are joined.
	    for(int j=0; j<DIV; j++) {
		total_indices.addElement(new Integer(i*DIV + Util.mod(j+0,DIV)));
		total_indices.addElement(new Integer(i*DIV + Util.mod(j+1,DIV)));
		total_indices.addElement(new Integer((i+1)*DIV + Util.mod(j+0,DIV)));

		total_indices.addElement(new Integer(i*DIV + Util.mod(j+1,DIV)));
		total_indices.addElement(new Integer((i+1)*DIV + Util.mod(j+1,DIV)));
		total_indices.addElement(new Integer((i+1)*DIV + Util.mod(j+0,DIV)));
	    }
	}


	Vertex3d lineVertices[] = new Vertex3d[total_vertices.size()];
	int lineIndices[] = new int[total_indices.size()];
	for(int i=0; i<total_vertices.size(); i++)
	    lineVertices[i] = (Vertex3d)(total_vertices.elementAt(i));
	for(int i=0; i<total_indices.size(); i++)
	    lineIndices[i] = ((Integer)(total_indices.elementAt(i))).intValue();
	
	lineArray.setVertices(lineVertices);
	lineArray.setIndices(lineIndices);
    }

}
