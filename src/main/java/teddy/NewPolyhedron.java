/*
 * Builds a closed 3D shape by collecting temporary triangles and quadrangles in tmp_polygons and
 * then turning them into mesh elements with postprocess_no_normalize. Polygon corners come from
 * get_vertex, given their coordinates. The stroke constructor lofts a 2D outline into a solid:
 * each outline point is scaled toward the outline's centroid along a half circle, with the height
 * on the second coordinate and the outline's y on the third.
 */
package teddy;

import java.util.Enumeration;

/** Polyhedron creation process.
It subclasses "Mesh" and builds its vertices through "mesh.get_vertex()".
*/
class NewPolyhedron extends Mesh{
    NewPolyhedron(){
        tmp_polygons = new LinkedList();
        _vertices = new LinkedList();
        _edges = new LinkedList();
        _polygons = new LinkedList();
    }
    
    /**
     * Corners given as coordinates pass through get_vertex; add_tmp_polygon instead takes existing
     * Vertex objects.
     */
    public void add_temp_polygon(double x0, double y0, double z0,
    double x1, double y1, double z1,
    double x2, double y2, double z2) {
        tmp_polygons.append(new Mesh.TmpPolygon(get_vertex(x0,y0,z0), get_vertex(x1,y1,z1), get_vertex(x2,y2,z2)));
    }
    
    /* Quadrangle.
     */
    public void add_temp_polygon(double x0, double y0, double z0,
    double x1, double y1, double z1,
    double x2, double y2, double z2,
    double x3, double y3, double z3) {
        tmp_polygons.append(new Mesh.TmpPolygon(get_vertex(x0,y0,z0), get_vertex(x1,y1,z1),
        get_vertex(x2,y2, z2), get_vertex(x3,y3, z3)));
    }
    
    /**
     * Has to be called after the polygons are added, because the no-argument constructor does not
     * do it.
     */
    public void generate_polygons() {
        postprocess_no_normalize();
    }
    
    public void add_tmp_polygon(Vertex v0, Vertex v1, Vertex v2){
        tmp_polygons.append(new Mesh.TmpPolygon(v0, v1, v2));
    }
    
    
    NewPolyhedron(LinkedList stroke){
        tmp_polygons = new LinkedList();
        _vertices = new LinkedList();
        _edges = new LinkedList();
        _polygons = new LinkedList();
        
        // center of gravity
        Enumeration e = stroke.elements();
        Vertex2D center = new Vertex2D(0,0);
        while(e.hasMoreElements()){
            Vertex2D point=(Vertex2D)e.nextElement();
            center.x+=point.x;
            center.y+=point.y;
        }
        // The stroke must hold at least one point.
        center.x/=stroke.size();
        center.y/=stroke.size();
        
        // elements
        e = stroke.elements();
        
        Vertex2D prev = (Vertex2D)e.nextElement();
        // Each segment becomes a band of 2*steps rows, with i covering angles from -pi/2 to pi/2
        // in steps of pi/8: the cosine scales the outline about the centroid and half the sine
        // gives a height from -0.5 to 0.5. For i = -4, r0 is cos(-pi/2), about 0, and h0 is -0.5;
        // r1 is cos(-3pi/8), about 0.383, and h1 is about -0.462.
        int steps=4;
        // Only consecutive points are joined, so the outline closes only if its last point repeats
        // its first.
        while(e.hasMoreElements()){
            Vertex2D next = (Vertex2D)e.nextElement();

            double x0 = prev.x;
            double y0 = prev.y;
            double x1 = next.x;
            double y1 = next.y;
            for (int i=-steps; i<steps; i++) {
                double r0 = Math.cos(i*Math.PI/steps/2);
                double h0 = Math.sin(i*Math.PI/steps/2)/2;
                double r1 = Math.cos((i+1)*Math.PI/steps/2);
                double h1 = Math.sin((i+1)*Math.PI/steps/2)/2;
                
                double xx0 = center.x+(x0-center.x)*r0;
                double yy0 = center.y+(y0-center.y)*r0;
                double xx1 = center.x+(x1-center.x)*r0;
                double yy1 = center.y+(y1-center.y)*r0;
                double xx2 = center.x+(x1-center.x)*r1;
                double yy2 = center.y+(y1-center.y)*r1;
                double xx3 = center.x+(x0-center.x)*r1;
                double yy3 = center.y+(y0-center.y)*r1;
                
                // The first and last rows have one ring where the radius factor is zero up to
                // rounding; they emit a triangle that meets the exact centroid at height -0.5 or
                // 0.5.
                if (i==-steps) {
                    tmp_polygons.append(new Mesh.TmpPolygon(get_vertex(center.x,h0,center.y),
                                        get_vertex(xx3,h1,yy3),
                                        get_vertex(xx2,h1,yy2)));
                } else if (i==steps-1) {
                    tmp_polygons.append(new Mesh.TmpPolygon(get_vertex(xx1,h0,yy1),
                                        get_vertex(xx0,h0,yy0),
                                        get_vertex(center.x,h1,center.y)));
                } else {
                    tmp_polygons.append(new Mesh.TmpPolygon(get_vertex(xx3,h1,yy3),
                                        get_vertex(xx2,h1,yy2),
                                        get_vertex(xx1,h0,yy1),
                                        get_vertex(xx0,h0,yy0)));
                }
            }
            
            prev = next;
        }

        // Turns the collected bands into mesh elements.
        postprocess_no_normalize();
    }
    
    
}
