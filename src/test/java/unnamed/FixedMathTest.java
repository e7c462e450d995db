/*
 * Checks the 16.16 helpers in FixedMath against known values: products and quotients, a
 * quadrant-aware arctangent, a sine read from tables, and conversions between radians and short
 * angles in which 16384 is a quarter turn. loadTables fills the tables from the data folder once,
 * before any test runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The 16.16 arithmetic and angles the race and the track view rest on.
 */
public class FixedMathTest {
    /**
     * 1.0 in 16.16.
     */
    private static final int ONE = 65536;

    @BeforeClass
    public static void loadTables() {
        AssetManager assets = new AssetManager();
        assets.folder = "data";
        assertTrue(FixedMath.loadTables(assets));
    }

    @Test
    public void productsQuotientsAndRatios() {
        // The expected values fit a plus b over c: 1 + 5/10 = 1.5 and 0 + -1/4 = -0.25.
        assertEquals(3 * ONE / 2, FixedMath.ratio(1, 5, 10));
        assertEquals(-ONE / 4, FixedMath.ratio(0, -1, 4));
        assertEquals(3 * ONE, FixedMath.mul(3 * ONE / 2, 2 * ONE));
        assertEquals(ONE / 3, FixedMath.div(ONE, 3 * ONE));
        // Large values keep their precision through the long product.
        assertEquals(300 * ONE, FixedMath.div(FixedMath.mul(300 * ONE, 20 * ONE), 20 * ONE));
        assertEquals(5, FixedMath.abs(-5));
        // The remainder takes the sign of the dividend, as Java's % does, so -5 mod 3 gives -2.
        assertEquals(-2, FixedMath.mod(-5, 3));
        // ms to 16.16 seconds.
        assertTrue(Math.abs(FixedMath.mulBy66(1000) - ONE) < 600);
    }

    @Test
    public void atan2CoversAllQuadrants() {
        // Pi over two in 16.16: 1.5708 × 65536 ≈ 102943.
        int quarter = 102943;
        assertEquals(0, FixedMath.atan2(0, ONE));
        assertEquals(quarter, FixedMath.atan2(ONE, 0));
        assertTrue(Math.abs(FixedMath.atan2(ONE, ONE) - quarter / 2) < 500);
        assertTrue(Math.abs(FixedMath.atan2(ONE, -ONE) - 3 * quarter / 2) < 500);
        // Results run from -pi to pi, so the third quadrant comes out negative.
        assertTrue(Math.abs(FixedMath.atan2(-ONE, -ONE) + 3 * quarter / 2) < 500);
        // Long vectors keep their ratio; tiny ones still point along their longer side.
        assertTrue(Math.abs(FixedMath.atan2(200 * ONE, 200 * ONE) - quarter / 2) < 500);
        assertEquals(0, FixedMath.atan2(1, 200));
        assertEquals(quarter, FixedMath.atan2(200, 1));
    }

    @Test
    public void sineFoldsEveryQuadrantOntoTheTable() {
        assertEquals(0, FixedMath.sinOf((short) 0));
        assertEquals(ONE, FixedMath.sinOf((short) 16384));
        // 5461 is a third of a quarter turn, 30 degrees, whose sine is one half.
        int half = FixedMath.sinOf((short) 5461);
        assertTrue(Math.abs(half - ONE / 2) < 100);
        assertEquals(half, FixedMath.sinOf((short) (32768 - 5461)));
        assertEquals(-half, FixedMath.sinOf((short) -5461));
        assertEquals(-half, FixedMath.sinOf((short) (-32768 + 5461)));
    }

    @Test
    public void anglesConvertBetweenRadiansAndShortUnits() {
        // A quarter turn in degrees comes out one below 16384.
        assertEquals(16383, FixedMath.degreesToAngle(90));
        short quarter = FixedMath.rotationScale(102943);
        assertTrue(Math.abs(quarter - 16384) < 8);
        assertTrue(Math.abs(FixedMath.toScaledInt(quarter) - 102943) < 200);
        assertEquals(32768 / 360, FixedMath.angleToDegrees(32768));
    }
}
