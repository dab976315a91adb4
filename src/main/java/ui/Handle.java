/*
 * Cycles through eight preset layouts of child markers and commits the current one to the draft
 * asset. switch_primitive rebuilds the child list and stores each child's pose in the handle's own
 * frame in three maps. update_position_and_normal maps those stored poses into world space, so it
 * must run whenever the children or the handle pose change. add_to_the_scene pushes an undo step
 * and then turns the handle and its children into groups, or into a column for layout 1.
 */
package ui;

import java.util.ArrayList;
import java.util.HashMap;

import scenegraph.Color;
import scenegraph.Transformable;

import teddy.Vector3D;

/**
 * A yellow callafen marker whose blue child facetons sit at fixed offsets in the handle's own
 * frame, so they follow it when it moves.
 */
public class Handle extends CallafenVisual {

    /**
     * The cylinder turns yellow to set the handle apart from its children, which add_child colors
     * blue.
     */
    public Handle(Vector3D _position, Vector3D _normal, Vector3D _up) {
        super(_position, _normal, _up, false);
        cylinder.appearance.setDiffuseColor(new Color(1.0, 1.0, 0.0));
    }
    
    /**
     * Child markers of the current layout, kept in world space; rebuilt by switch_primitive and
     * read when committing to the asset.
     */
    ArrayList<CallafenVisual> children = new ArrayList<CallafenVisual>();
    
    /**
     * Index of the current layout, kept from 0 to 7: 0 has no children, 1 has two arcs that commit
     * as a Column, and 2 to 7 hold one to four side, back or top children.
     */
    int primitive_type = 0;
    
