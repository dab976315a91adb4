/*
 * A 3x3 double matrix stored row-major in e, with in-place and static arithmetic and two Jacobi
 * eigen-solvers for symmetric input. ExtractRotation chains these steps: it forms AᵀA and
 * expresses it in the basis U. It diagonalizes the result with the capped Jacobi method, building
 * (AᵀA)^(-1/2) from the eigenpairs, and returns A times that matrix. multiply_fast returns one
 * static matrix shared by all callers and overwritten on every call, so its result must be copied
 * with set before the next call.
 */
package teddy;

public class Matrix33
{

	public double[][] e = new double[3][3];
	
	public Matrix33()
	{
		initialize();
	}
	
	void initialize()
	{
		for(int i=0;i<3;i++){
			for(int j=0;j<3;j++){
				e[i][j] = 0.0;
			}
		}
	}
	
	void SetIdentity()
	{
		for(int i=0;i<3;i++){
			for(int j=0;j<3;j++){
				if(i==j) e[i][j] = 1.0;
				else     e[i][j] = 0.0;
			}
		}
	}
	
	static Matrix33 GetIdentity()
	{
		Matrix33 m = new Matrix33();
		for(int i=0;i<3;i++) for(int j=0;j<3;j++) if(i==j) m.e[i][j] = 1.0; else m.e[i][j] = 0.0;
		return m;
	}
	
	void set_element(double e00, double e01, double e02,
			double e10, double e11, double e12,
			double e20, double e21, double e22 )
	{
		e[0][0] = e00;  e[0][1] = e01;  e[0][2] = e02;
		e[1][0] = e10;  e[1][1] = e11;  e[1][2] = e12;
		e[2][0] = e20;  e[2][1] = e21;  e[2][2] = e22;
	}
	
	void multiply(double m)
	{
		for(int i=0;i<3;i++) for(int j=0;j<3;j++) e[i][j] *= m;
	}
	
	void add(Matrix33 matrix)
	{
		for(int i=0;i<3;i++) for(int j=0;j<3;j++) e[i][j] += matrix.e[i][j];
	}

	void set(Matrix33 matrix)
	{
		for(int i=0;i<3;i++) for(int j=0;j<3;j++) e[i][j] = matrix.e[i][j];
	}
	
	static Matrix33 multiply(Matrix33 A, Matrix33 B)
	{
		Matrix33 C = new Matrix33();
		for(int i=0;i<3;i++) for(int j=0;j<3;j++)
			for(int k=0;k<3;k++) 
				C.e[i][j] += A.e[i][k] * B.e[k][j];
		return C;
	}
	
	/**
	 * Result buffer for multiply_fast; it holds only the latest product.
	 */
	static Matrix33 staitcC = new Matrix33();
	static Matrix33 multiply_fast(Matrix33 A, Matrix33 B)
	{
		for(int i=0;i<3;i++) for(int j=0;j<3;j++){
			// Reset is required because the buffer still holds the previous product.
			staitcC.e[i][j] = 0.0;
			for(int k=0;k<3;k++)
				staitcC.e[i][j] += A.e[i][k] * B.e[k][j];
		}
		return staitcC;
	}
	
	static Matrix33 transpose(Matrix33 A)
	{
		Matrix33 C = new Matrix33();
		for(int i=0;i<3;i++) for(int j=0;j<3;j++) C.e[i][j] = A.e[j][i];
		return C;
	}

	/**
	 * Stores the outer product vec1·vec0ᵀ, so e[i][j] = vec1[i]·vec0[j]; e.g. vec0=(1,2,3),
	 * vec1=(1,0,0) gives first row 1,2,3 and zero rows below.
	 */
	public void set_vec0_dot_transport_vec1(Vector3D vec0,Vector3D vec1){
		e[0][0] = vec0.x*vec1.x;
		e[0][1] = vec0.y*vec1.x;
		e[0][2] = vec0.z*vec1.x;
		e[1][0] = vec0.x*vec1.y;
		e[1][1] = vec0.y*vec1.y;
		e[1][2] = vec0.z*vec1.y;
		e[2][0] = vec0.x*vec1.z;
		e[2][1] = vec0.y*vec1.z;
		e[2][2] = vec0.z*vec1.z;

	}

