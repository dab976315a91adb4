/*
 * Holds one setting, maximum_edge_length, which starts at 0.0.
 */
package teddy;

public class Seam {
	public double maximum_edge_length = 0.0;
	public Seam(){
	}
}
