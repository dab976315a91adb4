package board;

import java.io.Serializable;

import teddy.Vertex2D;

public class VertexOnChain implements Serializable
{	Vertex2D v; 		// vertex itself
	Chain stroke;		// hosting stroke
	double path_length;// path length from the starting point of the host stroke
	int index;			// index on hosting chain
	/**
	 * Left at 0 by both constructors that set data.
	 */
	double distance;

	public VertexOnChain(){
	}
	public VertexOnChain( Vertex2D v, Chain stroke, double path_length, int index)
	{	// v must be a point of stroke
	
		this.v = v;
		this.stroke = stroke;
		this.path_length = path_length; 
		this.index = index;
	}
	
	static public VertexOnChain find_closest_VertexOnChain( Chain stroke, Vertex2D p ){
		return stroke.find_closest_VertexOnChain(p);
	}
	/**
	 * path_length adds up segment lengths up to point index and then the distance from that point
	 * to v, e.g. segments of 3 and 4 with v 1 past point 2 give 8. The stroke must have at least
	 * index+1 points.
	 */
	public VertexOnChain( Vertex2D v, Chain stroke, int index )
	{	// calculate path_lentgh
		
		this.v = v;
		this.stroke = stroke;
		this.index = index;
		path_length = 0;
		int i;
		for(i=0;i<index;i++)
		{	path_length += Vertex2D.distance( stroke.getPoint(i), stroke.getPoint(i+1) );
		}
		path_length += Vertex2D.distance( stroke.getPoint(index), v );
	}

}
