package board;

/**
 * Pairs a distance with a point index.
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
