/*
 * Directed 3D edge of a face, holding its endpoints, the owning face, a list of paired edges and
 * an intersection flag.
 */
package callafen;

import java.util.ArrayList;

import teddy.Vector3D;

public class fEdge {
  public fFace face;
  public ArrayList<fEdge> pairs = new ArrayList<fEdge>();
  public Vector3D start;
  public Vector3D end;
  public boolean is_intersection;

  /**
   *
   * Constructor parameters
   *
   * @param v0
   * @param v1
   * @param face
   */
  public fEdge( Vector3D v0, Vector3D v1, fFace face) {
    this.start = new Vector3D( v0);
    this.end = new Vector3D( v1);
    this.face = face;
  }
}
