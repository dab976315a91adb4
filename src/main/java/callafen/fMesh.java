/*
 * Holds a mesh's faces in a list that starts empty.
 */
package callafen;

import java.util.ArrayList;

public class fMesh {
  public ArrayList<fFace> faces = new ArrayList<fFace>();

  public fMesh() {}
}
