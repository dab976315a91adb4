// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

import javax.vecmath.Matrix4d;

/** A 4x4 transformation matrix; the program only passes it around. */
public class Matrix44 extends Matrix4d {
}
