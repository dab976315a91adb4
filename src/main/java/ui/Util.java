/*
 * Static helpers for list and Vector copying, reversing and set-like comparison, integer
 * wrap-around, angles and rotation between Vector3 values, and conversions to vecmath and Vertex3d
 * types.
 */
package ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import scenegraph.Vector3;
import scenegraph.Vertex3d;

public class Util {
    public static Object tmp = null;
    public static ArrayList reverse(ArrayList list){
	ArrayList reversed = new ArrayList();
	int size = list.size();
	for(int i = 0; i < size; i++){
	    reversed.add(list.get(size-i-1));
	}
	return reversed;
    }
    
    public static ArrayList duplicate(ArrayList list){
	ArrayList copy = new ArrayList();
	copy.addAll(list);
	return copy;
    }
    /**
     * Returns a new Vector; the input is left unchanged.
     */
    public static Vector reverseVector(Vector vector){
	Vector new_vector = new Vector();
	int size = vector.size();
	for(int i = 0; i < size; i++){
	    new_vector.addElement(vector.elementAt(size-i-1));
	}
	return new_vector;
    }

    public static Vector duplicateVector(Vector vector){
	// Vector.clone copies the element references, not the elements.
	return (Vector)vector.clone();
    }

    public static Vector connectVector(Vector v0, Vector v1){
	Vector new_vector = duplicateVector(v0);
	int size = v1.size();
	for(int i = 0; i < size; i++){
	    new_vector.addElement(v1.elementAt(i));
	}
	return new_vector;
    }

    /**
     * Unlike connectVector, this adds v1's elements to v0 itself and returns v0.
     */
    public static Vector appendVector(Vector v0, Vector v1){
	int size = v1.size();
	for(int i = 0; i < size; i++){
	    v0.addElement(v1.elementAt(i));
	}
	return v0;
    }

    /**
     * Membership uses contains, so elements are matched by equals.
     */
    public static boolean isSubsetVector(Vector v0, Vector v1){
	for(int i = 0; i < v0.size(); i++){
	    if(!v1.contains(v0.elementAt(i))){
		return false;
	    }
	}
	return true;
    }

    /**
     * n must be positive for the loop to end; it steps by n until m lands in 0 to n-1, e.g.
     * mod(-3, 8) gives 5.
     */
    public static int mod(int m, int n){
	while(m < 0 || m >= n){
	    if(m >= n) m = m - n;
	    if(m < 0) m = m + n;
	}
	return m;
    }

    /**
     * Checks size and that each element of v0 is in v1, without counting repeats, so [a, a] and
     * [a, b] compare as equivalent.
     */
    public static boolean equivalentVector(Vector v0, Vector v1){
	if(v0.size() != v1.size()) return false;
	for(int i = 0; i < v0.size(); i++){
	    Object o = v0.elementAt(i);
	    if(v1.contains(o)==false) return false;
	}
	return true;
    }

    public static void printVector(Vector v){
	int size = v.size();
	for(int i = 0; i < size; i++){
	    System.out.print(","+v.elementAt(i));
	}
	System.out.println("");
    }


    /**
     * Angle in degrees from acos, in 0 to 180, made negative when the cross product of v0 and v1
     * does not point along normal, including when they are parallel.
     */
    public static double signedAngle180(Vector3 v0, Vector3 v1, Vector3 normal){
	double cos_theta = Vector3.dotProduct(v0, v1)/(v0.getLength()*v1.getLength());
	double theta = 180 * Math.acos(cos_theta) / Math.PI;
	Vector3 v_tmp = Vector3.crossProduct(v0, v1);
	if(Vector3.dotProduct(v_tmp,normal) > 0) return theta;
	return -theta;
    }

    public static double angle180(Vector3 v0, Vector3 v1){
	double cos_theta = Vector3.dotProduct(v0, v1)/(v0.getLength()*v1.getLength());
	double theta = 180 * Math.acos(cos_theta) / Math.PI;
	return theta;
    }

    /**
     * Splits v0 into y_vec = n x v0, x_vec = y_vec x n (the part perpendicular to n) and dz (the
     * part along n), then turns only the perpendicular part; x_vec is correct only because n is
     * normalized first. Rotating (1,0,0) by 90 about (0,0,1) gives (0,1,0).
     */
    public static Vector3 rotate(Vector3 v0, double degree, Vector3 normal_vector){
	normal_vector = Vector3.normalizeV(normal_vector);
	Vector3 y_vec = Vector3.crossProduct(normal_vector, v0);
	Vector3 x_vec = Vector3.crossProduct(y_vec, normal_vector);
	Vector3 dz = Vector3.subtract(v0,x_vec);
	Vector3 v_vec
	    = Vector3.add(Vector3.multiply(x_vec, Math.cos((Math.PI*degree)/180.)),
			  Vector3.multiply(y_vec, Math.sin((Math.PI*degree)/180.)));
	v_vec = Vector3.add(v_vec, dz);
	return v_vec;
    }

    public static Vertex3d getVertex3d(Vector3 pos, Vector3 normal){
	Vertex3d vertex = new Vertex3d(7);
	vertex.position.set(pos.x,pos.y,pos.z);
	vertex.normal.set(normal.x,normal.y,normal.z);
	return vertex;
    }

    public static Vector3 Point3dtoVector3(Point3d p){
	return new Vector3(p.x, p.y, p.z);
    }

    public static Vector3d Vector3toVector3d(Vector3 v){
	return new Vector3d(v.x,v.y,v.z);
    }

    /**
     * Arrays.sort on objects is a stable sort; the input list is left in its original order.
     */
    public static ArrayList sort(ArrayList vector, Comparator comparator){
	Object[] array = new Object[vector.size()];
	for(int i = 0; i < vector.size(); i++){
	    array[i] = vector.get(i);
	}
	Arrays.sort(array, comparator);
	ArrayList result = new ArrayList();
	for(int i = 0; i < array.length; i++){
	    result.add(array[i]);
	}
	return result;
    }
}
