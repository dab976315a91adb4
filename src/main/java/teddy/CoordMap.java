package teddy;

/**
 * The mapping between board and screen coordinates named in the board paint and transform
 * signatures. Those methods have empty bodies and read nothing from it, so it has no members.
 */
public class CoordMap {
}
