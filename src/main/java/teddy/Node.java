/*
 * A point placed at parameter t between p0 and p1.
 */
package teddy;

class Node extends Vertex2D {
    Vertex2D p0;
    Vertex2D p1;
    double t;
    
    Node(Vertex2D p0, Vertex2D p1, double t) {
        this.p0 = p0;
        this.p1 = p1;
        this.t = t;
        
        warp(Vertex2D.interporate(p0,p1,t));
        // It is fixed only at t exactly 0 with p0 fixed.
        if (t==0.0 && p0.fixed) this.fixed=true;
    }
    
    public String toString() {
        return p0.x+" "+p0.y+" - "+p1.x+" "+p1.y;
    }
    
}
