/*
 * Empty class with no fields or methods.
 */
package callafen;

public class fVertex {
}
