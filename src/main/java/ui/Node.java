/*
 * Shows a teddy Vertex as a small ball of radius 0.05 bound to it. The constructor pins the
 * vertex, update moves the ball to the vertex's current position, and the selected flag picks one
 * of two green diffuse colours.
 */
package ui;

import java.util.ArrayList;

import scenegraph.Color;

import teddy.Vertex;

public class Node extends Ball {
    ArrayList<EdgeVisual> wires = new ArrayList();
    Vertex vertex;
    boolean selected;

    Node(Vertex vertex)
    {
	super(Model.teddyVertex_to_jaliceVector3(vertex), 0.05);
	vertex.fixed = true;
	this.vertex = vertex;
    }

    void set_selected(boolean selected)
    {
	this.selected = selected;
	if (selected) {
	    appearance.setDiffuseColor(new Color(0.5, 1, 0.5));
	} else {
	    appearance.setDiffuseColor(new Color(0.3, 0.5, 0.3, 1));
	}
    }

    void update()
    {
	vehicle.setPosition(Model.teddyVertex_to_jaliceVector3(vertex));
	set_selected(selected);
    }

}
