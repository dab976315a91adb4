/*
 * Fits the rotation that best carries rest positions x0 onto current positions x and returns the
 * rotated rest shape, placed at the current centroid, as goal positions. Both versions centre each
 * set on its mean and pair offsets by index; the 3D one finds the rotation from a covariance
 * matrix through Matrix33.ExtractRotation, the 2D one by a least-squares solve.
 */
package teddy;

import VisualNumerics.math.DoubleMatrix;

public class ShapeMatch{
public static Vector3D[] shape_match(Vector3D x[], Vector3D x0[]){
    return shape_match(x, x0, Matrix33.GetIdentity());
}
/**
 * x0 must hold at least x.length points; they pair with x by index.
 */
public static Vector3D[] shape_match(Vector3D x[], Vector3D x0[], Matrix33 U){
    // compute centers of mass
    int n = x.length;
    Vector3D xcm = new Vector3D();
    for (Vector3D v:x) xcm.add_self(v);
    xcm.multiply(1.0 / n);
    Vector3D x0cm = new Vector3D();
    for (int i = 0; i < n; i++) x0cm.add_self(x0[i]);
    x0cm.multiply(1.0 / n);

    // compute rotation matrix
    Vector3D[] p = new Vector3D[n];
    for (int i = 0; i < n; i++)
        p[i] = new Vector3D(xcm, x[i]);
    Vector3D[] q = new Vector3D[n];
    for (int i = 0; i < n; i++)
        q[i]= new Vector3D(x0cm, x0[i]);
    // Apq sums the outer products p qᵀ; ExtractRotation takes its rotational part, with U passed
    // along.
    Matrix33 Apq = new Matrix33();
    for (int i = 0; i < n; i++)
    {
        Apq.e[0][0] += p[i].x * q[i].x;
        Apq.e[0][1] += p[i].x * q[i].y;
        Apq.e[0][2] += p[i].x * q[i].z;
        Apq.e[1][0] += p[i].y * q[i].x;
        Apq.e[1][1] += p[i].y * q[i].y;
        Apq.e[1][2] += p[i].y * q[i].z;
        Apq.e[2][0] += p[i].z * q[i].x;
        Apq.e[2][1] += p[i].z * q[i].y;
        Apq.e[2][2] += p[i].z * q[i].z;
    }
    Matrix33 R = Apq.ExtractRotation(U);

    // compute goal positions
    Vector3D[] g = new Vector3D[n];
    for (int i = 0; i < n; i++)
        g[i] = Vector3D.add(xcm,
            new Vector3D(
                R.e[0][0] * q[i].x + R.e[0][1] * q[i].y + R.e[0][2] * q[i].z,
                R.e[1][0] * q[i].x + R.e[1][1] * q[i].y + R.e[1][2] * q[i].z,
                R.e[2][0] * q[i].x + R.e[2][1] * q[i].y + R.e[2][2] * q[i].z
            ));
    return g;
}
public static Vector2D[] shape_match(Vector2D x[], Vector2D x0[]){
    // compute centers of mass
    int n = x.length;
    Vector2D xcm = new Vector2D();
    for (Vector2D v:x) xcm.add_self(v);
    xcm.multiply_self(1.0 / n);
    Vector2D x0cm = new Vector2D();
    for (int i = 0; i < n; i++) x0cm.add_self(x0[i]);
    x0cm.multiply_self(1.0 / n);

    Vector2D[] p = new Vector2D[n];
    for (int i = 0; i < n; i++)
        p[i] = new Vector2D(xcm, x[i]);
    Vector2D[] q = new Vector2D[n];
    for (int i = 0; i < n; i++)
        q[i]= new Vector2D(x0cm, x0[i]);

// Each point gives two rows so that A times (c, s) is the rotated offset (c·qx − s·qy, s·qx +
// c·qy); e.g. q = (1, 0), p = (0, 1) gives c = 0, s = 1, a quarter turn.
double[][]A=new double[n*2][2], B;
double[]b=new double[n*2];
    for (int i = 0; i < n ; ++i ){
		A[i*2  ][0] =  q[i].x;
		A[i*2  ][1] = -q[i].y;
		A[i*2+1][0] =  q[i].y;
		A[i*2+1][1] =  q[i].x;
		b[i*2  ] = p[i].x;
		b[i*2+1] = p[i].y;
    }

		// least squares: solve (A^T A) a = A^T b for the rotation (c, s)
		B = multiply(transpose(A), A);
		b = multiply(transpose(A), b);

		double[]a = null ;
		try{
			a = DoubleMatrix.solve(B, b);
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
		double c = a[0];
		double s = a[1];
		// The fit may also scale; dividing by the length of (c, s) leaves a pure rotation.
		double l = Math.sqrt(c*c + s*s);
		c /= l;
		s /= l;

    // compute goal positions
    Vector2D[] g = new Vector2D[n];

    for (int i = 0; i < n; i++){
	   	g[i] = new Vector2D(
	   		c * (q[i].x ) - s * (q[i].y ) + xcm.x,
	   		s * (q[i].x ) + c * (q[i].y ) + xcm.y
		);

    }

    return g;

}
static double[][] multiply(double[][] A, double[][] B){
	return DoubleMatrix.multiply(A, B);
}
static double[][] transpose(double[][] A){
	return DoubleMatrix.transpose(A);
}
static double[] multiply(double[][] A, double[] B){
	return DoubleMatrix.multiply(A, B);
}

}
