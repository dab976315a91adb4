/*
 * Smooths a mesh patch by patch with two least-squares solves. The first finds one curvature per
 * vertex: rows of the uniform Laplacian L ask the curvature field to be smooth, weighted rows pull
 * constrained vertices toward 0.98 of their current curvature or toward curve_curvatures, and
 * negatives are clamped to zero. Each curvature times a normal becomes a target Laplacian vector,
 * and the second solve finds positions matching those targets while fixed vertices are held by
 * heavy rows. L, target normals and both factored matrices are cached per Mesh in static maps and
 * dropped when the vertex count seen by smooth changes.
 */
package teddy;

import VisualNumerics.math.DoubleLU;
import VisualNumerics.math.DoubleMatrix;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import umfpack.Umfpack;

public class LaplacianSmoothing4
{
	/**
	 * When false, neither solve runs, so curvatures come back unchanged and no vertex moves.
	 */
	static boolean SOLVE_ATA = true;
	private static Umfpack umfpack = new Umfpack();

	static boolean USE_TARGET_NORMALS = false;
    static boolean CONSTRAIN_CURVATURES_AT_BOUNDARY_ONLY = false;

	/**
	 * Starting at -1 makes the first smooth call clear the caches.
	 */
	public static int prev_polyhedron_vertex_count = -1;

	/**
	 * Indexed by vertex index and read only in boundary-only mode, so it must be filled before
	 * smooth runs in that mode.
	 */
	static double[] curve_curvatures;

    /**
     * Cached matrices are reused while h keeps its vertex count, even if connectivity changes.
     * Patches are solved in turn, each writing its positions back into h before the next.
     */
    public static void smooth(Mesh h) {
        if (h.patches == null) {
            h.patches = Patch.init_patches(h);
        }
        if (prev_polyhedron_vertex_count != h.vertices.size()) {
            clear_precomputed_matrices();
            prev_polyhedron_vertex_count = h.vertices.size();
        }


        for (int i = 0; i < h.patches.size(); i++) {
            Patch patch = h.patches.get(i);
            smooth_main(patch.mesh);
            patch.update_parent_vertex_positions();
        }
        // With target normals on, they are recomputed on the whole mesh and the returned array is
        // discarded.
        if (USE_TARGET_NORMALS)
            ComputeTargetNormals.compute_target_normals(h);
        else
            h.set_parameters();
    }

    public static void smooth_main(Mesh h) {

        // L, the caches and every per-vertex array below are addressed by these indices.
        h.set_indices();

        double[][] L = get_precomputed_L(h);
        if (L == null) {
            L = compute_laplacian_matrix(h);
            set_precomputed_L(h, L);
        }
        // Must precede the curvature step, since get_curvature and get_target_laplacians read
        // vertex_normals.
        precompute_face_area_and_normals(h);
        // Computed once per mesh; with USE_TARGET_NORMALS off it stays null and is ignored.
        Vector3D[] target_normals = get_precomputed_target_normals(h);
        if (USE_TARGET_NORMALS && target_normals == null) {
            target_normals = ComputeTargetNormals.compute_target_normals(h);
            set_precomputed_target_normals(h, target_normals);
        }
        double[] target_curvatures = compute_target_curvatures(h, L);
        Vector3D[] target_laplacians = get_target_laplacians(h, target_curvatures, target_normals);
        move_vertices_to_satisfy_the_laplacians(h, L, target_laplacians);
    }

	/**
	 * Dense uniform Laplacian: row i has 1 on the diagonal and -1/k for each of k neighbours, so L
	 * times positions gives each vertex minus its neighbours' centroid. With 4 neighbours each
	 * off-diagonal entry is -0.25 and the row sums to zero.
	 */
	static double[][] compute_laplacian_matrix(Mesh h) {
		double[][] L = new double[h.vertices.size()][h.vertices.size()];
		for (int i = 0; i < h.vertices.size(); i++) {
			Vertex v = h.vertices(i);
			ArrayList vs = v.get_surrounding_vertices();
			for (int j = 0; j < vs.size(); j++) {
				Vertex u = (Vertex) vs.get(j);
				L[i][u.index] = -1.0 / vs.size();
			}
			L[i][v.index] = 1;
		}
		return L;
	}

