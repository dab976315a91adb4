/*
 * Face bounded by one outer fEdge loop and any number of inner loops. edges() flattens all of them
 * into a new list. loops() returns the stored loop lists themselves, outer first.
 */
package callafen;

import java.util.ArrayList;

import ui.Callafen;

public class fFace {
  public Callafen callafen;

  public ArrayList<fEdge> outer_loop = new ArrayList<fEdge>();
  public ArrayList<ArrayList<fEdge>> inner_loops = new ArrayList<ArrayList<fEdge>>();

  public ArrayList<fEdge> edges() {
    ArrayList<fEdge> edges = new ArrayList<fEdge>();
    edges.addAll(this.outer_loop);
    for( ArrayList<fEdge> loop : this.inner_loops) {
      edges.addAll( loop);
    }
    return edges;
  }

  public ArrayList<ArrayList<fEdge>> loops() {
    ArrayList<ArrayList<fEdge>> loops = new ArrayList<ArrayList<fEdge>>();
    loops.add( this.outer_loop);
    loops.addAll( this.inner_loops);
    return loops;
  }
}
