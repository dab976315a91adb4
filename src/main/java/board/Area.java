/*
 * Models a filled region as an outer vertex loop (the inherited points) plus hole loops kept in
 * inner_chains, and turns it into triangles for drawing. Constructors clean the outline by
 * dropping duplicate points. The two-argument constructor also trims spikes until the point count
 * stops changing, and a region left with fewer than three points ends with points set to null.
 * reconstruct_Doughnut_Area_from_single_loop splits a loop whose holes are joined to the outline
 * by doubled-back bridge edges into separate loops. generate_triangles must run once the loops are
 * final: it fills single_loop and triangles, whose indices point into single_loop.
 */
package board;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.ArrayList;

import javax.media.opengl.GL;

import teddy.CoordMap;
import teddy.Rectangle2D;
import teddy.Vector2D;
import teddy.Vertex2D;

import triangle.Triangle;

import ui.Callafen;

public class Area extends Chain implements Serializable {
  /**
   * Each int[] holds three indices into single_loop, not into points; it stays null until
   * generate_triangles runs.
   */
  public ArrayList<int[]> triangles;
  public Color color = Color.red;
  /**
   * Starts empty, so an area built without holes, or rejected as degenerate by the three-argument
   * constructor, still has a usable list.
   */
  public ArrayList<Chain> inner_chains = new ArrayList(); // inner chains
  
  public ArrayList get_single_loop() { return get_single_loop(points, inner_chains);
  }
  
  /**
   * The outer loop goes first, then each hole's points in inner_chains order; merging them into
   * one loop is left to Doughnut.visit_all_loops.
   */
  static ArrayList get_single_loop(ArrayList points, ArrayList inner_chains) {
    ArrayList loops = new ArrayList();
    loops.add(points);
    for (int i = 0; i < inner_chains.size(); i++) {
      loops.add(((Chain) inner_chains.get(i)).points);
    }
    return Doughnut.visit_all_loops(loops);
  }
  
  static Area reconstruct_Doughnut_Area_from_single_loop(ArrayList points, Color color) {
    for (int i = 0; i < points.size(); i++) { ((Vertex2D) points.get(i)).index = i;
    }
    
    // next starts as the plain cyclic successor: with 8 points next is 1,2,...,7,0.
    int[] next = new int[points.size()];
    for (int i = 0; i < points.size() - 1; i++) { next[i] = (i + 1);
    }
    next[(points.size() - 1)] = 0;
    // A bridge shows up as an edge (i,i+1) walked again backwards as (j,j+1), with p[i] touching
    // p[j+1] and p[i+1] touching p[j]. Setting next[i]=j+1 and next[j]=i+1 skips both copies. With
    // 8 points and edges (1,2) and (5,6) matching, tracing gives loops 0,1,6,7 and 2,3,4,5. j
    // starts at i+3, skipping the edges within two positions of i.
    for (int i = 0; i < points.size() - 1; i++) {
      Vertex2D v0 = (Vertex2D) points.get(i);
      Vertex2D v1 = (Vertex2D) points.get(i + 1);
      for (int j = i + 3; j < points.size(); j++) {
        Vertex2D u0 = (Vertex2D) points.get(j);
        Vertex2D u1 = (Vertex2D) points.get(Util.mod(j + 1, points.size()));
        if ((Vertex2D.touch(v0, u1)) && (Vertex2D.touch(v1, u0))) {
          next[i] = Util.mod(j + 1, points.size());
          next[j] = Util.mod(i + 1, points.size());
        }
      }
    }
    // Marks positions already placed in a loop, so each loop is traced once, starting from its
    // first unvisited position.
    boolean[] consumed = new boolean[points.size()];
    
    ArrayList loops = new ArrayList();
    for (int i = 0; i < points.size(); i++) {
      if (!consumed[i])
      {

        loops.add(trace_loop(points, i, next, consumed));
        
      }
    }
    // Only a positive area can win, so if every loop has area ≤ 0, outer_loop stays null, and the
    // Area constructor then throws when remove_duplicated_points reads its size.
    double max = 0.0D;
    ArrayList outer_loop = null;
    // compute_area is signed, so the outer loop is the one with the largest area in the positive
    // orientation; every other loop, including any with negative area, becomes a hole.
    for (int i = 0; i < loops.size(); i++) {
      ArrayList loop = (ArrayList) loops.get(i);
      double a = compute_area(loop);
      if (a > max) {
        max = a;
        outer_loop = loop;
      }
    }
    loops.remove(outer_loop);
    
    return new Area(outer_loop, loops, color);
  }
  
