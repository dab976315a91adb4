// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import java.util.ArrayList;
import java.util.List;

/** A frame that holds child elements, in the order they were attached. */
public abstract class Container extends ReferenceFrame {
	final List<Element> children = new ArrayList<>();
}
