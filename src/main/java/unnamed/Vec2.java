/*
 * A mutable 2D integer vector. scale, scaleInto and dot treat the values as 16.16 fixed point and
 * widen to long before shifting back. add and subtract write into an out vector, which may also be
 * one of the inputs.
 */
package unnamed;

public final class Vec2 {
    public int x;
    public int y;

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vec2 other) {
        x = other.x;
        y = other.y;
    }

    public final void negate() {
        x = -x;
        y = -y;
    }

    public static final void add(Vec2 out, Vec2 lhs, Vec2 rhs) {
        out.x = lhs.x + rhs.x;
        out.y = lhs.y + rhs.y;
    }

    public final void addTo(Vec2 other) {
        x += other.x;
        y += other.y;
    }

    public static final void subtract(Vec2 out, Vec2 lhs, Vec2 rhs) {
        out.x = lhs.x - rhs.x;
        out.y = lhs.y - rhs.y;
    }

    public final void scaleInto(Vec2 value, int scale) {
        x = (int) (((long) value.x * (long) scale) >> 16);
        y = (int) (((long) value.y * (long) scale) >> 16);
    }

    public final void scale(int scale) {
        x = (int) (((long) x * (long) scale) >> 16);
        y = (int) (((long) y * (long) scale) >> 16);
    }

    public final int dot(Vec2 other) {
        // Both products are summed as longs before the shift, so only the final cast can overflow.
        long sum = ((long) x * (long) other.x) + ((long) y * (long) other.y);
        return (int) (sum >> 16);
    }

    /**
     * Octagonal estimate, max + min / 2 - min / 8: e.g. (3, 4) gives 4 + 1 - 0 = 5, and (65536,
     * 65536) gives 90112 against a true length of about 92682.
     */
    public final int approxLength() {
        int absX = FixedMath.abs(x);
        int absY = FixedMath.abs(y);
        if (absX > absY) {
            return absX + (absY >> 1) - (absY >> 3);
        }
        return absY + (absX >> 1) - (absX >> 3);
    }
}
