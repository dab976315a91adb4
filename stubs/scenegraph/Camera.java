// Stands in for the outside scene-graph library; only what the program calls is here.
package scenegraph;

/**
 * A camera looks from its parent's origin along the parent's +Z, with +Y up on the screen and +X
 * to the right. Camera space is the parent's frame.
 */
public abstract class Camera extends Element {
}
