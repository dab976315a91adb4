/*
 * Holds two Callafen objects and the distance2 between their positions, computed once on
 * construction.
 */
package ui;

import java.util.ArrayList;

import teddy.Vector3D;

class CallafenPair {
  Callafen callafen0;
  Callafen callafen1;
  double d;
  CallafenPair(Callafen f0, Callafen f1, ArrayList<Group> groups) {
    callafen0=f0;
    callafen1=f1;
    d=Vector3D.distance2(callafen0.position, callafen1.position);
  }
}
