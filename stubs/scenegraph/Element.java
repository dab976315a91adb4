// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/** Anything that hangs in the tree. Only what hangs under the Scene is drawn and picked. */
public abstract class Element {
	Container parent;

	/** Moves this element under c, at the end of its children; null detaches it. */
	public void setParent(Container c) {
		if (c == parent)
			return;
		if (parent != null)
			parent.children.remove(this);
		parent = c;
		if (c != null)
			c.children.add(this);
	}

	public Container getParent() {
		return parent;
	}
}
