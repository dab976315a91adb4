// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A frame with a pose relative to its parent. Local +Z is forward and +Y is up. Wherever a
 * reference frame is asked for, vectors and points are given in that frame, and null means the
 * parent (the identity when there is none). Arguments are never changed.
 */
public class Transformable extends Container {
	/** From this frame's coordinates to the parent's (column vectors). */
	final Matrix4d local = identity();

	Matrix4d world() {
		Matrix4d m = parentWorld();
		m.mul(local);
		return m;
	}

	private Matrix4d parentWorld() {
		return parent == null ? identity() : parent.world();
	}

	private Matrix4d frame(ReferenceFrame ref) {
		return ref == null ? parentWorld() : ref.world();
	}

	/** The matrix from this frame to ref's. */
	private Matrix4d relative(ReferenceFrame ref) {
		Matrix4d m = frame(ref);
		m.invert();
		m.mul(world());
		return m;
	}

	/** Sets the local pose so that the absolute one becomes w. */
	private void setWorld(Matrix4d w) {
		Matrix4d m = parentWorld();
		m.invert();
		m.mul(w);
		local.set(m);
	}

	public Vector3 getPosition(ReferenceFrame ref) {
		Matrix4d m = relative(ref);
		return new Vector3(m.m03, m.m13, m.m23);
	}

	public void setPosition(Vector3d p) {
		setPosition(p, null);
	}

	/** Moves the origin to p; orientation and scale stay. */
	public void setPosition(Vector3d p, ReferenceFrame ref) {
		Point3d q = new Point3d(p);
		frame(ref).transform(q);
		Matrix4d w = world();
		w.setTranslation(new Vector3d(q));
		setWorld(w);
	}

	/** Turns local +Z along forward and +Y toward up; the position stays and any scale is dropped. */
	public void setOrientation(Vector3d forward, Vector3d up, ReferenceFrame ref) {
		Matrix4d f = frame(ref);
		Vector3d z = new Vector3d(forward), y = new Vector3d(up), x = new Vector3d();
		f.transform(z);
		f.transform(y);
		z.normalize();
		y.scaleAdd(-y.dot(z), z, y);
		y.normalize();
		x.cross(y, z);
		Matrix4d w = world();
		w.setRotationScale(new Matrix3d(x.x, y.x, z.x, x.y, y.y, z.y, x.z, y.z, z.z));
		setWorld(w);
	}

	/** Turns +Z toward the point pt, given in target's frame, with up as in setOrientation. */
	public void pointAt(ReferenceFrame target, Vector3d pt, Vector3d up, ReferenceFrame ref) {
		Vector3 forward = target.transformTo(pt, ref);
		forward.sub(getPosition(ref));
		setOrientation(forward, up, ref);
	}

	/** Columns 0, 1 and 2 are the unit X, up (Y) and forward (Z) axes in ref. */
	public Matrix3d getAxes(ReferenceFrame ref) {
		Matrix3d a = new Matrix3d();
		relative(ref).getRotationScale(a);
		Vector3d c = new Vector3d();
		for (int i = 0; i < 3; i++) {
			a.getColumn(i, c);
			c.normalize();
			a.setColumn(i, c);
		}
		return a;
	}

	/** {forward, up} in ref, as unit vectors. */
	public Vector3d[] getOrientation(ReferenceFrame ref) {
		Matrix3d a = getAxes(ref);
		return new Vector3d[] { new Vector3d(a.m02, a.m12, a.m22), new Vector3d(a.m01, a.m11, a.m21) };
	}

	/** Turns this frame by angle radians (right hand) about the line through ref's origin along axis. */
	public void rotate(Vector3d axis, double angle, ReferenceFrame ref) {
		Matrix4d f = frame(ref);
		Vector3d a = new Vector3d(axis), o = new Vector3d(f.m03, f.m13, f.m23), ro = new Vector3d();
		f.transform(a);
		a.normalize();
		Matrix4d r = new Matrix4d();
		r.set(new AxisAngle4d(a, angle));
		r.transform(o, ro);
		o.sub(ro);
		r.setTranslation(o);
		r.mul(world());
		setWorld(r);
	}

	/** Moves the origin by v, a direction in ref. */
	public void translate(Vector3d v, ReferenceFrame ref) {
		Vector3d d = new Vector3d(v);
		frame(ref).transform(d);
		Matrix4d w = world();
		w.m03 += d.x;
		w.m13 += d.y;
		w.m23 += d.z;
		setWorld(w);
	}

	/** Scales by s along ref's axes, about ref's origin. */
	public void scale(Vector3d s, ReferenceFrame ref) {
		Matrix4d f = frame(ref), m = new Matrix4d(f), d = identity();
		d.m00 = s.x;
		d.m11 = s.y;
		d.m22 = s.z;
		m.mul(d);
		f.invert();
		m.mul(f);
		m.mul(world());
		setWorld(m);
	}

	public Matrix4d getAbsoluteTransformation() {
		return world();
	}

	public void setAbsoluteTransformation(Matrix4d m) {
		setWorld(m);
	}

	/** The matrix from this frame to ref's. */
	public Matrix4d getTransformation(ReferenceFrame ref) {
		return relative(ref);
	}

	/** Places this frame so that m maps its coordinates to ref's. */
	public void setTransformation(Matrix4d m, ReferenceFrame ref) {
		Matrix4d w = frame(ref);
		w.mul(m);
		setWorld(w);
	}

	public void setLocalTransformation(Matrix4d m) {
		local.set(m);
	}
}
