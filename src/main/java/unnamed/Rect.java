package unnamed;

/**
 * Screen rectangle with inclusive edges, so its width is right - left + 1.
 */
public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
