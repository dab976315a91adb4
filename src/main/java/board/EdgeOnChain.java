package board;

import java.io.Serializable;

import teddy.Edge2D;

public class EdgeOnChain implements Serializable
{
    Chain chain;
    // because an edge could be just a point when points.size() == 1
    // so index refers to the i-th point instead of the edge
    // with the head of a sequence of points as index 0
    int index; 
    Edge2D edge2D;

    EdgeOnChain(Chain chain, int index, Edge2D edge2D)
    {
	this.chain = chain;
	this.index = index;
	this.edge2D = edge2D;
    }
}
