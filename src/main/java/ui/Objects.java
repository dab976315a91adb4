/*
 * Fixed-size, serializable holder for two, three, four or six objects, or none, read back by
 * position through get. size equals the array length, except in the empty holder, which has no
 * array, so get on it throws NullPointerException.
 */
package ui;

import java.io.Serializable;

public class Objects implements Serializable {
    private Object objects[];
    public int size;
    
    Objects() {
	size = 0;
	objects = null;
    }
    Objects(Object o1, Object o2) {
	size = 2;
	objects = new Object[2];
	objects[0] = o1;
	objects[1] = o2;
    }
    Objects(Object o1, Object o2, Object o3) {
	size = 3;
	objects = new Object[3];
	objects[0] = o1;
	objects[1] = o2;
	objects[2] = o3;
    }
    Objects(Object o1, Object o2, Object o3, Object o4) {
	size = 4;
	objects = new Object[size];
	objects[0] = o1;
	objects[1] = o2;
	objects[2] = o3;
	objects[3] = o4;
    }
    Objects(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
	size = 6;
	objects = new Object[size];
	objects[0] = o1;
	objects[1] = o2;
	objects[2] = o3;
	objects[3] = o4;
	objects[4] = o5;
	objects[5] = o6;
    }
    /**
     * An index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
     */
    public Object get(int i) {
	return objects[i];
    }
}
