/*
 * Paints a red debug overlay on the main frame. Points from vertices and segments from lines are
 * given in world-vehicle coordinates. Axis triads recorded by add_frame, and each vertex normal
 * drawn by show_normals, are given in the picked model's coordinates. Each point is converted from
 * teddy vectors to scene-graph vectors and then projected to screen pixels. The lists are static,
 * so frames stay drawn until clear_frames replaces their list.
 */
package ui;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import scenegraph.Vector3;

import teddy.Mesh;
import teddy.Vector3D;
import teddy.Vertex;

public class Debug {
  static void paint(Graphics g) {
    g.setColor(Color.red);
    for (int i = 0; i < vertices.size(); i++) {
      Vector3D v = (Vector3D) vertices.get(i);
      Vector3 p = Model.teddyVector3_to_jaliceVector3(v);
      Vector3 q = Main.frame.local_coords_to_screen_coords(p, Main.worldVehicle);
      // Draws a filled circle 10 pixels across, centred on the projected point.
      g.fillOval((int) q.x - 5, (int) q.y - 5, 10, 10);
    }

    g.setColor(Color.red);
    for (int i = 0; i < lines.size(); i++) {
      Vector3D v0 = lines.get(i)[0];
      Vector3D v1 = lines.get(i)[1];
      Vector3
          p0 = Main.frame.local_coords_to_screen_coords(Model.teddyVector3_to_jaliceVector3(v0), Main.worldVehicle),
          p1 = Main.frame.local_coords_to_screen_coords(Model.teddyVector3_to_jaliceVector3(v1), Main.worldVehicle);
      g.drawLine((int) p0.x, (int) p0.y, (int) p1.x, (int) p1.y);
    }

    // Frames are drawn in the red colour set above.
    for (int i = 0; i < frames.size(); i++)
      paint_frame((LocalFrame) frames.get(i), g);
  }

  static ArrayList frames = new ArrayList();

  public static void clear_frames() {
    frames = new ArrayList();
  }

  /**
   * Each column of R becomes one axis scaled by 0.1; the identity matrix gives axes (0.1,0,0),
   * (0,0.1,0) and (0,0,0.1).
   */
  public static void add_frame(Vertex p, double[][] R) {
    double s = 0.1;
    frames.add(new LocalFrame(p,
                              new Vector3D(R[0][0] * s, R[1][0] * s, R[2][0] * s),
                              new Vector3D(R[0][1] * s, R[1][1] * s, R[2][1] * s),
                              new Vector3D(R[0][2] * s, R[1][2] * s, R[2][2] * s)));
  }

  static void paint_frame(LocalFrame frame, Graphics g) {
    Vector3
        p = Model.teddyVertex_to_jaliceVector3(frame.p),
        x = Model.teddyVertex_to_jaliceVector3(Vertex.translate(frame.p, frame.x)),
        y = Model.teddyVertex_to_jaliceVector3(Vertex.translate(frame.p, frame.y)),
        z = Model.teddyVertex_to_jaliceVector3(Vertex.translate(frame.p, frame.z));
    // Requires Main.pickedModel to be set, since the projection is relative to its modelVehicle.
    p = Main.frame.local_coords_to_screen_coords(p, Main.pickedModel.modelVehicle);
    x = Main.frame.local_coords_to_screen_coords(x, Main.pickedModel.modelVehicle);
    y = Main.frame.local_coords_to_screen_coords(y, Main.pickedModel.modelVehicle);
    z = Main.frame.local_coords_to_screen_coords(z, Main.pickedModel.modelVehicle);
    g.drawLine((int) p.x, (int) p.y, (int) x.x, (int) x.y);
    g.drawLine((int) p.x, (int) p.y, (int) y.x, (int) y.y);
    g.drawLine((int) p.x, (int) p.y, (int) z.x, (int) z.y);
  }

  public static List vertices = new ArrayList();
  public static ArrayList<Vector3D[]> lines = new ArrayList();

  static void show_normals(Graphics g) {
    Mesh m = Main.pickedModel.polyhedron;

    // Returns quietly when the picked model has no mesh; Main.pickedModel itself must still be
    // non-null.
    if (m == null)
      return;

    g.setColor(Color.red);

    for (int i = 0; i < m.vertices.size(); i++) {
      Vertex v = m.vertices(i);

      // Each normal is drawn as a segment from the vertex, 0.1 times the normal long.
      Vector3D vec = Vector3D.multiply(v.normal, 0.1);
      Vector3
          p = Model.teddyVertex_to_jaliceVector3(v),
          q = Model.teddyVertex_to_jaliceVector3(Vertex.translate(v, vec));
      p = Main.frame.local_coords_to_screen_coords(p, Main.pickedModel.modelVehicle);
      q = Main.frame.local_coords_to_screen_coords(q, Main.pickedModel.modelVehicle);

      g.drawLine((int) p.x, (int) p.y, (int) q.x, (int) q.y);
    }
  }
}
