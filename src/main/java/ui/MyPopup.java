/*
 * Builds a right-click menu for a screen point and carries out the chosen entry. show finds the
 * visual under the point and stores it in the static picked_callafen. It fills the menu with
 * scene-wide entries when nothing is hit, or with per-group entries when something is.
 * actionPerformed later reads that same static field, plus the clicked item's label, to decide
 * what to do. So show must run before any menu action, and every menu label must match the string
 * tested in actionPerformed exactly.
 */
package ui;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MyPopup implements ActionListener {
    static int index;

    static void show(Point p, int _index) {
	index = _index;
	// Falls back to a polygon pick and then looks up the visual whose group holds that callafen, so
	// clicking a polygon acts on its whole group.
	picked_callafen = DraftTool.draftTool.pick_callafen(p);
	if (picked_callafen == null) {
	    Callafen callafen = DraftTool.draftTool.pick_callafen_polygon(p);
	    Iterator iterator = DraftTool.draftTool.asset.facetonvisuals.iterator();
	    while (iterator.hasNext()) {
		CallafenVisual facetonvisual = (CallafenVisual)iterator.next();
		// The first visual whose group contains the polygon's callafen wins; if none does,
		// picked_callafen stays null and the scene-wide menu is shown.
		if (facetonvisual.group.get_all_facetons().contains(callafen)){
		    picked_callafen = facetonvisual;
		    break;
		}
	    }
	}

	JPopupMenu popup = new JPopupMenu();
	ActionListener action = new MyPopup();
	JMenuItem item;
	if (picked_callafen == null) {
	    item = popup.add("show all");
	    item.addActionListener(action);
	    item = popup.add("hide all");
	    item.addActionListener(action);
	    item = popup.add("clear");
	    item.addActionListener(action);
	} else {
	    // The label follows the kernel's current flag, so a visible group offers "hide" and a
	    // hidden one offers "show".
	    item = popup.add(picked_callafen.group.kernel.show_polygon ? "hide" : "show");
	    item.addActionListener(action);
	    item = popup.add("delete");
	    item.addActionListener(action);
	    Group parent_group = picked_callafen.group.get_parent();
	    // "kernel" is offered only below the top level, because that action writes into the parent
	    // group's kernel.
	    if (DraftTool.draftTool.asset.root_group != parent_group) {
		item = popup.add("kernel");
		item.addActionListener(action);
	    }
	}
	popup.show(Main.frame.awtComponent, p.x, p.y);
    }

    /**
     * Shared between show and actionPerformed; holds the last pick, or null when nothing was hit.
     */
    static CallafenVisual picked_callafen = null;

    public void actionPerformed(ActionEvent ev) {
	String label = ((JMenuItem) ev.getSource()).getLabel();
	if (label.equals("delete")) {
	    // pushUndo runs before recursive_delete, so whatever it records is taken while the group
	    // still exists.
	    Main.main.pushUndo();
	    DraftTool.draftTool.asset.root_group.recursive_delete(picked_callafen.group);
	    DraftTool.draftTool.asset.update_facetons();
	} else if (label.equals("hide")) {
            Iterator iterator = picked_callafen.group.get_all_facetons().iterator();
	    while (iterator.hasNext()) {
		Callafen callafen = (Callafen)iterator.next();
		callafen.show_polygon = false;
	    }	
	    DraftTool.draftTool.asset.update_facetons();
	} else if (label.equals("show")) {
            Iterator iterator = picked_callafen.group.get_all_facetons().iterator();
	    while (iterator.hasNext()) {
		Callafen callafen = (Callafen)iterator.next();
		callafen.show_polygon = true;
	    }	
	    DraftTool.draftTool.asset.update_facetons();
	} else if (label.equals("show all")) {
            Iterator iterator = DraftTool.draftTool.asset.root_group.get_all_facetons().iterator();
	    while (iterator.hasNext()) {
		Callafen callafen = (Callafen)iterator.next();
		callafen.show_polygon = true;
		// The scene-wide entries also attach each polygon's vehicle to the world or detach it,
		// whereas the per-group hide and show only flip the flag and call update_facetons.
		callafen.polygon.vehicle.setParent(Main.worldVehicle);
	    }	
	} else if (label.equals("hide all")) {
            Iterator iterator = DraftTool.draftTool.asset.root_group.get_all_facetons().iterator();
	    while (iterator.hasNext()) {
		Callafen callafen = (Callafen)iterator.next();
		callafen.show_polygon = false;
		callafen.polygon.vehicle.setParent(null);		
	    }	
	} else if (label.equals("clear")) {
	    DraftTool.draftTool.asset.clear();
	} else if (label.equals("kernel")) {
	    Group parent_group = picked_callafen.group.get_parent();
	    // The parent gets a new Callafen built from the picked group's kernel.
	    parent_group.kernel = new Callafen(picked_callafen.group.kernel);
	    DraftTool.draftTool.asset.update_facetons();
	}
	// Every branch ends with this repaint.
	Main.frame.repaint();
    }
}
