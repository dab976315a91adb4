// Stand-in for the outside numerical library's DoubleLU: the LU factorisation of a square
// matrix, handed on to Jama.
package VisualNumerics.math;

import Jama.LUDecomposition;
import Jama.Matrix;

public class DoubleLU {
	LUDecomposition lu;

	/** Throws when A is singular, as the callers expect construction to fail then. */
	public DoubleLU(double[][] A) {
		lu = new LUDecomposition(new Matrix(A));
		if (!lu.isNonsingular()) throw new RuntimeException("Matrix is singular.");
	}
}
