/*
 * A small serializable holder for two, three, four or six objects, read back by position with get;
 * size records how many were given.
 */
package teddy;

import java.io.Serializable;

public class Objects implements Serializable {
	private Object[] objects;
	public int size;
	/**
	 * The empty form keeps size 0 and no array, so get must not be called on it.
	 */
	Objects() {
                size=0;
                objects=null;
        }
	Objects(Object o, Object o2) {
                size=2;
		objects = new Object[2];
		objects[0] = o;
		objects[1] = o2; 
	}
	Objects(Object o, Object o2, Object o3) {
                size=3;
		objects = new Object[3];
		objects[0] = o;
		objects[1] = o2; 
		objects[2] = o3; 
	}
	Objects(Object o, Object o2, Object o3, Object o4) {
                size=4;
		objects = new Object[size];
		objects[0] = o;
		objects[1] = o2; 
		objects[2] = o3; 
		objects[3] = o4; 
	}
	Objects(Object o, Object o2, Object o3, Object o4, Object o5, Object o6) {
                size=6;
		objects = new Object[size];
		objects[0] = o;
		objects[1] = o2; 
		objects[2] = o3; 
		objects[3] = o4; 
		objects[4] = o5; 
		objects[5] = o6; 
	}
	public Object get(int i) {
		return objects[i];
	}
}