  /**
   * Follows next from start_index until it returns there, marking every visited position consumed;
   * it ends only if next leads back to the start.
   */
  static ArrayList trace_loop(ArrayList points, int start_index, int[] next, boolean[] consumed) {
    int index = start_index;
    ArrayList loop = new ArrayList();
    do {
      loop.add(points.get(index));
      consumed[index] = true;
      index = next[index];
    } while (index != start_index);
    return loop;
  }
  
  /**
   * Sums Vector2D.cross_product over consecutive vertices, wrapping the last back to the first.
   * Unlike the instance compute_area it is not halved; reconstruct only compares the results, so
   * the factor of two does not matter.
   */
  static double compute_area(ArrayList points) {
    double area = 0.0D;
    for (int i = 0; i < points.size(); i++) {
      Vertex2D v0 = (Vertex2D) points.get(i);
      Vertex2D v1 = (Vertex2D) points.get(Util.mod(i + 1, points.size()));
      area += Vector2D.cross_product(v0, v1);
    }
    return area;
  }
  
  /**
   * Copy constructor: copies the outer and hole point lists with duplicate_points and keeps color,
   * but skips the duplicate removal and spike trimming of the other constructors; triangles and
   * single_loop stay null.
   */
  Area(Area area) {
    ArrayList outer_loop = duplicate_points(area.points);
    ArrayList inner_loops = new ArrayList();
    for (int i = 0; i < area.inner_chains.size(); i++) { inner_loops.add(duplicate_points(area.inner_chains.get(i).points));
    }
    is_loop = true;
    color = area.color;
    points = outer_loop;
    inner_chains = new ArrayList();
    for (int i = 0; i < inner_loops.size(); i++) { inner_chains.add(new Chain((ArrayList) inner_loops.get(i), true));
    }
  }
  
  /**
   * Drops duplicate points first; if fewer than three remain, points becomes null and the area
   * keeps its default empty inner_chains. Each hole is cleaned the same way and kept only if it
   * has at least two points; otherwise it is reported and discarded.
   */
  public Area(ArrayList _points, ArrayList _inner_loops, Color color)
  {
    is_loop = true;
    points = _points;
    this.color = color;
    remove_duplicated_points();
    if ((points == null) || (points.size() < 3)) { System.out.println("degenerated Area");points = null;return;
    }
    inner_chains = new ArrayList();
    for (int i = 0; i < _inner_loops.size(); i++) {
      Chain chain = new Chain((ArrayList) _inner_loops.get(i), true);
      chain.remove_duplicated_points();
      if ((chain.points != null) && (chain.number_of_points() >= 2)) { inner_chains.add(chain);
      }
      else
      {
        System.out.println("invalid inner_loop");
      }
    }
  }
  
  public Area()
  {
    is_loop = true;
  }
  
  /**
   * Rejects inputs under three points up front, then alternates duplicate removal and
   * trim_dangling until a pass removes nothing, since removing a spike can expose new duplicates
   * and the reverse. Holes are never set here, so inner_chains stays empty.
   */
  Area(ArrayList _points, Color color)
  {
    is_loop = true;
    points = _points;
    this.color = color;
    if (points.size() < 3) {
      System.out.println("degenerated Area");
      points = null;
      return;
    }
    for (;;)
    {
      int n = points.size();
      remove_duplicated_points();
      trim_dangling();
      if ((points == null) || (n == points.size())) {
        break;
      }
    }
    if ((points == null) || (points.size() < 3)) {
      System.out.println("degenerated Area 2");
      points = null;
      return;
    }
  }
  
  public void duplicate_points() { points = duplicate_points(points);
  }
  
