/*
 * Keeps a static stack of Group snapshots: pushUndo stores a duplicate of the group, and popUndo
 * removes and returns the newest one, or null when empty.
 */
package ui;

import java.util.ArrayList;
import java.util.Vector;

public class Undo {
    /////////////////////////////////////////// undo
    static ArrayList<Group> undo_history = new ArrayList<Group>();
    public static void pushUndo(Group group){
	undo_history.add(group.duplicate());
    }

    public static Group popUndo(Vector models){
	if(undo_history.size()==0) return null;
	Group g = undo_history.get(undo_history.size()-1);
	undo_history.remove(undo_history.size()-1);
	return g;
    }
}
