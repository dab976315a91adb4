/*
 * Holds a pick result: a visual, a point in local coordinates, and a face index.
 */
package ui;

import scenegraph.Vector3;
import scenegraph.Visual;

public class VisualPickInfo {
    public Visual visual;
    public Vector3 localPt;
    public int face_index;
    public VisualPickInfo(Visual v, Vector3 pt, int index){
	visual = v; localPt = pt; face_index = index;
    }
}
