/*
 * Pairs two groups and stores their kernel-position distance2, computed once at construction.
 */
package ui;

import teddy.Vector3D;

class GroupPair2{
    Group      group0;
    Group      group1;
    double     d;
    GroupPair2( Group f0, Group f1 ){
        this.group0 = f0;
        this.group1 = f1;
        this.d = teddy.Vector3D.distance2(f0.kernel.position, f1.kernel.position);
    }
}
