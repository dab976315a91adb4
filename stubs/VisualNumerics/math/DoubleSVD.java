// Stand-in for the outside numerical library's DoubleSVD: the singular value decomposition and
// the pseudo-inverse built from it, handed on to Jama.
package VisualNumerics.math;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

public class DoubleSVD {
	SingularValueDecomposition svd;

	public DoubleSVD(double[][] A) {
		svd = new SingularValueDecomposition(new Matrix(A));
	}

	/** Moore-Penrose pseudo-inverse V diag(1/s) U^T; singular values near zero are dropped. */
	public double[][] inverse() {
		double[] s = svd.getSingularValues();
		double tolerance = 1e-12 * (s.length > 0 ? s[0] : 0);
		Matrix S = new Matrix(s.length, s.length);
		for (int i = 0; i < s.length; i++) {
			if (s[i] > tolerance) S.set(i, i, 1 / s[i]);
		}
		return svd.getV().times(S).times(svd.getU().transpose()).getArray();
	}
}