	static HashMap precomputed_L = new HashMap();

	static double[][] get_precomputed_L(Mesh h) {
		return (double[][])precomputed_L.get(h);
	}

	static void set_precomputed_L(Mesh h, double[][] L) {
		precomputed_L.put(h, L);
	}

	static double compute_total_area(Vertex v) {
        ArrayList faces = v.polygons();
        double area = 0;
        for (int i = 0; i < faces.size(); i++)
            area += ((Face)faces.get(i)).area();
        return area;
    }

    /**
     * Equals row v.index of L applied to positions; a vertex with no neighbours divides by zero
     * and yields NaN.
     */
    static Vector3D get_laplacian(Vertex v) {
        ArrayList vs = v.get_surrounding_vertices();
        Vector3D c = new Vector3D();
        for (int j = 0; j < vs.size(); j++) {
            Vertex u = (Vertex)vs.get(j);
            c.add_self(u);
        }
        c.multiple_self(1.0 / vs.size());
        return Vector3D.subtract(v, c);
    }

    /**
     * Positive when v lies on the normal's side of its neighbours' centroid; needs vertex_normals
     * filled for this mesh.
     */
    static double get_curvature(Vertex v) {
		Vector3D normal = vertex_normals[v.index];
		Vector3D laplacian = get_laplacian(v);

		double k = Vector3D.dot_product(laplacian, normal);


		return k;
	}

	/**
	 * Targets have no tangential part, so the position solve asks each vertex to sit over its
	 * neighbours' centroid, offset only along the normal.
	 */
	static Vector3D[] get_target_laplacians(Mesh h, double[] target_curvatures, Vector3D[] target_normals) {
		Vector3D[] target_laplacians = new Vector3D[h.vertices.size()];
		for (int i = 0; i < h.vertices.size(); i++) {
			Vertex v = h.vertices(i);
			Vector3D vec = (USE_TARGET_NORMALS ? target_normals[v.index] : vertex_normals[v.index]);

                target_laplacians[i] = Vector3D.multiply(vec, target_curvatures[i]);
        }
		return target_laplacians;
	}

	/**
	 * Overwritten on every smooth_main call, so these always describe the most recently smoothed
	 * patch.
	 */
	static double[] areas;
	static Vector3D[] face_normals;
	static Vector3D[] vertex_normals;
	/**
	 * Each vertex normal is the area-weighted sum of incident face normals, normalised. Unit face
	 * normals (0,0,1) with area 2 and (1,0,0) with area 1 sum to (1,0,2), giving about
	 * (0.447,0,0.894).
	 */
	static void precompute_face_area_and_normals(Mesh h) {
		areas = new double[h.faces.size()];
		face_normals = new Vector3D[h.faces.size()];
		vertex_normals = new Vector3D[h.vertices.size()];
		for (int i = 0; i < h.faces.size(); i++) {
			areas[i] = h.faces(i).area();
			face_normals[i] = h.faces(i).calc_normal();
		}
		for (int i = 0; i < h.vertices.size(); i++) {
			ArrayList faces = h.vertices(i).polygons();
			Vector3D total = new Vector3D();
			for (int j = 0; j < faces.size(); j++) {
				Face face = (Face)faces.get(j);
				total.add_self(Vector3D.multiply(face_normals[face.index], areas[face.index]));
			}
			vertex_normals[i] = Vector3D.multiply(total, 1.0  / total.length());
		}
	}