	/**
	 * eValVec works on e itself, so this matrix ends up nearly diagonal; the eigenvectors are
	 * discarded.
	 */
	public double[] getEigenValues(){
		double[] eVal = {0,0,0};
		double[][] eVec = {{0,0,0},{0,0,0},{0,0,0}};
		eValVec(e,3,eVal,eVec);

		return eVal;
	}
	
	/**
	 * Cyclic Jacobi sweeps on the symmetric matrix a, rotated in place with both triangles kept
	 * equal. It keeps sweeping until every off-diagonal entry is below 1e-12, with no iteration cap.
	 */
	private void eValVec(double[][] a,int n,double[]eVal,double[][]eVec){

		int    i,j,k,nr;
		double p,q,r,c2,s2,c,s,t;

		for(i=0;i<n;i++){
			for(j=0;j<n;j++) eVec[i][j] = 0.0;
			eVec[i][i] = 1.0;
		}

		do{
			nr = 0;
			for(i = 0;i<n-1;i++){
				for(j = i+1;j<n;j++){
					if(Math.abs(a[i][j])>=1e-12){
						nr++;
						p = (a[i][i]-a[j][j])/2.0;
						q = a[i][j];
						// q is nonzero here because |q| ≥ 1e-12. s2 and c2 are the sine and cosine
						// of the double rotation angle, with the sign chosen to follow q.
						t = p/q;
						s2 = 1/Math.sqrt(1.0+t*t);
						if(q<0) s2 = -s2;
						c2 = t*s2;

						// Picks the half-angle formula whose divisor is at least √½, so neither
						// branch divides by a tiny c or s.
						if(c2>0){
							c = Math.sqrt((1+c2)/2.0);
							s = s2/c/2;
						}
						else{
							s = Math.sqrt((1-c2)/2.0);
							c = (s2/s)/2;
						}
             
						r = a[i][i]+a[j][j];
              
						a[i][i] = r/2.0+p*c2+q*s2;
						// The rotation preserves the trace r, so the second diagonal entry follows
						// by subtraction.
						a[j][j] = r-a[i][i];
						a[j][i] = a[i][j] = 0.0;

						for(k = 0;k<n;k++){
							if (k!=i && k!=j){
								p = a[k][i];
								q = a[k][j];
								a[k][i] = a[i][k] = p*c+q*s;
								a[k][j] = a[j][k] = -p*s + q*c;
							}
						}
						for(k = 0;k<n;k++){
							p = eVec[k][i];
							q = eVec[k][j];
							eVec[k][i]= p*c+q*s;
							eVec[k][j]= -p*s+q*c;
						}

					}
				}
			}
		}while(nr!=0);

		for(i = 0;i<n;i++) eVal[i] = a[i][i];
                    
	}
	
	
	/**
	 * Each pass reads only the upper triangle, so M must be symmetric. It rotates away the largest
	 * off-diagonal entry, and ties prefer (0,1), then (0,2). It stops when that entry is ≤
	 * threshold or after maxIteration passes, so M may stay non-diagonal.
	 */
	static void Jacobi(Matrix33 M, Matrix33 U, double threshold, int maxIteration)
	{
		double maxVal, theta, aii, aij, ajj;
		int pivI, pivJ;
		int count;
		Matrix33 Utmp = new Matrix33();
		
		for(count=0;count<maxIteration;count++){
			maxVal = -1;
			if(     Math.abs(M.e[0][1]) >= Math.abs(M.e[0][2]) 
					&& Math.abs(M.e[0][1]) >= Math.abs(M.e[1][2])){
				pivI   = 0;
				pivJ   = 1;
				maxVal = Math.abs(M.e[0][1]);
			}
			else if(Math.abs(M.e[0][2]) >= Math.abs(M.e[1][2])){
				pivI   = 0;
				pivJ   = 2;
				maxVal = Math.abs(M.e[0][2]);
			}
			else{
				pivI   = 1;
				pivJ   = 2;
				maxVal = Math.abs(M.e[1][2]);
			}
			
			if(maxVal <= threshold) break;

			theta = Math.PI / 4;

			aii = M.e[pivI][pivI];
			aij = M.e[pivI][pivJ];
			ajj = M.e[pivJ][pivJ];

			// With near-equal diagonals, the atan argument would explode, so the π/4 default is
			// kept.
			if(Math.abs(aii-ajj) > 0.0001){
				theta = 0.5 * Math.atan((-2*aij) / (aii-ajj));
			}

			Utmp.SetIdentity();
			Utmp.e[pivI][pivI] = Math.cos(theta);
			Utmp.e[pivJ][pivJ] = Math.cos(theta);
			Utmp.e[pivI][pivJ] = Math.sin(theta);
			Utmp.e[pivJ][pivI] = -Math.sin(theta);

			// U accumulates every rotation, so on exit Uᵀ·M_original·U equals the final M.
			U.set(multiply_fast(U, Utmp));

			// Each product is copied out with set because the next multiply_fast overwrites the
			// shared buffer.
			M.set(multiply_fast(transpose(Utmp),M));
			M.set(multiply_fast(M,Utmp));

		}
		
	}
	
	
	public Matrix33 ExtractRotation(Matrix33 U)
	{
		Matrix33 A = this;
		Matrix33 ATA = multiply(transpose(A), A);
		// Rewrites AᵀA in U's basis, so Jacobi's accumulated rotations compose with the incoming
		// U.
		ATA = multiply( multiply(transpose(U),ATA), U );
		Jacobi(ATA, U, 0.00001, 10);
		double l0, l1, l2;
		{
			double val0 = ATA.e[0][0];
			// Zero or negative eigenvalues map to 0 instead of an infinite or NaN inverse root.
			if(val0 <= 0) l0 = 0;
			else l0 = 1.0/Math.sqrt(val0);
		}
		{
			double val0 = ATA.e[1][1];
			if(val0 <= 0) l1 = 0;
			else l1 = 1.0/Math.sqrt(val0);
		}
		{
			double val0 = ATA.e[2][2];
			if(val0 <= 0) l2 = 0;
			else l2 = 1.0/Math.sqrt(val0);
		}
		Matrix33 S1 = new Matrix33();
		
		// S1 = Σ l_k·u_k·u_kᵀ over the columns u_k of U, which is (AᵀA)^(-1/2) when U is
		// orthonormal.
		S1.e[0][0] = l0 * U.e[0][0] * U.e[0][0] + l1 * U.e[0][1] * U.e[0][1] + l2 * U.e[0][2] * U.e[0][2]; 
		S1.e[0][1] = l0 * U.e[0][0] * U.e[1][0] + l1 * U.e[0][1] * U.e[1][1] + l2 * U.e[0][2] * U.e[1][2]; 
		S1.e[0][2] = l0 * U.e[0][0] * U.e[2][0] + l1 * U.e[0][1] * U.e[2][1] + l2 * U.e[0][2] * U.e[2][2];

		S1.e[1][0] = l0 * U.e[1][0] * U.e[0][0] + l1 * U.e[1][1] * U.e[0][1] + l2 * U.e[1][2] * U.e[0][2]; 
		S1.e[1][1] = l0 * U.e[1][0] * U.e[1][0] + l1 * U.e[1][1] * U.e[1][1] + l2 * U.e[1][2] * U.e[1][2]; 
		S1.e[1][2] = l0 * U.e[1][0] * U.e[2][0] + l1 * U.e[1][1] * U.e[2][1] + l2 * U.e[1][2] * U.e[2][2];

		S1.e[2][0] = l0 * U.e[2][0] * U.e[0][0] + l1 * U.e[2][1] * U.e[0][1] + l2 * U.e[2][2] * U.e[0][2]; 
		S1.e[2][1] = l0 * U.e[2][0] * U.e[1][0] + l1 * U.e[2][1] * U.e[1][1] + l2 * U.e[2][2] * U.e[1][2]; 
		S1.e[2][2] = l0 * U.e[2][0] * U.e[2][0] + l1 * U.e[2][1] * U.e[2][1] + l2 * U.e[2][2] * U.e[2][2];
		
		Matrix33 R = multiply(A, S1);
		return R;
	}
}
