/*
 * Draws a shaded cylinder between two points by reusing one static unit cylinder mesh (radius 1,
 * from z=0 to z=1) and transforming its vehicle. update_geometry places the vehicle at start and
 * turns its z axis toward end, using an up vector that adjust_up makes perpendicular. It then
 * scales x and y by radius and z by the segment length. The constructor builds only the visual;
 * the pose is first applied when addToScenegraph attaches a parent. hide and show toggle just the
 * visual under the vehicle.
 */
package ui;

import javax.vecmath.Vector3d;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.IndexedTriangleArray;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

public class Cylinder {
  Cylinder(Vector3 start, Vector3 end, double radius) {
    this.start = start;
    this.end = end;
    this.radius = radius;

    vehicle = new Transformable();
    visual = new Visual();
    visual.setParent(vehicle);
    set_ita();

    visual.setGeometry(ita);
    appearance = new Appearance();
    appearance.setDiffuseColor(color);
    appearance.setFillingStyle(1);
    appearance.setShadingStyle(2);
    visual.setFrontFacingAppearance(appearance);
  }

  void addToScenegraph(Transformable parent) {
    vehicle.setParent(parent);
    // Geometry is recomputed after attaching because position and orientation are given relative
    // to the parent.
    update_geometry();
  }

  void update_geometry(Vector3 start, Vector3 end, Vector3 up) {
    this.start = start;
    this.end = end;
    this.up = up;

    update_geometry();
  }

  void update_geometry() {
    vehicle.setPosition(start, vehicle.getParent());

    Vector3
        vec = Vector3.subtract(end, start);
    vec.normalize();
    adjust_up();
    vehicle.setOrientation(vec, up, vehicle.getParent());
    // Scaling is skipped with no parent or when start equals end, since a zero length would
    // collapse the z axis.
    if (vehicle.getParent() != null && Vector3.subtract(start, end).length() != 0) {
      vehicle.scale(
          new Vector3d(radius, radius, Vector3.subtract(start, end).length()),
          vehicle);
    }
  }

  void hide() {
    visual.setParent(null);
  }

  void show() {
    visual.setParent(vehicle);
  }

  public void delete() {
    vehicle.setParent(null);
  }

  public void removeFromScenegraph() {
    if (vehicle != null) {
      vehicle.setParent(null);
    }
  }

  public Transformable getVehicle() {
    return vehicle;
  }


  Vector3 start, end;
  double radius = 0.05;
  Vector3 up = Vector3.Z_AXIS;
  Color color = new Color(0.5, 0.5, 0.5, 1.0);
  Transformable vehicle;
  Visual visual;
  Appearance appearance;

  final static double RADIUS = 1.0;

  public static IndexedTriangleArray ita;

  // Shared unit cylinder along z from 0 to 1, with capped ends.
  static void set_ita() {
    if (ita != null) {
      return;
    }
    Vector3 start = new Vector3(0, 0, 0), end = new Vector3(0, 0, 1);
    ita = new IndexedTriangleArray();

    Vector3 vec = Vector3.subtract(end, start);
    vec.normalize();

    Vector3 up = new Vector3(0, 1, 0);

    Vector3 cross0 = Vector3.crossProduct(vec, up);
    cross0.normalize();
    Vector3 cross1 = Vector3.crossProduct(cross0, vec);

    Vector3[] top = new Vector3[8];
    Vector3[] bottom = new Vector3[8];

    for (int i = 0; i < 8; i++) {
      double angle = 2 * Math.PI * i / 8.;

      Vector3 r =
          Vector3.add(Vector3.multiply(cross0, RADIUS * Math.cos(angle)),
                      Vector3.multiply(cross1, RADIUS * Math.sin(angle)));

      top[i] = Vector3.add(start, r);
      bottom[i] = Vector3.add(end, r);
    }

    // There are 34 vertices. Index 0 and 1–8 form the start cap with normal −z, 9–16 and 17–24
    // repeat the rings with radial normals for the side, and 25 and 26–33 form the end cap with
    // normal +z. The rings are duplicated so the caps shade flat while the side shades round.
    Vertex3d[] cylinderVertices = new Vertex3d[34];

    int n = 0;

    cylinderVertices[n++] = get_vertex(start, Vector3.multiply(vec, -1));
    for (int i = 0; i < 8; i++) {
      cylinderVertices[n++] = get_vertex(top[i], Vector3.multiply(vec, -1));
    }
    for (int i = 0; i < 8; i++) {
      Vector3 nv = Vector3.subtract(top[i], start);
      nv.normalize();
      cylinderVertices[9 + i] = get_vertex(top[i], nv);
      cylinderVertices[17 + i] = get_vertex(bottom[i], nv);
    }
    n = 25;
    cylinderVertices[n++] = get_vertex(end, Vector3.multiply(vec, 1));
    for (int i = 0; i < 8; i++) {
      cylinderVertices[n++] = get_vertex(bottom[i], Vector3.multiply(vec, 1));
    }

    // Eight start-cap triangles, sixteen side triangles (each quad split in two) and eight end-cap
    // triangles make 32 triangles, so 96 indices.
    int cylinderIndices[] = new int[8 * 3 + 8 * 3 * 2 + 8 * 3];
    n = 0;
    for (int i = 0; i < 8; i++) {
      cylinderIndices[n++] = 1 + i;
      cylinderIndices[n++] = 1 + Util.mod(i + 1, 8);
      cylinderIndices[n++] = 0;
    }
    for (int i = 0; i < 8; i++) {
      cylinderIndices[n++] = 9 + i;
      cylinderIndices[n++] = 17 + i;
      cylinderIndices[n++] = 9 + Util.mod(i + 1, 8);

      cylinderIndices[n++] = 17 + i;
      cylinderIndices[n++] = 17 + Util.mod(i + 1, 8);
      cylinderIndices[n++] = 9 + Util.mod(i + 1, 8);
    }
    for (int i = 0; i < 8; i++) {
      cylinderIndices[n++] = 26 + i;
      cylinderIndices[n++] = 25;
      cylinderIndices[n++] = 26 + Util.mod(i + 1, 8);
    }

    ita.setVertices(cylinderVertices);
    ita.setIndices(cylinderIndices);
  }

  static Vertex3d get_vertex(Vector3 pos, Vector3 normal) {
    Vertex3d v = new Vertex3d(7);
    v.position.set(pos);
    v.normal.set(normal);
    v.textureCoordinate0.set(0.0f, 0.0f);
    return v;
  }

  // Makes up perpendicular to the axis, falling back to z or y when they are parallel.
  void adjust_up()  {
    // Example: vec (0,0,1) with up along z gives a zero cross product, so up falls back to y. Then
    // cross = z × y = −x and up = (−x) × z = y, which is (0, 1, 0).
    Vector3
        vec = Vector3.subtract(end, start);
    Vector3
        cross = Vector3.crossProduct(vec, up);
    if (cross.getLength() == 0) {
      up = new Vector3(0, 0, 1);
      cross = Vector3.crossProduct(vec, up);
      if (cross.getLength() == 0) {
        up = new Vector3(0, 1, 0);
        cross = Vector3.crossProduct(vec, up);
      }
    }
    up = Vector3.crossProduct(cross, vec);
    up.normalize();
  }
}