	/**
	 * Shared buffer returned to the caller and reused next call; it may be longer than the vertex
	 * count.
	 */
	static double[] curvatures;
	/**
	 * n Laplacian rows with right side 0 ask the curvature field to have zero uniform Laplacian;
	 * each constrained vertex adds a row w*k = w*target. The normal equations are solved with a
	 * cached factorisation.
	 */
	static double[] compute_target_curvatures(Mesh h, double[][] L) {

        int n = h.vertices.size();
        ArrayList fixed = new ArrayList();
        for (int i = 0; i < h.vertices.size(); i++) {
            Vertex v = h.vertices(i);
            // In boundary-only mode only vertices flagged fixed get a constraint row; otherwise
            // all do.
            if (CONSTRAIN_CURVATURES_AT_BOUNDARY_ONLY) {
                if (v.fixed) fixed.add(v);
            }
            else fixed.add(v);
        }
        int n_fixed = fixed.size();
        int[] fixed_index = new int[n_fixed];
        for (int i = 0; i < n_fixed; i++) {
            fixed_index[i] = ((Vertex)fixed.get(i)).index;
        }
        double CONSTRAINT_WEIGHT = 0.1;


        double[] laplacian_weights = new double[n];
        double[] constraint_weights = new double[n];
        for (int i = 0; i < n; i++) {
            laplacian_weights[i] = 1;
            constraint_weights[i] = CONSTRAINT_WEIGHT;
            // Border weight is 0.1*0.00001 = 1e-6, so border values come almost wholly from the
            // smoothness rows.
            if (on_border(h.vertices(i))) constraint_weights[i] = CONSTRAINT_WEIGHT * 0.00001;
        }
        double [] current_curvature = new double[h.vertices.size()];
        for (int i = 0; i < h.vertices.size(); i++) {
            Vertex v = h.vertices(i);
            current_curvature[i] = get_curvature(v);
            v.curvature = current_curvature[i];
        }
        double B[] = new double[n + n_fixed];
        for (int i = 0; i < n; i++) B[i] += 0;
        for (int i = 0; i < n_fixed; i++) {
            if (CONSTRAIN_CURVATURES_AT_BOUNDARY_ONLY) {
                B[n + i] = curve_curvatures[fixed_index[i]] *  constraint_weights[fixed_index[i]];
                if (B[n + i] < 0) B[n + i] = 0;
            }
            else {
                // Example: curvature 0.5 and weight 0.1 give 0.049, so the row 0.1*k = 0.049 asks
                // for k near 0.49.
                B[n + i] = current_curvature[fixed_index[i]] *
                        constraint_weights[fixed_index[i]] * 0.98;

            }
        }
        // A cached factorisation keeps the fixed set and border weights of its first build until
        // the caches are cleared.
        int A = get_precompute_matrix_for_curvatures(h);
        if (A == -1) {
            A = compute_matrix_for_curvatures(L, n, n_fixed, fixed_index, laplacian_weights, constraint_weights);
            set_precompute_matrix_for_curvatures(h, A);
        }
        if (curvatures == null || curvatures.length < h.vertices.size()) {
            curvatures = new double[h.vertices.size() * 2];
        }
        if (SOLVE_ATA) {
            umfpack.SolveATA(A, B, curvatures);
        }
        // Clamping keeps every target Laplacian along the normal or zero, never against it.
        for (int i = 0; i < h.vertices.size(); i++) {
            if (curvatures[i] < 0) {
                curvatures[i] = 0;
            }
        }
        return curvatures;
	}

    static int compute_matrix_for_curvatures_with_weights(Mesh h, int n, int n_fixed, int[] fixed_index, double[] laplacian_weights, double[] constraint_weights) {
        int A = umfpack.CreateMatrix(n + n_fixed, n);
        for (int i = 0; i < h.vertices.size(); i++) {
            Vertex v = h.vertices(i);
            double[] w = new double[v.edges.size()];
            double total = 0;
            for (int j = 0; j < v.edges.size(); j++) {
                w[j] = 1 / v.edges.get(j).length();
                total += w[j];
            }
            umfpack.SetMatrixEntry(A, i, i, 1 * laplacian_weights[i]);
            for (int j = 0; j < v.edges.size(); j++) {
                Vertex u = v.edges.get(j).get_the_other_vertex(v);
                umfpack.SetMatrixEntry(A, i, u.index, -w[j] / total * laplacian_weights[i]);
            }
        }
        for (int i = 0; i < n_fixed; i++) {
            umfpack.SetMatrixEntry(A, n + i, fixed_index[i], constraint_weights[fixed_index[i]]);
        }
        umfpack.FactorATA(A);
        return A;
    }

