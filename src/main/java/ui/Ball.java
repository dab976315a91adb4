/*
 * Builds a shaded sphere marker for a point in the scene graph. Each ball owns a Transformable
 * vehicle holding one Visual, and every ball shares one static unit-sphere mesh that the vehicle
 * scales by the ball's radius. The stored position takes effect only when addToScenegraph attaches
 * the vehicle to a parent. hide and show detach and reattach just the visual, and delete_balls
 * detaches every ball kept in the static balls list.
 */
package ui;

import java.util.Vector;

import javax.vecmath.Vector3d;

import scenegraph.Appearance;
import scenegraph.Color;
import scenegraph.IndexedTriangleArray;
import scenegraph.Transformable;
import scenegraph.Vector3;
import scenegraph.Vertex3d;
import scenegraph.Visual;

public class Ball {
  Ball(Vector3 pos, double radius) {
    this(pos, radius, new Color(0.9, 0.5, 0.5, 1.0));
  }

  Ball(Vector3 pos, double radius, Color color) {
    position = pos;
    this.radius = radius;
    this.color = color;
    vehicle = new Transformable();
    visual = new Visual();
    visual.setParent(vehicle);
    // After the first ball this returns the existing static mesh, so all balls share one geometry
    // object.
    ballITA = createITA();

    visual.setGeometry(ballITA);
    appearance = new Appearance();
    appearance.setDiffuseColor(color);
    appearance.setFillingStyle(1);
    appearance.setShadingStyle(2);
    visual.setFrontFacingAppearance(appearance);
    
    // The mesh has radius 1, so scaling every axis by radius sizes the ball; radius 0.05 gives a
    // sphere 0.1 across.
    vehicle.scale(new Vector3d(radius, radius, radius), null);
  }

  void hide() {
    visual.setParent(null);
  }

  void show() {
    visual.setParent(vehicle);
  }
  
  Vector3 position;
  Color color = new Color(0.9, 0.5, 0.5, 1.0);
  double radius = 0.05;

  public static Vector balls = new Vector();

  Transformable vehicle;
  Visual visual;
  Appearance appearance;

  Transformable scene;

  public static IndexedTriangleArray ballITA;

  public static void delete_balls() {
    for (int i = 0; i < balls.size(); i++) {
      Ball ball = (Ball) balls.elementAt(i);
      ball.delete();
    }
    balls = new Vector();
  }
  
  public void delete() {
    vehicle.setParent(null);
  }

  public void removeFromScenegraph() {
    if (vehicle != null) {
      vehicle.setParent(null);
    }
  }

  public void addToScenegraph(Transformable parent) {
    scene = parent;
    vehicle.setParent(parent);
    // Applied after attaching, since the position is given relative to the parent.
    vehicle.setPosition(position, parent);
  }


  public Transformable getVehicle() {
    return vehicle;
  }

  // Shared unit sphere: two poles plus three rings of eight vertices.
  public IndexedTriangleArray  createITA() {
    if (ballITA != null) {
      return ballITA;
    }
    double radius = 1.0;
    ballITA = new IndexedTriangleArray();

    Vector3d
        center = new Vector3d(0, 0, 0),
        v,
        nv = new Vector3d(0, 0, 0);
    Vertex3d[] ballVertices = new Vertex3d[26];
    int n = 0;
    // Steps of 45 degrees from the top: y=0 is the pole at height 1 (index 0), y=1..3 are rings at
    // heights cos 45°, 0 and −cos 45° (indices 1–24), and y=4 is the pole at height −1 (index 25).
    for (int y = 0; y < 5; y++) {
      double yangle = 2 * Math.PI * y / 8.0;
      double yradius = radius * Math.cos(yangle);
      double xradius = radius * Math.sin(yangle);
      if (y == 0 || y == 4) {
        int i = n++;
        ballVertices[i] = new Vertex3d(7);
        v = new Vector3d(0, yradius, 0);
        ballVertices[i].position.set(v);
        // For a sphere centred at the origin the normal is simply the normalized position.
        nv.sub(v, center);
        nv.normalize();
        ballVertices[i].normal.set(nv);
        continue;
      }
      
      
      for (int x = 0; x < 8; x++) {
        double xangle = 2 * Math.PI * x / 8.0;

        int i = n++;
        ballVertices[i] = new Vertex3d(7);
        v = new Vector3d(xradius * Math.cos(xangle), yradius, xradius * Math.sin(xangle));
        ballVertices[i].position.set(v);
        nv.sub(v, center);
        nv.normalize();
        ballVertices[i].normal.set(nv);
      }
    }
    // Eight triangles per pole cap plus sixteen per band for two bands make 48 triangles, so 144
    // indices.
    int[] ballIndices = new int[8 * 3 * 2 + 2 * 8 * 3 * 2];
    n = 0;
    for (int x = 0; x < 8; x++) {
      // The last ring starts at 1 + 8*2 = 17 and the bottom pole is 1 + 8*3 = 25.
      ballIndices[n++] = 1 + 8 * 2 + x;
      ballIndices[n++] = 1 + 8 * 2 + Util.mod(x + 1, 8);
      ballIndices[n++] = 1 + 8 * 3;

      ballIndices[n++] = 1 + 0 * 8 + x;
      ballIndices[n++] = 0;
      ballIndices[n++] = 1 + 0 * 8 + Util.mod(x + 1, 8);
    }
    for (int y = 0; y < 2; y++) {
      for (int x = 0; x < 8; x++) {
        ballIndices[n++] = 1 + y * 8 + x;
        // Util.mod wraps x=7 back to 0 so each band closes around the sphere.
        ballIndices[n++] = 1 + y * 8 + Util.mod(x + 1, 8);
        ballIndices[n++] = 1 + y * 8 + x + 8;
        
        ballIndices[n++] = 1 + y * 8 + x + 8;
        ballIndices[n++] = 1 + y * 8 + Util.mod(x + 1, 8);
        ballIndices[n++] = 1 + y * 8 + Util.mod(x + 1, 8) + 8;
      }
    }

    ballITA.setVertices(ballVertices);
    ballITA.setIndices(ballIndices);

    return ballITA;
  }
}