  /**
   * Copies every point list and rebuilds through the three-argument constructor, so the copy is
   * cleaned again and its triangles start null.
   */
  public Area duplicate() {
    ArrayList duplicated_inner_loops = new ArrayList();
    for (int i = 0; i < inner_chains.size(); i++) {
      Chain chain = inner_chains.get(i);
      ArrayList _points = duplicate_points(chain.points);
      duplicated_inner_loops.add(_points);
    }
    ArrayList _points = duplicate_points(points);
    return new Area(_points, duplicated_inner_loops, color);
  }
  
  /**
   * The bounding-box test is a cheap early reject before the enclosure tests; a point is picked
   * only if it is inside the outer loop and outside every hole.
   */
  public boolean pick(Vertex2D v, double radius) {
    if (!get_bbox().contains(v)) {
      return false;
    }
    if (!enclose(v)) {
      return false;
    }
    for (int i = 0; i < inner_chains.size(); i++) {
      Chain chain = inner_chains.get(i);
      if (chain.enclose(v)) {
        return false;
      }
    }
    return true;
  }
  
  public void transform(CoordMap map) {}
  
  /**
   * Built with the two-argument constructor, so the reversed outline is cleaned again and carries
   * no holes; duplicate_points then gives it its own point list.
   */
  public Area get_reversed()
  {
    Area area = new Area(Util.reverseVector(points), color);
    area.duplicate_points();
    return area;
  }
  

  public Area get_duplicated()
  {
    Area area = duplicate();
    area.triangles = null;
    return area;
  }
  


  public static int type = 0;
  
  /**
   * Outer points followed by each hole's points in inner_chains order; the indices in triangles
   * refer to this list.
   */
  public ArrayList<Vector2D> single_loop = null;
  
  /**
   * The outline is smoothed and offset and the holes are only offset, and the resulting double[]
   * lists go to Triangle.triangulate_polygon_with_holes. The returned index triples are then
   * checked against single_loop, which holds the unsmoothed vertices in the same order.
   */
  public void generate_triangles()
  {
    // trim_dangling may remove points, so it runs before single_loop is built, keeping single_loop
    // in step with the triangulator input.
    trim_dangling();
    
    single_loop = new ArrayList();
    ArrayList smoothed_points = new ArrayList();
    // Each outline vertex is pulled towards the midpoint of its two neighbours by
    // Vertex2D.interpolate with factor 0.1; only the triangulator sees these moved positions.
    for (int i = 0; i < points.size(); i++) {
      Vertex2D v0 = (Vertex2D) points.get(Util.mod(i - 1, points.size()));
      Vertex2D v1 = (Vertex2D) points.get(Util.mod(i, points.size()));
      Vertex2D v2 = (Vertex2D) points.get(Util.mod(i + 1, points.size()));
      smoothed_points.add(Vertex2D.interpolate(v1, Vertex2D.mid_point(v0, v2), .1));
    }
    ArrayList boundary = convert_Vertex2Ds_to_doubles(smoothed_points);
    
    single_loop.addAll(points);
    ArrayList holes = new ArrayList();
    for (int i = 0; i < inner_chains.size(); i++) {
      ArrayList _points = inner_chains.get(i).points;
      holes.add(convert_Vertex2Ds_to_doubles(_points));
      single_loop.addAll(_points);
    }
    for (int i = 0; i < inner_chains.size(); i++) {
      Callafen.print(inner_chains.get(i).points);
    }

    triangles = Triangle.triangulate_polygon_with_holes(boundary, holes);
    
    System.out.println("ok");
    // Maps single_loop positions to their hole, while outer positions 0..points.size()-1 stay
    // null. With 4 outer points and a 3-point hole, positions 0-3 are null and 4-6 map to the
    // hole.
    Chain[] single_loop_index_to_inner_chain = new Chain[single_loop.size()];
    int index = points.size();
    for (int i = 0; i < inner_chains.size(); i++) {
      Chain chain = inner_chains.get(i);
      for (int j = 0; j < chain.number_of_points(); j++)
        single_loop_index_to_inner_chain[(index++)] = chain;
    }
    ArrayList new_triangles = new ArrayList();
    for (int i = 0; i < triangles.size(); i++) {
      int[] triangle = triangles.get(i);
      // Indices past single_loop have no vertex to look up, so such triangles are reported and
      // dropped.
      if ((triangle[0] < single_loop.size()) && (triangle[1] < single_loop.size()) && (triangle[2] < single_loop.size()))
      {

        Chain chain = single_loop_index_to_inner_chain[triangle[0]];
        // a triangle spanning only one hole's vertices is kept only if it lies outside that hole
        if ((chain != null) && (chain == single_loop_index_to_inner_chain[triangle[1]]) && (chain == single_loop_index_to_inner_chain[triangle[2]]))

        {
          Vertex2D v0 = (Vertex2D) single_loop.get(triangle[0]);
          Vertex2D v1 = (Vertex2D) single_loop.get(triangle[1]);
          Vertex2D v2 = (Vertex2D) single_loop.get(triangle[2]);
          // The centroid always lies inside its triangle, so one enclose call decides for the
          // whole triangle; with the example above, triangle {4,5,6} is dropped when its centroid
          // is inside the hole.
          Vertex2D v = new Vertex2D((v0.x + v1.x + v2.x) / 3.0D, (v0.y + v1.y + v2.y) / 3.0D);
          if (!chain.enclose(v))
          {
            new_triangles.add(triangle);
          } }
        else
        {
          new_triangles.add(triangle);
        }
      } else { System.out.println("error in Area.generate_triangles()");
      }
    }
    triangles = new_triangles;
  }
  
