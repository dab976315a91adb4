// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A coordinate frame placed in the tree. */
public abstract class ReferenceFrame extends Element {
	/** A new matrix from this frame's coordinates to the root's (column vectors). */
	abstract Matrix4d world();

	/** The point p, given in this frame, expressed in frame to. */
	public Vector3 transformTo(Vector3d p, ReferenceFrame to) {
		Matrix4d m = to.world();
		m.invert();
		m.mul(world());
		Point3d q = new Point3d(p);
		m.transform(q);
		return new Vector3(q);
	}

	static Matrix4d identity() {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		return m;
	}
}
