package teddy;

/**
 * The type of parent tells whether vertex lies on a face, an edge or a vertex. Getters cast
 * without checking.
 */
class PathElement
{
  Object parent;
  Vertex vertex;

    public PathElement( Object parent, Vertex vertex )
  {
    this.parent = parent;
    this.vertex = vertex;
  }

  // Returns true if this path element in on an edge of a polygon
    boolean onEdge()
  {
    return ( parent instanceof Edge );
  }

  // Returns true if this path element in on the surface of a polygon
    boolean onPolygon()
  {
    return ( parent instanceof Face );
  }

  // Returns true if this path element is on a vertex
    boolean onVertex()
  {
    return ( parent instanceof Vertex );
  }

  // Returns parent as an Edge
    Edge getEdge()
  {
    return ( Edge ) parent;
  }

  // Returns parent as a Polygon
    Face getPolygon()
  {
    return ( Face ) parent;
  }

  // Returns parent as a Vertex
    Vertex getParentVertex()
  {
    return ( Vertex ) parent;
  }

  // Returns the coincident moving path Vertex...
    Vertex getVertex()
  {
    return vertex;
  }

  // Returns the parent of this path element
    Object getParent()
  {
    return parent;
  }

  /**
   * Any parent that is not a Face or Edge is cast to Vertex, so any other type throws
   * ClassCastException.
   */
  Vector3D getNormal()
  {
    if ( parent instanceof Face )
      return (( Face ) parent ).normal;
    else if ( parent instanceof Edge )
      return (( Edge ) parent ).get_normal();
    else
      return (( Vertex ) parent ).normal;
  }
}
