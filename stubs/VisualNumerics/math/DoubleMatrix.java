// Stand-in for the outside numerical library's DoubleMatrix: the static operations the program
// calls, handed on to Jama.
package VisualNumerics.math;

import Jama.Matrix;

public class DoubleMatrix {
	/** Solves the square system A x = b; a singular A throws. */
	public static double[] solve(double[][] A, double[] b) {
		return new Matrix(A).solve(new Matrix(b, b.length)).getColumnPackedCopy();
	}

	public static double[][] multiply(double[][] A, double[][] B) {
		return new Matrix(A).times(new Matrix(B)).getArray();
	}

	public static double[] multiply(double[][] A, double[] x) {
		return new Matrix(A).times(new Matrix(x, x.length)).getColumnPackedCopy();
	}

	public static double[][] transpose(double[][] A) {
		return new Matrix(A).transpose().getArray();
	}

	/** A singular A throws. */
	public static double[][] inverse(double[][] A) {
		return new Matrix(A).inverse().getArray();
	}
}
