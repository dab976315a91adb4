/*
 * 2D face as returned by Tracer.trace: an outer Edge2D loop plus hole loops. edges() returns every
 * edge in a new list, outer loop first. loops() lists the stored loops, outer first.
 */
package callafen;

import java.util.ArrayList;

import teddy.Edge2D;

import ui.Callafen;

public class fFace2D {
  public Callafen callafen;

  public ArrayList<Edge2D> outer_loop = new ArrayList<Edge2D>();
  public ArrayList<ArrayList<Edge2D>> inner_loops = new ArrayList<ArrayList<Edge2D>>();

  public fFace2D(){
  }

  public fFace2D( ArrayList<Edge2D> outer_loop, ArrayList<ArrayList<Edge2D>> inner_loops){
    // Keeps the passed lists themselves rather than copies, so later changes to them show in the
    // face.
    this.outer_loop = outer_loop;
    this.inner_loops = inner_loops;
  }

  public ArrayList<Edge2D> edges() {
    ArrayList<Edge2D> edges = new ArrayList<Edge2D>();
    edges.addAll(this.outer_loop);
    for( ArrayList<Edge2D> loop : this.inner_loops) {
      edges.addAll( loop);
    }
    return edges;
  }

  public ArrayList<ArrayList<Edge2D>> loops() {
    ArrayList<ArrayList<Edge2D>> loops = new ArrayList<ArrayList<Edge2D>>();
    loops.add( this.outer_loop);
    loops.addAll( this.inner_loops);
    return loops;
  }
}