	/**
	 * Rows 0..n-1 hold weighted L entries above 1e-6 in magnitude; row n+i holds the constraint
	 * weight in the column of the i-th fixed vertex. AᵀA is factored once so each solve reuses it;
	 * the returned id stays until clear_precomputed_matrices releases it.
	 */
	static int compute_matrix_for_curvatures(double[][] L, int n, int n_fixed, int[] fixed_index, double[] laplacian_weights, double[] constraint_weights) {
		int A = umfpack.CreateMatrix(n + n_fixed, n);
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (Math.abs(L[i][j] * laplacian_weights[i]) > 0.000001)
					umfpack.SetMatrixEntry(A, i, j, L[i][j] * laplacian_weights[i]);
			}
		}
		for (int i = 0; i < n_fixed; i++)
			umfpack.SetMatrixEntry(A, n + i, fixed_index[i], constraint_weights[fixed_index[i]]);
		umfpack.FactorATA(A);
		return A;
	}

	/**
	 * Maps a Mesh to its matrix id; a missing entry reads as -1.
	 */
	static HashMap precompute_matrix_for_curvatures = new HashMap();

	static int get_precompute_matrix_for_curvatures(Mesh h){
		Integer i = (Integer)precompute_matrix_for_curvatures.get(h);
		if (i == null)
			return -1;
		return i.intValue();
	}

	static void set_precompute_matrix_for_curvatures(Mesh h, int A) {
		precompute_matrix_for_curvatures.put(h, new Integer(A));
	}

	static HashMap precomputed_target_normals = new HashMap();

	static Vector3D[] get_precomputed_target_normals(Mesh h) {
		return (Vector3D[])precomputed_target_normals.get(h);
	}

	static void set_precomputed_target_normals(Mesh h, Vector3D[] target_normals) {
		precomputed_target_normals.put(h, target_normals);
	}

	static double[] xm;
	static double[] ym;
	static double[] zm;

	/**
	 * Solver matrices are released by id before their maps are cleared;
	 * prev_polyhedron_vertex_count is left unchanged.
	 */
	public static void clear_precomputed_matrices() {
		System.out.println("clear precomputed_matrices");
		 precomputed_L.clear();
		 Iterator curvature_ids = precompute_matrix_for_curvatures.values().iterator();
		 while (curvature_ids.hasNext()) {
			 int id = ((Integer)curvature_ids.next()).intValue();
			 umfpack.ReleaseMatrix(id);
		 }
		 precompute_matrix_for_curvatures.clear();
		 Iterator position_ids = precompute_matrix_for_positions.values().iterator();
		 while (position_ids.hasNext()) {
			 int id = ((Integer)position_ids.next()).intValue();
			 umfpack.ReleaseMatrix(id);
		 }
		 precompute_matrix_for_positions.clear();
		 precomputed_target_normals.clear();
	}

	/**
	 * Border means an incident edge that is sharp or lacks a face on either side, or a tip.
	 */
	static boolean on_border(Vertex v) {
		for (int i = 0; i < v.edges.size(); i++) {
			Edge edge = v.edges.get(i);
			if (edge.sharp || edge.left_face == null || edge.right_face == null)
				return true;
		}
		if (on_tip(v))
			return true;
		return false;
	}

	/**
	 * A tip has exactly two seam edges at an acute angle whose sum points against v.normal. Seam
	 * neighbours along (1,0,0) and (0,1,0) with normal (-1,0,0) give dot -1, so v is a tip.
	 */
	static boolean on_tip(Vertex v) {
		ArrayList vs = new ArrayList();
		for (int i = 0; i < v.edges.size(); i++) {
			Edge edge = v.edges.get(i);
			if (edge.on_seam())
				vs.add(edge.get_the_other_vertex(v));
		}
		if (vs.size() != 2)
			return false;
		Vector3D vec0 = new Vector3D(v, (Vertex)vs.get(0));
		Vector3D vec1 = new Vector3D(v, (Vertex)vs.get(1));

		if (Vector3D.dot_product(vec0, vec1) <= 0.0) return false;

        if (Vector3D.dot_product(v.normal, Vector3D.add(vec0, vec1)) < 0.0) return true;

		return false;
	}

    /**
     * Three solves, one per coordinate, share one factorisation: Laplacian rows weighted 1, or
     * 1e-5 at border vertices, plus rows 10000*p = 10000*current for fixed vertices. Only unfixed
     * vertices move, so fixed ones keep their exact positions.
     */
    static void move_vertices_to_satisfy_the_laplacians(Mesh h, double[][] L, Vector3D[] laplacians) {
        ArrayList constrained_vertices = new ArrayList();
        ArrayList vertices = new ArrayList();
        for (int i = 0; i < h.vertices.size(); i++) {
            Vertex v = h.vertices.get(i);
            if (v.fixed)
                constrained_vertices.add(v);
            vertices.add(v);
        }

        double CONSTRAINT_WEIGHT = 10000;
        double laplacian_weights[] = new double[h.vertices.size()];
        double constraint_weights[] = new double[h.vertices.size()];
        for (int i = 0; i < h.vertices.size(); i++) {
            laplacian_weights[i] = 1;
            constraint_weights[i] = CONSTRAINT_WEIGHT;
            // A border vertex's own Laplacian target is almost ignored; its position comes mainly
            // from its neighbours' rows.
            if (on_border(h.vertices(i))) {
                laplacian_weights[i] = 0.00001;
            }
        }
        int A = get_precompute_matrix_for_positions(h);
        if (A == -1) {
            A = compute_matrix_for_positions(L, laplacians, vertices, constrained_vertices, laplacian_weights, constraint_weights);
            set_precompute_matrix_for_positions(h, A);
        }
        double Bx[] = new double[laplacians.length + constrained_vertices.size()];
        double By[] = new double[laplacians.length + constrained_vertices.size()];
        double Bz[] = new double[laplacians.length + constrained_vertices.size()];
        for (int i = 0; i < laplacians.length; i++) {
            Bx[i] = laplacians[i].x * laplacian_weights[i];
            By[i] = laplacians[i].y * laplacian_weights[i];
            Bz[i] = laplacians[i].z * laplacian_weights[i];
        }

        // Constraint rows follow the Laplacian rows in constrained_vertices order, matching
        // compute_matrix_for_positions.
        for (int i = 0; i < constrained_vertices.size(); i++) {
            Vertex v = (Vertex)constrained_vertices.get(i);
            Bx[laplacians.length + i] = v.x * constraint_weights[v.index];
            By[laplacians.length + i] = v.y * constraint_weights[v.index];
            Bz[laplacians.length + i] = v.z * constraint_weights[v.index];
        }
        if (xm == null || xm.length < vertices.size()) {
            xm = new double[vertices.size() * 2];
            ym = new double[vertices.size() * 2];
            zm = new double[vertices.size() * 2];

        }
        if (SOLVE_ATA) {
            umfpack.SolveATA(A, Bx, xm);
            umfpack.SolveATA(A, By, ym);
            umfpack.SolveATA(A, Bz, zm);
            for (int i = 0; i < vertices.size(); i++) {
                Vertex v = (Vertex) vertices.get(i);
                if (!v.fixed) {
                    v.warp(xm[i], ym[i], zm[i]);

                }
            }
        }

    }

	/**
	 * Same layout as compute_matrix_for_curvatures; laplacians supplies only the row count.
	 */
	static int compute_matrix_for_positions(double[][] L, Vector3D[] laplacians, ArrayList vertices, ArrayList constrained_vertices, double[] laplacian_weights, double[] constrained_weights) {
		int A = umfpack.CreateMatrix(laplacians.length + constrained_vertices.size(), vertices.size());
		for (int i = 0; i < laplacians.length; i++) {
			for (int j = 0; j < vertices.size(); j++) {
				if (Math.abs(L[i][j] * laplacian_weights[i]) > 0.000001)
					umfpack.SetMatrixEntry(A, i, j, L[i][j] * laplacian_weights[i]);
			}
		}
		for (int i = 0; i < constrained_vertices.size(); i++) {
			Vertex v = (Vertex)constrained_vertices.get(i);
			umfpack.SetMatrixEntry(A, laplacians.length + i, v.index, constrained_weights[v.index]);
		}
		umfpack.FactorATA(A);
		return A;
	}

	static HashMap precompute_matrix_for_positions = new HashMap();

	static int get_precompute_matrix_for_positions(Mesh h){
		Integer i = (Integer)precompute_matrix_for_positions.get(h);
		if (i == null)
			return -1;
		return i.intValue();
	}

	static void set_precompute_matrix_for_positions(Mesh h, int A) {
		precompute_matrix_for_positions.put(h, new Integer(A));
	}

	final static int NONE = 0;
	final static int INTERNAL = 1;
	final static int BOUNDARY = 2;
	final static int OUTER_BOUNDARY = 3;
	/**
	 * Adds each NONE-typed neighbour of the boundary vertices once, marking it OUTER_BOUNDARY in
	 * vertex_type in place so it is not added again.
	 */
	static ArrayList get_outer_boundary_vertices(List boundary_vertices, int[] vertex_type) {
	    ArrayList outer_boundary_vertices = new ArrayList();
        for (int i = 0; i < boundary_vertices.size(); i++) {
            Vertex v = (Vertex)boundary_vertices.get(i);
            Vector vs = v.get_surrounding_vertices().vector();
            for (int j = 0; j < vs.size(); j++) {
                Vertex u = (Vertex) vs.get(j);
                if (vertex_type[u.index] == NONE) {
                    outer_boundary_vertices.add(u);
                    vertex_type[u.index] = OUTER_BOUNDARY;
                }
            }
        }
        return outer_boundary_vertices;
    }

	static double[][] multiply(double[][] A, double[][] B) {
		return DoubleMatrix.multiply(A, B);
	}

	static double[][] transpose(double[][] A) {
		return DoubleMatrix.transpose(A);
	}

	/**
	 * Prints the exception and returns null when inversion fails.
	 */
	public static double[][] inverse(double[][] A) {
		double [][] _A = null;
		try {
			_A = DoubleMatrix.inverse(A);
		} catch(Exception e) {
			System.out.println("Solve failed! " + e);
		}
		return _A;
	}

	public static double[] multiply(double[][] A, double[] x) {
		return DoubleMatrix.multiply(A, x);
	}

	/**
	 * Prints the exception and returns null when the LU decomposition fails.
	 */
	public static DoubleLU construct_doubleLU(double[][] A) {
		DoubleLU doubleLU = null;
		try {
			doubleLU = new DoubleLU(A);
		} catch(Exception e) {
			System.out.println("Solve failed! " + e);
		}
		return doubleLU;
	}

	/**
	 * One row per line, each value preceded by a space; an IOException is printed, not thrown.
	 */
	static void store(double[][] m, String filename) {
		try  {
			BufferedWriter out = new BufferedWriter(new FileWriter(filename));
			for (int i = 0; i < m.length; i++) {
				for (int j = 0; j < m[i].length; j++) {
					out.write(" " + m[i][j]);
				}
				out.newLine();
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			System.out.print("IO Error " + e);
		}
		return;
	}
}
