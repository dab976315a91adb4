package board;

import java.util.ArrayList;

import teddy.Vector2D;

public class EarCut
{
    /**
     * Has no triangulation step yet and returns null.
     */
    ArrayList<int[]> triangulate(ArrayList<Vector2D> points)
    {
	while (points.size() > 3) {
	}

	return null;
    }
}