  /**
   * Shifts each vertex 0.1 units along the negated, rotate90-turned chord from its previous to its
   * next neighbour, then stores it as {x, y}. Which side it moves to depends on the loop's
   * orientation.
   */
  public ArrayList convert_Vertex2Ds_to_doubles(ArrayList points)
  {
    ArrayList converted_points = new ArrayList();
    for (int i = 0; i < points.size(); i++) {
      Vertex2D p = (Vertex2D) points.get(i);
      Vertex2D p0 = (Vertex2D) points.get(Util.mod(i - 1, points.size()));
      Vertex2D p1 = (Vertex2D) points.get(Util.mod(i + 1, points.size()));
      Vector2D vec = Vector2D.rotate90(new Vector2D(p0, p1));
      vec.normalize_self();
      vec.multiply_self(-0.1D);
      p = Vertex2D.translate(p, vec);
      double[] xy = { p.x, p.y };
      converted_points.add(xy);
    }
    return converted_points;
  }
  
  /**
   * Only the outer points count; hole vertices are ignored.
   */
  public Rectangle2D compute_bbox() { return Chain.compute_bbox(points);
  }
  
  int find_closest_point_index(double[] p) {
    Vertex2D u = new Vertex2D(p[0], p[1]);
    return find_closest_point_index(u);
  }
  
  /**
   * Linear scan: strict < keeps the first of equally close points, and an empty list yields 0.
   */
  int find_closest_point_index(Vertex2D u) {
    double min = Double.MAX_VALUE;
    int closest = 0;
    for (int i = 0; i < points.size(); i++) {
      Vertex2D v = (Vertex2D) points.get(i);
      double d = Vertex2D.distance(v, u);
      if (d < min) {
        closest = i;
        min = d;
      }
    }
    return closest;
  }
  
  public void trim_dangling()
  {
    points = trim_dangling(points);
  }
  
