/*
 * Connects to an EVaRT2 motion-capture stream and turns markers named left, right, top and bottom
 * into a position, normal and up vector for Main.main.handle. The data listener stores each
 * incoming frame in currentFrame and calls GetVectors on every third frame. GetVectors reads each
 * body's markers, scales them and mirrors x, then derives a center and normal from whichever
 * markers are present. It rotates the results to follow the camera, updates the handle and
 * repaints. The marker vectors are fields, so when a frame has no bodies the previous top value is
 * still used.
 */
package ui;

import java.awt.Color;
import java.net.SocketException;

import jp.ralritec.evart.BodyData;
import jp.ralritec.evart.BodyDefs;
import jp.ralritec.evart.EVaRT2Expended;
import jp.ralritec.evart.FrameOfData;
import jp.ralritec.evart.MarkerData;
import jp.ralritec.evart.event.EVaRT2DataEvent;
import jp.ralritec.evart.event.EVaRT2DataListener;
import jp.ralritec.evart.event.EVaRT2MessageEvent;
import jp.ralritec.evart.event.EVaRT2MessageListener;

import teddy.Vector2D;
import teddy.Vector3D;

public class SampleClientExpanded {

    private EVaRT2Expended evart2;
    private FrameOfData currentFrame = null;
    private boolean inRepaint = false;
    private long startTime = 0;
    private long counter = 0;
    /**
     * Markers are multiplied by scale*scaling = 0.009 * 0.2 = 0.0018, so a coordinate of 1000
     * becomes 1.8.
     */
    double scaling = .2; 
    double scale =  .009;
    float ox=0, oy=0, oz=0, initial_point = 0.01F;
    double ballRadius = .03;
    double itaRadius  = .08;
    double itaThickness  = .02;
    double SHADOW_THICKNESS  = 0.001;
    double shadowRadius  = .08;
    Color itaColor = new Color( 0.5f, 0.5f, .9f, 1.0f);
    Vector3D left = new Vector3D(initial_point,oy,initial_point);
    Vector3D right = new Vector3D(ox,initial_point,initial_point);
    Vector3D top = new Vector3D(initial_point,initial_point,initial_point);
    Vector3D bottom = new Vector3D(initial_point,initial_point,oz);
    Vector3D scaling_left = new Vector3D(initial_point,oy,initial_point);
    Vector3D scaling_right = new Vector3D(ox,initial_point,initial_point);
    Vector3D scaling_top = new Vector3D(initial_point,initial_point,initial_point);
    Vector3D scaling_bottom = new Vector3D(initial_point,initial_point,oz);

    private BodyDefs def;
    
    
    public SampleClientExpanded() {
        currentFrame = new FrameOfData();
        startup();
        
    }
    
    private void startup() {
        evart2 = new EVaRT2Expended();
        
        try {
            // A non-zero result from initialize ends the process; a SocketException is only
            // printed, and setup carries on.
            if (evart2.initialize("", "") != 0) {
                System.exit(1);
            }
        } catch (SocketException se) {
            se.printStackTrace();
        }
        
        
        evart2.setDataListener(new EVaRT2DataListener() {
            public void received(EVaRT2DataEvent e) {
                
                // startTime is taken from the first frame only.
                if (startTime == 0)
                    startTime = System.currentTimeMillis();
                // counter counts every frame received, including frames that return early below,
                // so the every-third-frame test runs on this count.
                counter++;
                
                if (inRepaint)
                    return;
                
                synchronized (currentFrame) {
                    currentFrame = e.getFrameOfData();
                }  
                
                // recompute the vectors on every third frame
                if ((counter%3) == 0) {
                        GetVectors();
                        }
            }
        });
        
        evart2.setMessageListener(new EVaRT2MessageListener() {
            public void messageReceived(EVaRT2MessageEvent e) {
                
            }
        });
        
        evart2.setMessageListener(new EVaRT2MessageListener() {
            public void messageReceived(EVaRT2MessageEvent e) {
            }
        });
        
        
        // Body definitions are fetched only while def is still null.
        if(def == null)
            def = evart2.getBodyDefs();
    }
    
