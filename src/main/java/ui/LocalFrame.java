/*
 * Bundles an origin vertex with three axis vectors as one local coordinate frame.
 */
package ui;

import teddy.Vector3D;
import teddy.Vertex;

class LocalFrame {
    Vertex p;
    Vector3D x, y, z;
    
    LocalFrame(Vertex p, Vector3D x, Vector3D y, Vector3D z) {
        this.p = p;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