  /**
   * Removes dangling spikes, where the path runs out to a vertex and comes straight back, in two
   * passes, editing and returning the given list. A null result means the loop vanished or fell
   * below three points.
   */
  public static ArrayList trim_dangling(ArrayList points)
  {
    int i = 0; for (;;) { if (i >= points.size()) break;
      Vertex2D v0 = getPoint(points, i - 1);
      Vertex2D v2 = getPoint(points, i + 1);
      Vertex2D v1 = getPoint(points, i);
      for (;;)
      {
        // When the neighbours of i touch, v1 is a spike tip. The tip and one neighbour are
        // removed, and the same i is checked again, since new spikes can appear. With A,B,C,B',D
        // and B touching B' at i=2, B and C are removed, leaving A,B',D with i=1 on B'.
        if (Vertex2D.touch(v0, v2)) {
          // At i=0 the previous neighbour is the last element, so the last and first elements are
          // removed and old index 1 becomes index 0.
          if (i == 0) {
            points.remove(points.size() - 1);
            points.remove(0);
          } else if (i == points.size() - 1) {
            points.remove(points.size() - 1);
            points.remove(0);
            i = points.size() - 1;
          }
          else {
            points.remove(Util.mod(i - 1, points.size()));
            points.remove(Util.mod(i - 1, points.size()));
            i--;
          }
          if (points.size() == 0) {
            return null;
          }

          v0 = getPoint(points, i - 1);
          v2 = getPoint(points, i + 1);
          v1 = getPoint(points, i);
          if (points.size() >= 3) {
            break;
          }
          System.out.println("degenerated area");
          points = null;
          return points;
        }
        i++;
        break;
      }
    }
    // Second pass: drops any vertex whose neighbours lie in nearly the same direction from it
    // (|sin| below 0.001 and a non-negative dot product), i.e. a needle point; straight-through
    // vertices have a negative dot product and stay.
    for (int j = 0; j < points.size(); j++) {
      Vertex2D v0 = getPoint(points, j - 1);
      Vertex2D v1 = getPoint(points, j);
      Vertex2D v2 = getPoint(points, j + 1);
      Vector2D vec10 = new Vector2D(v1, v0);
      Vector2D vec12 = new Vector2D(v1, v2);
      if ((Math.abs(Vector2D.sin(vec10, vec12)) < 0.001D) && (Vector2D.dot_product(vec10, vec12) >= 0.0D))
      {
        points.remove(j);
        // j-- cancels the loop's j++, so the vertex that moved into slot j is tested next.
        j--;
      }
      if (points.size() == 0) {
        System.out.println("disappear in trim dangline");
        return null;
      }
    }
    return points;
  }
  
  /**
   * Relies on Util.mod to wrap the index, so i-1 at 0 and i+1 at the end reach the other end of
   * the loop.
   */
  static Vertex2D getPoint(ArrayList points, int index) {
    return (Vertex2D) points.get(Util.mod(index, points.size()));
  }
  
  /**
   * Returns edge0[0] if it appears in edge1; otherwise returns edge0[1] without checking that
   * edge1 contains it.
   */
  public int get_common_vertex(int[] edge0, int[] edge1)
  {
    if ((edge0[0] == edge1[0]) || (edge0[0] == edge1[1])) { return edge0[0];
    }
    return edge0[1];
  }
  
  public void paint(GL gl, CoordMap view, boolean debug) {}
  
  public void paint(Graphics g, CoordMap map) {}
  
  public void set_position_and_scale(Area _area)
  {
    set_point_locations(_area);
    request_bbox_update();
  }
  
  /**
   * The result goes through the two-argument constructor, so it is cleaned and has no holes.
   */
  public Area get_scaled_and_rotated(Vertex2D center, double scale, double angle)
  {
    ArrayList new_points = get_scaled_and_rotated_points(points, center, scale, angle);
    return new Area(new_points, color);
  }
  
  /**
   * Equal point counts are required first; then get_most_distant_point_index must return -1 in
   * both directions for the areas to count as equivalent.
   */
  public static boolean equivalent(Area area0, Area area1) {
    if (area0.points.size() != area1.points.size()) return false;
    int index0 = area0.get_most_distant_point_index(area1);
    if (index0 != -1) return false;
    int index1 = area1.get_most_distant_point_index(area0);
    if (index1 != -1) return false;
    return true;
  }
  
  /**
   * Half the wrapped sum of cross products of consecutive points, giving the signed area, whose
   * sign follows the loop's orientation.
   */
  double compute_area()
  {
    double total = 0.0D;
    for (int i = 0; i < points.size(); i++) {
      Vertex2D p = getPoint(i);
      Vertex2D q = getPoint(i + 1);
      total += Vector2D.cross_product(p, q);
    }
    return total / 2.0D;
  }
}