    private void GetVectors(){ 
        
        // These defaults read ox, oy and oz before they are zeroed below. With them at zero, norm
        // starts as (0,0,1) and center as (0.005, 0.005, 0.01), and these are the values converted
        // when the frame has no bodies.
        Vector3D norm=new Vector3D(ox,oy,1);
        Vector3D center=new Vector3D(initial_point/2,initial_point/2,initial_point);
        Vector3D up = new Vector3D(ox,oy,oz);

        ox=0;
        oy=0;
        oz=0;
        if (evart2 != null)
            evart2.setCenterOffset(ox, oy, oz, true);
        

        // Works on the frame held at this moment; a frame the listener assigns afterwards does not
        // affect this pass.
        FrameOfData data = currentFrame;
        
        
        if (evart2 != null){
            evart2.getObjectNameList(data);
            
        }
        
        // Every body writes the same variables, so with several bodies the later ones win wherever
        // they set a value.
        for (int i = 0; i < data.NumBodies; i++) {
            
            BodyData body = data.BodyDataArray[i];

            for (int j = 0; j < body.NumMarkers; j++) {
                MarkerData md = body.Markers[j];
            }
            
            String leftN = "left";
            String rightN = "right";
            String topN = "top";
            String bottomN = "bottom";


            
            // An index of -1 means the name was not found, and the matching default vector is used
            // instead.
            final int leftMarker = evart2.getMarkerIndexByName(leftN);
            final int rightMarker = evart2.getMarkerIndexByName(rightN);
            final int topMarker = evart2.getMarkerIndexByName(topN);
            final int bottomMarker = evart2.getMarkerIndexByName(bottomN);


            if (leftMarker != -1) {
                left  = new Vector3D(body.Markers[leftMarker].X,
                body.Markers[leftMarker].Y,
                body.Markers[leftMarker].Z);
            }
            else {
                left  = new Vector3D(initial_point,oy,initial_point);
            }

            
            if (rightMarker != -1) {
                right  = new Vector3D(body.Markers[rightMarker].X,
                body.Markers[rightMarker].Y,
                body.Markers[rightMarker].Z);
            }
            else {
                right = new Vector3D(ox,initial_point,initial_point);
            }

            
            if (topMarker != -1) {
                top  = new Vector3D(body.Markers[topMarker].X,
                body.Markers[topMarker].Y,
                body.Markers[topMarker].Z);
            }
            else {
                top = new Vector3D(initial_point,initial_point,initial_point);
            }

            
            if (bottomMarker != -1) {
                bottom  = new Vector3D(body.Markers[bottomMarker].X,
                body.Markers[bottomMarker].Y,
                body.Markers[bottomMarker].Z);
            }
            else {
                bottom = new Vector3D(initial_point,initial_point,oz);
            }

            left = Vector3D.multiply(left,scale*scaling) ;
            right = Vector3D.multiply(right,scale*scaling) ;
            top = Vector3D.multiply(top,scale*scaling) ;
            bottom = Vector3D.multiply(bottom,scale*scaling) ;
            
            // These are the same objects as left, right, top and bottom, not copies, so the x
            // negation below changes them too.
            scaling_left = left;
            scaling_right = right;
            scaling_top = top;
            scaling_bottom = bottom;

            // Negating x mirrors every marker across the YZ plane.
            left.x = left.x * (-1);
            right.x = right.x * (-1);
            top.x = top.x * (-1);
            bottom.x = bottom.x * (-1);
           
            
            if (leftMarker != -1 && rightMarker != -1) {
                // With both side markers, the center is their midpoint. The normal comes from the
                // left-right and left-top edges, or from the left-bottom edge when top is missing.
                center.x = ( (left.x + right.x)/2);
                  center.y = ((left.y + right.y)/2);
                  center.z = ((left.z + right.z)/2);   
                
                if (topMarker != -1) {
                    norm = Vector3D.cross_product( Vector3D.subtract(left,right),
                                                   Vector3D.subtract(left,top));
                    up = Vector3D.subtract(top, center);
                }
                else if (bottomMarker!= -1) {
                  norm = Vector3D.cross_product(Vector3D.subtract(left,right),
                                      Vector3D.subtract(left,bottom));
                } else {
                    norm = new Vector3D(ox,oy,1);
                }
            } 
            
            else if (leftMarker == -1) {
                
                if (bottomMarker != -1 && topMarker !=-1 && rightMarker !=-1){
                // A weighted sum whose weights add to one: 5/17 = 120/408 and 7/24 = 119/408, so
                // 169 + 120 + 119 = 408 over 408.
                center.x = (((bottom.x*169)/408)+((top.x*5)/17)+((right.x*7)/24));
                center.y = (((bottom.y*169)/408)+((top.y*5)/17)+((right.y*7)/24));
                center.z = (((bottom.z*169)/408)+((top.z*5)/17)+((right.z*7)/24));
                
                norm = Vector3D.cross_product(Vector3D.subtract(right,top),
                Vector3D.subtract(right,bottom));
                up = Vector3D.subtract(top, center);
                } else { norm = new Vector3D(ox,oy,1); }
            }
            
            else {
                if (bottomMarker != -1&& topMarker !=-1 && leftMarker !=-1) {
                
                // The weights again sum to one: 169/170 - 49/170 + 5/17 (that is, 50/170) =
                // 170/170.
                center.x = (((bottom.x*169)/170)-((top.x*49)/170)+((left.x*5)/17));
                center.y = (((bottom.y*169)/170)-((top.y*49)/170)+((left.y*5)/17));
                center.z = (((bottom.z*169)/170)-((top.z*49)/170)+((left.z*5)/17));
                
                norm = Vector3D.cross_product(Vector3D.subtract(left,top),
                Vector3D.subtract(left,bottom));
                up = Vector3D.subtract(top, center);
                } else {
                    norm = new Vector3D(ox,oy,1);
                }
            }

        }
        // The normal is made unit length before it is rotated into the camera view.
        norm.normalize();
        norm = convert_to_camera_view(norm);
        center = convert_to_camera_view(center);
        // up is always recomputed here from top and the converted center, whatever the branches
        // above assigned to it.
        up = Vector3D.subtract(convert_to_camera_view(top), center);
        up.normalize();

        Main.main.handle.update_position_and_normal(center, norm, up);
        
        Main.frame.repaint();
    }

    /**
     * Rotates the x/y part of v to follow the camera's horizontal direction. x_vec is the unit
     * direction from the world origin to the camera's x/y position. The result is v.y along x_vec
     * plus v.x along y_vec, with z unchanged, so a vector (0, 1, z) maps onto the camera's
     * horizontal direction.
     */
    static Vector3D convert_to_camera_view(Vector3D v) {
        Vector3D camera_position = GLFrame.convert(Main.frame.cameraVehicle.getPosition(Main.worldVehicle));
        Vector2D x_vec = new Vector2D(camera_position.x, camera_position.y);
        x_vec.normalize_self();
        Vector2D y_vec = Vector2D.rotate90(x_vec);
        y_vec.normalize_self();

        Vector2D projected_v = Vector2D.add(Vector2D.multiply(x_vec, v.y),Vector2D.multiply(y_vec, v.x));
        return new Vector3D(projected_v.x, projected_v.y,  v.z);
    }
};
