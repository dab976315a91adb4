package board;

/**
 * Pairs a distance with an edge index.
 */
class ClosestEdge
{
    double d;
    int index1;

    ClosestEdge(double _d, int _i)
    {
	d = _d;
	index1 = _i;
    }
}
