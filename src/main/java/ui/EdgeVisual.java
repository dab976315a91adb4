/*
 * Draws a link between two Nodes as a thin tube, and holds the chain of teddy vertices that runs
 * along the link. All instances share one unit-length tube mesh along z and two appearances, which
 * are built lazily. update() places, turns and stretches each instance's vehicle from the start
 * node to the end node. The vertex chain is used by set_seam to tag mesh edges, and drag_node
 * moves the interior vertices when a node moves.
 */
package ui;

import java.util.ArrayList;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.IndexedTriangleArray;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

import teddy.Edge;
import teddy.Seam;
import teddy.Vector3D;

public class EdgeVisual {
  Transformable vehicle;
  Visual visual;
  Appearance appearance;
  IndexedTriangleArray geometry;

  Node start; // connecting
  Node end;

  Seam seam;

  ArrayList<teddy.Vertex> points=new ArrayList<teddy.Vertex>(); // its orientation is from start to end
  ArrayList<MeshVisaul> membrenes=new ArrayList<MeshVisaul>();
  ArrayList<Callafen> facetons=new ArrayList<Callafen>();
  boolean selected;

  Transformable parent;

  /**
   * These are shared by all instances and built on first use by get_edgeITA or the constructor.
   */
  static IndexedTriangleArray edgeITA;
  static Appearance appearance_red, appearance_blue;
  static final double RADIUS=0.01;

  /**
   * The new edge registers itself in both nodes' wires lists.
   */
  EdgeVisual(Node start, Node end) {
    this.start=start;
    this.end=end;
    start.wires.add(this);
    end.wires.add(this);

    vehicle=new Transformable();
    visual=new Visual();
    visual.setParent(vehicle);

    if(appearance_blue==null) {
      set_edgeAppearance();
    }

    visual.setFrontFacingAppearance(appearance_blue);
    // Every instance points at the same geometry object; length and direction come only from the
    // vehicle transform in update().
    geometry=get_edgeITA();
    visual.setGeometry(geometry);
  }

  /**
   * The chain becomes start.vertex, then ps in order, then end.vertex. Every vertex in it, the
   * node vertices included, is marked fixed.
   */
  EdgeVisual(Node start, Node end, ArrayList<teddy.Vertex> ps) {
    this(start, end);
    this.points.add(start.vertex);

    for (teddy.Vertex p : ps) {
      points.add(p);
    }

    points.add(end.vertex);

    for (teddy.Vertex p : points) {
      p.fixed=true;
    }
  }

  void hide() {
    visual.setParent(null);
  }
  void show() {
    visual.setParent(vehicle);
  }

  /**
   * Each consecutive pair in the chain reuses the edge the two vertices already share, or gets a
   * new edge appended to the mesh. Every such edge is tagged with one new Seam, replacing any
   * earlier seam.
   */
  void set_seam(teddy.Mesh polyhedron) {
    seam=new Seam();
    for (int i=0; i<points.size()-1; i++) {
      teddy.Vertex v0=points.get(i);
      teddy.Vertex v1=points.get(i+1);
      Edge edge=v0.get_common_edge(v1);
      if(edge==null) {
        edge=new Edge(v0, v1);
        polyhedron.append(edge);
      }
      edge.seam=seam;
    }
  }

  /**
   * Returns null when the given node is neither end of this edge.
   */
  Node get_opposite_ball(Node ball) {
    if (ball==start) return end;
    else if (ball==end) return start;
    else return null;
  }

  void set_selected(boolean selected) {
    this.selected=selected;
    update();
  }

  public void removeFromScenegraph() {
    if (vehicle!=null) {
      vehicle.setParent(null);
    }
  }

  public void addToScenegraph(Transformable parent) {
    this.parent=parent;
    vehicle.setParent(parent);
    update();
  }

  /**
   * Only the interior vertices move, because the first and last entries are the nodes' own
   * vertices. The displacement goes into vec0 when the start node is dragged and into vec1
   * otherwise, so dragging a node that is not the start is treated as dragging the end. The
   * parameter is i/(n-1); with 5 points it is 0.25, 0.5 and 0.75.
   */
  void drag_node(Node node, Vector3D vec) {
    Vector3D vec0=new Vector3D();
    Vector3D vec1=new Vector3D();
    if (node==start) {
      vec0=vec;
    } 
    else {
      vec1=vec;
    }

    for (int i=1; i<points.size()-1; i++) {
      Vector3D _vec=Vector3D.interpolate(vec0, vec1, 1.0*i/(points.size()-1));
      points.get(i).add_self(_vec);
    }
  }

  public void update() {
    if(selected) {
      visual.setFrontFacingAppearance(appearance_red);
    } else {
      visual.setFrontFacingAppearance(appearance_blue);
    }

    // A zero-length edge gets the placeholder direction (1,0,0). That vector has length 1, so the
    // tube is drawn at unit length instead of being scaled to zero.
    Vector3 vec=Vector3.subtract(end.position, start.position);
    if(vec.getLength()==0) vec=new Vector3(1, 0, 0);
    Vector3 up=getUp(vec);
    vehicle.setPosition(start.position);
    vehicle.setOrientation(vec, up, parent);
    // The scale is along the tube's own axis, which maps the unit mesh from z 0 to 1 onto the
    // start-to-end distance.
    vehicle.scale(new Vector3(1, 1, vec.getLength()), vehicle);
  }

