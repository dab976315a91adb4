package board;

import teddy.Vertex2D;

/**
 * The shortest link found between two loops.
 */
class LoopBridge
{
    Vertex2D v0; // on one loop
    Vertex2D v1; // on the other loop
    double distance;

    LoopBridge(Vertex2D _v0, Vertex2D _v1, double d)
    {
	v0 = _v0;
	v1 = _v1;
	distance = d;
    }
}
