/*
 * Collects the edges of one or more Chain strokes as EdgeOnChain records and finds pairs of edges
 * that come closer than their combined radii. The private constructor, reached through the
 * create_buckets factories, appends every edge of every stroke to all_edges, and
 * get_touching_edge_pairs compares them pairwise. A uniform n-by-n grid over x0..x1 and y0..y1,
 * with cell sizes dx and dy, is addressed by add_edge_in_buckets and _get_edges_in_buckets, which
 * map a bounding box to the range of cells it covers.
 */
package board;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import teddy.Edge2D;
import teddy.Rectangle2D;
import teddy.Vertex2D;

public class Buckets
  implements Serializable
{
  double x0;
  double y0;
  double x1;
  double y1;
  double dx;
  double dy;
  /**
   * Cells per axis; cell indices are clamped to 0..n-1.
   */
  int n = 100;
  /**
   * buckets[u][v] lists the edges whose bounding boxes reach cell (u, v); a cell stays null until
   * an edge is added to it.
   */
  ArrayList[][] buckets;
  boolean central_axis_only = false;
  
  /**
   * Cell range example: with x0=0 and dx=0.5, a box starting at x=1.2 with width 0.5 covers u=2 to
   * u=3, since (int) truncates 2.4 and 3.4. Boxes reaching beyond the grid are clamped to the
   * border cells. An edge registered in several cells appears in each, so the cells are merged
   * with Util.appendVectorWithoutDuplication.
   */
  public ArrayList _get_edges_in_buckets(Rectangle2D bbox)
  {
    int u0 = (int) ((bbox.x - x0) / dx);
    int v0 = (int) ((bbox.y - y0) / dy);
    int u1 = (int) ((bbox.x + bbox.width - x0) / dx);
    int v1 = (int) ((bbox.y + bbox.height - y0) / dy);
    u0 = Math.max(0, u0);
    v0 = Math.max(0, v0);
    u1 = Math.min(n - 1, u1);
    v1 = Math.min(n - 1, v1);
    ArrayList<EdgeOnChain> vector = new ArrayList<EdgeOnChain>();
    for (int u = u0; u <= u1; u++) {
      for (int v = v0; v <= v1; v++) {
        if (buckets[u][v] != null) {
          Util.appendVectorWithoutDuplication(vector, buckets[u][v]);
        }
      }
    }
    return vector;
  }
  
  /**
   * Uses the same clamped cell range as _get_edges_in_buckets, so a lookup with the same box
   * covers every cell the edge was put in; cell lists are created on first use.
   */
  public void add_edge_in_buckets(Rectangle2D bbox, EdgeOnChain edge) {
    int u0 = (int) ((bbox.x - x0) / dx);
    int v0 = (int) ((bbox.y - y0) / dy);
    int u1 = (int) ((bbox.x + bbox.width - x0) / dx);
    int v1 = (int) ((bbox.y + bbox.height - y0) / dy);
    u0 = Math.max(0, u0);
    v0 = Math.max(0, v0);
    u1 = Math.min(n - 1, u1);
    v1 = Math.min(n - 1, v1);
    for (int u = u0; u <= u1; u++) {
      for (int v = v0; v <= v1; v++) {
        if (buckets[u][v] == null) buckets[u][v] = new ArrayList<EdgeOnChain>();
        buckets[u][v].add(edge);
      }
    }
  }
  
  static Buckets create_buckets(ArrayList strokes)
  {
    return new Buckets(strokes);
  }
  
  /**
   * The flag is set after the constructor has already gathered the edges.
   */
  static Buckets create_buckets_central_axis_only(ArrayList strokes) {
    Buckets buckets = new Buckets(strokes);
    buckets.central_axis_only = true;
    return buckets;
  }
  

  static Buckets create_buckets_central_axis_only(Chain stroke)
  {
    ArrayList strokes = new ArrayList();
    strokes.add(stroke);
    return create_buckets_central_axis_only(strokes);
  }
  
  private Buckets(ArrayList strokes) {
    for (int i = 0; i < strokes.size(); i++) {
      Chain stroke = (Chain) strokes.get(i);
      add_stroke_in_buckets(stroke);
    }
  }
  

  /**
   * Union of the per-stroke boxes. With no strokes the minimum stays at Double.MAX_VALUE and the
   * maximum at -Double.MAX_VALUE, giving a rectangle with negative infinite width and height.
   */
  public static Rectangle2D compute_bbox(ArrayList strokes, boolean central_axis_only)
  {
    double x0 = Double.MAX_VALUE;
    double y0 = Double.MAX_VALUE;
    double x1 = -Double.MAX_VALUE;
    double y1 = -Double.MAX_VALUE;
    for (int i = 0; i < strokes.size(); i++) {
      Chain stroke = (Chain) strokes.get(i);
      Rectangle2D bbox = get_bbox(stroke, central_axis_only);
      x0 = Math.min(x0, bbox.x);
      y0 = Math.min(y0, bbox.y);
      x1 = Math.max(x1, bbox.x + bbox.width);
      y1 = Math.max(y1, bbox.y + bbox.height);
    }
    return new Rectangle2D(x0, y0, x1 - x0, y1 - y0);
  }
  
  /**
   * Tight box around the stroke's points, widened by stroke.radius on every side unless only the
   * central axis is wanted.
   */
  public static Rectangle2D get_bbox(Chain stroke, boolean central_axis_only) {
    double x0 = Double.MAX_VALUE;
    double y0 = Double.MAX_VALUE;
    double x1 = -Double.MAX_VALUE;
    double y1 = -Double.MAX_VALUE;
    for (int i = 0; i < stroke.points.size(); i++) {
      Vertex2D point = (Vertex2D) stroke.points.get(i);
      if (x0 > point.x) x0 = point.x;
      if (y0 > point.y) y0 = point.y;
      if (x1 < point.x) x1 = point.x;
      if (y1 < point.y) y1 = point.y;
    }
    if (!central_axis_only) {
      x0 -= stroke.radius;
      y0 -= stroke.radius;
      x1 += stroke.radius;
      y1 += stroke.radius;
    }
    return new Rectangle2D(x0, y0, x1 - x0, y1 - y0);
  }
  
  public ArrayList<EdgeOnChain> all_edges = new ArrayList<EdgeOnChain>();
  
  /**
   * Each edge is stored with its stroke and index, so a pair found later can be traced back to its
   * chain; edges go only into all_edges, not into grid cells.
   */
  public void add_stroke_in_buckets(Chain stroke) {
    for (int j = 0; j < stroke.number_of_edges(); j++) {
      // j 번째 edge
      Edge2D edge2D = stroke.getEdge(j);
      EdgeOnChain edge = new EdgeOnChain(stroke, j, edge2D);
      all_edges.add(edge);
    }
  }


  
  /**
   * Compares every unordered pair once (j > i). Edges sharing an endpoint object are skipped, as
   * are pairs closer than 1e-5; a pair is reported when its distance is below the sum of the two
   * edge radii. With radii 0.5 and 0.3, a pair at distance 0.6 is reported but one at 0.9 is not.
   */
  ArrayList get_touching_edge_pairs()
  {
    ArrayList edge_pairs = new ArrayList();
    HashMap existing_pairs = new HashMap();
    ArrayList edges = this.all_edges;
    for (int i = 0; i < edges.size() - 1; i++) {
      EdgeOnChain edge0 = (EdgeOnChain) edges.get(i);
      for (int j = i + 1; j < edges.size(); j++) {
        EdgeOnChain edge1 = (EdgeOnChain) edges.get(j);
        if ((edge0.edge2D.start != edge1.edge2D.start) && (edge0.edge2D.start != edge1.edge2D.end) && (edge0.edge2D.end != edge1.edge2D.start) && (edge0.edge2D.end != edge1.edge2D.end))
        {

          double distance = Edge2D.distance(edge0.edge2D, edge1.edge2D);
          
          boolean not_touching = distance > 1e-5;
          if ((not_touching) && (distance < edge0.edge2D.radius + edge1.edge2D.radius))
          {
            EdgeOnChain[] edge_pair = { edge0, edge1 };
            if (!exists(existing_pairs, edge_pair)) {
              edge_pairs.add(edge_pair);
            }
          }
        }
      }
    }
    return edge_pairs;
  }
  
  /**
   * Nested maps keyed by the first edge, then the second. An unseen pair is registered and
   * reported as new, and the check is order-sensitive: (a, b) and (b, a) are different keys.
   */
  boolean exists(HashMap existing_pairs, EdgeOnChain[] edge_pair) {
    HashMap hash = (HashMap)existing_pairs.get(edge_pair[0]);
    if ((hash != null) && (hash.get(edge_pair[1]) != null)) return true;
    register(existing_pairs, edge_pair[0], edge_pair[1]);
    return false;
  }
  
  void register(HashMap hash0, EdgeOnChain edge0, EdgeOnChain edge1) {
    HashMap hash1 = (HashMap)hash0.get(edge0);
    if (hash1 == null) {
      hash1 = new HashMap();
      hash0.put(edge0, hash1);
    }
    hash1.put(edge1, edge1);
  }
  
  /**
   * Linear search that matches a pair in either order, unlike exists.
   */
  boolean contains(ArrayList edge_pairs, EdgeOnChain[] edge_pair) {
    for (int i = 0; i < edge_pairs.size(); i++) {
      EdgeOnChain[] pair = (EdgeOnChain[]) edge_pairs.get(i);
      if (((pair[0] == edge_pair[0]) && (pair[1] == edge_pair[1])) || ((pair[0] == edge_pair[1]) && (pair[1] == edge_pair[0])))
        return true;
    }
    return false;
  }
}