  public static Vector3 getUp(Vector3 vec) {
    // Returns the Y axis unless vec is within about 0.00001 of parallel to it, in which case it
    // returns X, so a cross product with vec never vanishes.
    vec=Vector3.normalizeV(vec);
    if(Math.abs(Vector3.dotProduct(vec, Vector3.Y_AXIS))<0.99999)
      return Vector3.Y_AXIS;
    else 
      return Vector3.X_AXIS;
  } 

  static IndexedTriangleArray get_edgeITA() {
    if(edgeITA==null) {
      set_edgeITA();
      // The appearances are rebuilt here even if the constructor has already made them.
      set_edgeAppearance();
    }

    return edgeITA;
  }

  static void set_edgeAppearance() {
    appearance_red=new Appearance();
    appearance_red.setDiffuseColor(new Color(0.9, 0.2, 0.2));
    appearance_red.setShadingStyle(2);
    appearance_red.setFillingStyle(1);

    appearance_blue=new Appearance();
    appearance_blue.setDiffuseColor(new Color(0.1, 0.1, 0.1));
    appearance_blue.setShadingStyle(2);
    appearance_blue.setFillingStyle(1);
  }

  /**
   * Builds an 8-sided tube of radius RADIUS from origin to (0,0,1), with a center vertex capping
   * each end.
   */
  static void set_edgeITA() {
    Vector3 start=new Vector3(0, 0, 0);
    Vector3 end=new Vector3(0, 0, 1);
    edgeITA=new IndexedTriangleArray();

    Vector3 vec=Vector3.subtract(end, start);
    vec.normalize();
    Vector3 up=getUp(vec);
    // cross0 and cross1 form an orthonormal pair perpendicular to the axis, used to lay out each
    // ring.
    Vector3 cross0=Vector3.crossProduct(vec, up);
    cross0.normalize();
    Vector3 cross1=Vector3.crossProduct(cross0, vec);

    final int NUM=8;
    Vector3[] top=new Vector3[NUM];
    Vector3[] bottom=new Vector3[NUM];
    for (int i=0; i<NUM; i++) {
      double angle=Math.PI*2*i/NUM;
      Vector3 r=Vector3.add(Vector3.multiply(cross0, RADIUS*Math.cos(angle)), Vector3.multiply(cross1, RADIUS*Math.sin(angle)));
      top[i]=Vector3.add(start, r);
      bottom[i]=Vector3.add(end, r);
    }

    // There are 18 vertices. Indices 0 to 7 form the ring at the start, 8 to 15 the ring at the
    // end, and 16 and 17 are the cap centres.
    Vertex3d[] edgeVertices=new Vertex3d[18];
    for (int i=0; i<NUM; i++) {
      edgeVertices[i]=new Vertex3d(7);
      edgeVertices[i].position.set(top[i]);
      // Each side normal points radially outward from the axis point of its ring.
      Vector3 nv=Vector3.subtract(top[i], start);
      nv.normalize();
      edgeVertices[i].normal.set(nv);
      edgeVertices[i].textureCoordinate0.set(0, 0);

      edgeVertices[NUM+i]=new Vertex3d(7);
      edgeVertices[NUM+i].position.set(bottom[i]);
      nv=Vector3.subtract(bottom[i], end);
      nv.normalize();
      edgeVertices[NUM+i].normal.set(nv);
      edgeVertices[NUM+i].textureCoordinate0.set(0, 0);
    }

    edgeVertices[16]=new Vertex3d(7);
    edgeVertices[16].position.set(start);
    edgeVertices[16].normal.set(Vector3.multiply(vec, -1));
    edgeVertices[16].textureCoordinate0.set(0, 0);
    edgeVertices[17]=new Vertex3d(7);
    edgeVertices[17].position.set(end);
    edgeVertices[17].normal.set(vec);
    edgeVertices[17].textureCoordinate0.set(0, 0);

    // There are 96 indices: 8 side quads times 2 triangles times 3 gives 48, plus 8 segments times
    // 2 caps times 3 gives 48.
    int[] edgeIndices=new int[96];

    for (int i=0; i<NUM; i++) {
      // Util.mod closes the ring. For i=7 the side triangles are (7,15,0) and (15,8,0).
      edgeIndices[i*6]=i;
      edgeIndices[i*6+1]=NUM+i;
      edgeIndices[i*6+2]=Util.mod(i+1, NUM);
      edgeIndices[i*6+3]=NUM+i;
      edgeIndices[i*6+4]=NUM+Util.mod(i+1, NUM);
      edgeIndices[i*6+5]=Util.mod(i+1, NUM);

      // Each cap is a fan of triangles around its centre vertex, 16 at the start and 17 at the
      // end.
      edgeIndices[48+i*6]=i;
      edgeIndices[48+i*6+1]=Util.mod(i+1, NUM);
      edgeIndices[48+i*6+2]=16;

      edgeIndices[48+i*6+3]=NUM+i;
      edgeIndices[48+i*6+4]=17;
      edgeIndices[48+i*6+5]=NUM+Util.mod(i+1, NUM);
    }

    edgeITA.setVertices(edgeVertices);
    edgeITA.setIndices(edgeIndices);
  }
}
