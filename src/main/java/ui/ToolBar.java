/*
 * Vertical, non-floating Swing tool bar whose contents are chosen by a ToolBarInterface target.
 * The constructor lets the target add buttons through addButton and addToggleButton, and each
 * press is reported back to the target by the button's label. The toggle buttons act as one
 * exclusive group.
 */
package ui;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ToolBar extends JToolBar {

    ToolBarInterface target;

    /**
     * Sets no target and no layout, and adds no buttons.
     */
    ToolBar() {
    }

    public ToolBar(ToolBarInterface target) {
	this.target=target;
	setLayout
	    (new BoxLayout(this, BoxLayout.Y_AXIS));
	setFloatable(false);
	target.initializeButtons(this);
    }

    public void buttonPressed(String name) {
	target.buttonPressed(name);
    }

    public void addButton(String label) {
	add (new MyButton(label));
    }

    /**
     * The toggle buttons added so far, scanned on each release so that only one stays selected.
     */
    ArrayList<JToggleButton> toggle_buttons = new ArrayList<JToggleButton>();

    public void addToggleButton(String label) {
	JToggleButton button = new MyToggleButton(label);
	toggle_buttons.add(button);
	add(button);
    }

    public static Font font = new Font("Helvetica", Font.PLAIN, 12);
    
    class MyButton extends JButton {
	MyButton(String label) {
	    setFont(font);
	    setLabel(label);
	    addMouseListener(
			     new MouseAdapter() {
				 // Plain buttons report on mouse press.
				 public void mousePressed(MouseEvent e) {
				     buttonPressed(getLabel());
				 }
			     });
	}
    }	 

    class MyToggleButton extends JToggleButton {
	MyToggleButton(String label) {
	    setFont(font);
	    setLabel(label);
	    addMouseListener(
			     new MouseAdapter() {
				 // Toggle buttons report on mouse release and then reset the selection across the
				 // whole group.
				 public void mouseReleased(MouseEvent e) {
				     buttonPressed(getLabel());
				     // only the released button stays selected
				     for(JToggleButton button: toggle_buttons) {
					 // Buttons are matched by label, so toggle buttons that share a label are
					 // selected together.
					 if(!((JToggleButton)(e.getSource())).getLabel().equals(button.getLabel()))
					     button.setSelected(false);
					 else
					     button.setSelected(true);
				     }
				 }
			     });
	}
    }	 
}
