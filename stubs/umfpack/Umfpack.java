// Stand-in for the outside sparse solver: least-squares solves through the normal equations,
// handed on to Jama's Cholesky factorisation of A^T A.
package umfpack;

import java.util.ArrayList;

import Jama.CholeskyDecomposition;
import Jama.Matrix;

public class Umfpack {
	ArrayList<Matrix> matrices = new ArrayList<Matrix>();
	ArrayList<CholeskyDecomposition> factors = new ArrayList<CholeskyDecomposition>();

	/** Returns the id of a new all-zero rows x cols matrix; ids are 0 or more. */
	public int CreateMatrix(int rows, int cols) {
		matrices.add(new Matrix(rows, cols));
		factors.add(null);
		return matrices.size() - 1;
	}

	public void SetMatrixEntry(int id, int row, int col, double value) {
		matrices.get(id).set(row, col, value);
	}

	public void FactorATA(int id) {
		Matrix A = matrices.get(id);
		factors.set(id, new CholeskyDecomposition(A.transpose().times(A)));
	}

	/**
	 * x = (A^T A)^-1 A^T B, written into the first cols entries of x. A singular A^T A is reported
	 * and x is left unchanged.
	 */
	public void SolveATA(int id, double[] B, double[] x) {
		Matrix A = matrices.get(id);
		CholeskyDecomposition factor = factors.get(id);
		if (!factor.isSPD()) {
			System.out.println("SolveATA: A^T A is singular");
			return;
		}
		double[] solution = factor.solve(A.transpose().times(new Matrix(B, B.length))).getColumnPackedCopy();
		System.arraycopy(solution, 0, x, 0, solution.length);
	}

	public void ReleaseMatrix(int id) {
		matrices.set(id, null);
		factors.set(id, null);
	}
}
