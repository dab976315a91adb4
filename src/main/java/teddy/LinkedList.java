package teddy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * teddy's own list: an ArrayList with the append/elements/vector names of the older list classes.
 */
public class LinkedList extends ArrayList<Object> {
	public void append(Object o) {
		add(o);
	}
	public Enumeration elements() {
		return vector().elements();
	}
	public Vector vector() {
		// A new Vector copies the elements, so elements() walks a snapshot that later list changes
		// do not reach.
		return new Vector<Object>(this);
	}
}