    /**
     * Advances to the next layout, wrapping 7 back to 0, and discards the old children before
     * building new ones.
     */
    void switch_primitive() {
        primitive_type++;
        if(primitive_type == 8) primitive_type = 0;
        
        // Old children leave the scene graph before the list is cleared, so none stays there once
        // the list forgets it.
        for(CallafenVisual child : children)
            child.removeFromScenegraph();
        children.clear();
        
        switch(primitive_type) {
            case 0:
                break;
            case 1:
                // Builds two mirrored arcs of four children, one for sign -1 and one for +1, each
                // starting at the handle origin with normal +z in handle space.
                for(int sign = -1; sign <= 1; sign += 2) {
                    Vector3D prev_position = new Vector3D();
                    Vector3D prev_normal = new Vector3D(0.0, 0.0, 1.0);
                    
                    // Each step turns the normal a further 30 degrees about the handle's y axis,
                    // so the fourth child's normal is 120 degrees from +z.
                    double angle = Math.PI / 6.0 * sign;
                    final double length = 0.075 * sign;
                    
                    for(int i = 1; i <= 4; i++) {
                        Vector3D next_normal = Vector3D.rotate(prev_normal, new Vector3D(0.0, 1.0, 0.0), angle);
                        
                    Vector3D prev_cross = Vector3D.cross_product(new Vector3D(0.0, 1.0, 0.0), prev_normal);
                    Vector3D next_cross = Vector3D.cross_product(new Vector3D(0.0, 1.0, 0.0), next_normal);
                    
                    // Steps along the tangents at both ends of the segment (y cross each normal)
                    // scaled by 0.075; for the first +1 step the x component is 0.075 + 0.075 ×
                    // cos 30° ≈ 0.140, and the -1 arc mirrors it at -0.140.
                    Vector3D next_position = Vector3D.add(prev_position,
                                                          Vector3D.multiply(prev_cross, length),
                                                          Vector3D.multiply(next_cross, length));
                    
                    add_child(next_position, next_normal, new Vector3D(0.0, 1.0, 0.0));
                    
                    // The new child starts the next segment, so positions accumulate along the
                    // arc.
                    prev_position = next_position;
                    prev_normal = next_normal;
                    }
                }
                
                break;
            case 2:
                add_child(new Vector3D(0.2, 0.0, -0.1), new Vector3D(1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                break;
            case 3:
                add_child(new Vector3D(0.2, 0.0, -0.1), new Vector3D(1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                add_child(new Vector3D(-0.2, 0.0, -0.1), new Vector3D(-1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                break;
            case 4:
                add_child(new Vector3D(0.2, 0.0, -0.2), new Vector3D(1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                add_child(new Vector3D(-0.2, 0.0, -0.2), new Vector3D(-1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                add_child(new Vector3D(0.0, 0.0, -0.4), new Vector3D(0.0, 0.0, -1.0), new Vector3D(0.0, 1.0, 0.0));
                break;
            case 5:
                add_child(new Vector3D(0.2, 0.0, -0.1), new Vector3D(1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                add_child(new Vector3D(0.0, 0.2, -0.1), new Vector3D(0.0, 1.0, 0.0), new Vector3D(0.0, 0.0, 1.0));
                break;
            case 6:
                add_child(new Vector3D(0.2, 0.0, -0.1), new Vector3D(1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                add_child(new Vector3D(-0.2, 0.0, -0.1), new Vector3D(-1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                add_child(new Vector3D(0.0, 0.2, -0.1), new Vector3D(0.0, 1.0, 0.0), new Vector3D(0.0, 0.0, 1.0));
                break;
            case 7:
                add_child(new Vector3D(0.2, 0.0, -0.2), new Vector3D(1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                add_child(new Vector3D(-0.2, 0.0, -0.2), new Vector3D(-1.0, 0.0, 0.0), new Vector3D(0.0, 1.0, 0.0));
                add_child(new Vector3D(0.0, 0.0, -0.4), new Vector3D(0.0, 0.0, -1.0), new Vector3D(0.0, 1.0, 0.0));
                add_child(new Vector3D(0.0, 0.2, -0.1), new Vector3D(0.0, 1.0, 0.0), new Vector3D(0.0, 0.0, 1.0));
                break;
        }
        
       
        // New children hold raw handle-local coordinates, so this call with the handle's own pose
        // must move them into world space before the repaint.
        update_position_and_normal(position, normal, up);
        
        Main.frame.repaint();
    }
    
    /**
     * Each child's position, normal and up in the handle's frame, keyed by the child object and
     * read on every pose update.
     */
    HashMap< CallafenVisual, Vector3D > relative_positions = new HashMap< CallafenVisual, Vector3D >();
    HashMap< CallafenVisual, Vector3D > relative_normals = new HashMap< CallafenVisual, Vector3D >();
    HashMap< CallafenVisual, Vector3D > relative_ups = new HashMap< CallafenVisual, Vector3D >();
    
    /**
     * Takes coordinates in the handle's frame (x across, y along up, z along normal); the child
     * sits at those raw coordinates until the next update_position_and_normal.
     */
    public void add_child(Vector3D position, Vector3D normal, Vector3D up) {
        CallafenVisual child = new CallafenVisual(position, normal, up, false);
        
        relative_positions.put(child, position);
        relative_normals.put(child, normal);
        relative_ups.put(child, up);
        
        // Children always go into Main.worldVehicle, whatever container the handle itself was
        // added to.
        child.addToScenegraph(Main.worldVehicle);
        children.add(child);
        
        child.cylinder.appearance.setDiffuseColor(new Color(0.0, 0.0, 1.0));
    }
    
    /**
     * Moves the handle, then places each child by expressing its stored offsets in the handle's
     * new frame.
     */
    public void update_position_and_normal(Vector3D _position, Vector3D _normal, Vector3D _up) {
        super.update_position_and_normal(_position, _normal, _up);
        
        for(CallafenVisual child : children) {
            // The frame is orthonormal only when up has unit length and is perpendicular to the
            // normal.
            Vector3D z_vec = new Vector3D(this.normal);
            Vector3D y_vec = this.up;
            Vector3D x_vec = Vector3D.cross_product(y_vec, z_vec);
            
            Vector3D vec = Vector3D.add(Vector3D.multiply(x_vec, relative_positions.get(child).x),
                                        Vector3D.multiply(y_vec, relative_positions.get(child).y),
                                        Vector3D.multiply(z_vec, relative_positions.get(child).z));
            Vector3D normal = Vector3D.add(Vector3D.multiply(x_vec, relative_normals.get(child).x),
                                        Vector3D.multiply(y_vec, relative_normals.get(child).y),
                                        Vector3D.multiply(z_vec, relative_normals.get(child).z));
            // Normals and ups are renormalized so children get unit directions even if the frame
            // axes are not unit length.
            normal.normalize();
            Vector3D up = Vector3D.add(Vector3D.multiply(x_vec, relative_ups.get(child).x),
                                        Vector3D.multiply(y_vec, relative_ups.get(child).y),
                                        Vector3D.multiply(z_vec, relative_ups.get(child).z));
            up.normalize();
            
            // For example, a handle at (1, 0, 0) with normal (0, 0, 1) and up (0, 1, 0) has x =
            // (1, 0, 0), so offset (0.2, 0, -0.1) lands at (1.2, 0, -0.1).
            child.update_position_and_normal(Vector3D.add(position, vec), normal, up);
        }
    }
    
    public void update_normal(Vector3D _normal, Vector3D up) {
        
    }
    
    void add_column_to_the_scene() {
        // Layout 1 becomes one Column whose callafen normal points opposite the handle normal.
        Column column = new Column(new Callafen(position, Vector3D.multiply(normal, -1.0), up));
        DraftTool.draftTool.asset.current_root.groups.add(column);
        DraftTool.draftTool.asset.update_facetons();
    }
    
    /**
     * Records an undo step before the asset changes, then commits the current layout and rebuilds
     * the facetons.
     */
    void add_to_the_scene() {
        Main.main.pushUndo();
        
        // Layout 1 commits only the column; its arc children do not become groups.
        if(primitive_type == 1) {
            add_column_to_the_scene();
            return;
        }
        
        // Layouts with children become one group holding one subgroup per child plus one for the
        // handle, each with a kernel at that marker's current world pose; the group's own kernel
        // repeats the handle pose.
        if(children.size() != 0) {
            Group group = new Group();
            DraftTool.draftTool.asset.current_root.groups.add(group);
            ArrayList<CallafenVisual> _children = Util.duplicate(children);
            _children.add(this);
            for(CallafenVisual child : _children) {
                Callafen new_callafen = new Callafen(child.position, child.normal, child.up);
                Group subgroup = new Group();
                subgroup.kernel = new_callafen;
                group.groups.add(subgroup);
            }
            group.kernel = new Callafen(position, normal, up);
        } else {
            Group group = new Group();
            group.kernel = new Callafen(position, normal, up);
            DraftTool.draftTool.asset.current_root.groups.add(group);
        }

        // Facetons are rebuilt once, after all groups are in place.
        DraftTool.draftTool.asset.update_facetons();
    }
    
    /**
     * Adding or removing the handle carries its current children along, so they show and hide
     * together.
     */
    void addToScenegraph(Transformable container) {
        super.addToScenegraph(container);
        for(CallafenVisual child : children)
            child.addToScenegraph(container);
    }
    
    void removeFromScenegraph() {
        super.removeFromScenegraph();
        for(CallafenVisual child : children)
            child.removeFromScenegraph();
    }
}
