/*
 * Draws a Callafen pose as a thin cylinder centred on a position and lying across its normal, with
 * a flat black cylinder on the z=0 plane below it as a shadow. It also builds two tori. The
 * constructor and update_position_and_normal copy the pose vectors and rebuild the geometry from
 * them. Both then call update_shadow, which recomputes the shadow and torus geometry from the
 * stored position, normal and up. update_style only recolours the main cylinder to show selection.
 */
package ui;

import scenegraph.Color;
import scenegraph.Transformable;

import teddy.Vector2D;
import teddy.Vector3D;

public class CallafenVisual {
  Group group;

  Vector3D position;
  Vector3D normal;
  Vector3D up=new Vector3D(0, 0, 1);

  Cylinder cylinder;
  Cylinder shadow;
  Torus torus;
  Torus shadow_torus;
  double THICKNESS=0.02;
  double SHADOW_THICKNESS=0.002;
  double radius=0.08;
  boolean show_torus;
  boolean show_shadow_torus;


  CallafenVisual() {
  }

  /**
   * Takes the pose from the group's kernel and the selection state from the group.
   */
  CallafenVisual(Group group) {
    // The pose and the selected flag come from the group's kernel through the other constructor,
    // and the group link is set only after that constructor has built the geometry.
    this(group.kernel.position, group.kernel.normal, group.kernel.up, group.selected);
    this.group=group;
  }

  CallafenVisual(Vector3D position, Vector3D normal, Vector3D up, boolean selected) {
    // The vectors are copied, so later changes to the caller's vectors do not move this visual
    // until update_position_and_normal is called.
    this.position=new Vector3D(position);
    this.normal=new Vector3D(normal);
    this.up=new Vector3D(up);

    // The cylinder runs from position minus normal*THICKNESS to position plus normal*THICKNESS.
    // With THICKNESS 0.02 it is 0.04 long and radius 0.08 wide.
    cylinder=new Cylinder(GLFrame.convert(Vector3D.subtract(position, Vector3D.multiply(normal, THICKNESS))), GLFrame.convert(Vector3D.add(position, Vector3D.multiply(normal, THICKNESS))), radius);
    if(selected) {
      cylinder.appearance.setDiffuseColor(cylinder_selected_color);
    } else {
      cylinder.appearance.setDiffuseColor(cylinder_default_color);
    }

    // This geometry is replaced at once by update_shadow below, which moves it to the ground
    // plane; only the radius and the black colour set here are kept.
    shadow=new Cylinder(GLFrame.convert(position), GLFrame.convert(Vector3D.add(position, Vector3D.multiply(normal, SHADOW_THICKNESS))), radius);
    shadow.appearance.setDiffuseColor(Color.BLACK);

    torus=new Torus(GLFrame.convert(position), GLFrame.convert(normal), 0.05);
    shadow_torus=new Torus(GLFrame.convert(position), GLFrame.convert(normal), 0.05);

    update_shadow();
  }

  public void update_position_and_normal(Vector3D new_position, Vector3D normal, Vector3D up) {
    this.position=new Vector3D(new_position);
    this.normal=new Vector3D(normal);
    this.up=new Vector3D(up);

    // The vehicle is placed at the cylinder's lower end, the same point passed as the first end of
    // the rebuilt geometry.
    cylinder.vehicle.setPosition(GLFrame.convert(Vector3D.subtract(position, Vector3D.multiply(normal, THICKNESS))), null);
    cylinder.update_geometry(GLFrame.convert(Vector3D.subtract(position, Vector3D.multiply(normal, THICKNESS))), GLFrame.convert(Vector3D.add(position, Vector3D.multiply(normal, THICKNESS))), GLFrame.convert(up));
    update_shadow();
  }

  public void update_style(boolean selected) {
    if(selected) {
      cylinder.appearance.setDiffuseColor(cylinder_selected_color);
    } else {
      cylinder.appearance.setDiffuseColor(cylinder_default_color);
    }
  }

  Color cylinder_selected_color=new Color(0.5, 0.1, 0.1);
  Color cylinder_default_color=new Color(0.5, 0.5, 0.5);


  Vector3D cross;

  /**
   * Delegates to Callafen's static projection, using this visual's stored position and normal.
   */
  Vector3D project_onto_callafen(Vector2D p) {
    return Callafen.project_onto_callafen(p, position, normal);
  }

  void addToScenegraph(scenegraph.Transformable container) {
    cylinder.addToScenegraph(container);
    shadow.addToScenegraph(container);
    update_shadow();
  }

  void removeFromScenegraph() {
    cylinder.removeFromScenegraph();
    shadow.removeFromScenegraph();
    torus.removeFromScenegraph();
    shadow_torus.removeFromScenegraph();
  }

  /**
   * The shadow spans z from -SHADOW_THICKNESS to +SHADOW_THICKNESS straight under the position,
   * whatever the position's height.
   */
  void update_shadow() {
    Vector3D shadow_position0=new Vector3D(position.x, position.y, -SHADOW_THICKNESS);
    Vector3D shadow_position1=new Vector3D(position.x, position.y, SHADOW_THICKNESS);
    shadow.update_geometry(GLFrame.convert(shadow_position1), GLFrame.convert(shadow_position0), GLFrame.convert(normal));
    // This axis is perpendicular to both z and the normal. When the normal is parallel to z the
    // product is zero, so normal × up is used instead, which needs up not to be parallel to the
    // normal.
    cross=Vector3D.cross_product(new Vector3D(0, 0, 1), normal);
    if(cross.length()==0) {
      cross=Vector3D.cross_product(normal, up);
    }
    cross.normalize_self();
    torus.update_geometry(GLFrame.convert(position), GLFrame.convert(cross));
    // The shadow torus lies flat on the ground at the shadow's lower z, with its axis always +z.
    shadow_torus.update_geometry(GLFrame.convert(shadow_position0), GLFrame.convert(new Vector3D(0, 0, 1)));
  }


}
