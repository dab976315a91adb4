/*
 * Ring node with neighbour links, used when Doughnut splices loops.
 */
package board;

import teddy.Vertex2D;

class Node
{
    Vertex2D v;
    Node prev;
    Node next;

    Node(Vertex2D _v)
    {
	v = _v;
    }
}
