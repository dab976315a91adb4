package board;

import java.util.ArrayList;

import teddy.Vector2D;

public class EarCut
{
    /**
     * Has no triangulation step yet: returns null for three points or fewer, and never returns for
     * more.
     */
    ArrayList<int[]> triangulate(ArrayList<Vector2D> points)
    {
	while (points.size() > 3) {
	}

	return null;
    }
}
