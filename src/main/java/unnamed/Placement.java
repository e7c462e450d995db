/*
 * Mutable holder for a screen x/y and a short heading, filled in by the track renderer.
 */
package unnamed;

public final class Placement {
    public int posX;
    public int posY;
    public short heading;
}
