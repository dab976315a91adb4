package teddy;

/**
 * Binds a vertex to a point of a face (three weights, one per corner) or of an edge (two weights,
 * for start and end). Exactly one of face and edge is set.
 */
public class Attachment {
	/**
	 * Each constructor leaves the other of face and edge null. coords.length (3 or 2) tells which
	 * kind this is.
	 */
	public Face face;
	public Edge edge;
	public double[] coords;

	public Attachment(Face face, double c0, double c1, double c2) {
		this.face = face;
		coords = new double[]{c0, c1, c2};
	}
	public Attachment(Edge edge, double c0, double c1) {
		this.edge = edge;
		coords = new double[]{c0, c1};
	}
}
