/*
 * Integer math helpers in 16.16 fixed point, where 65536 is 1.0. Multiply and divide widen to long
 * before shifting. atan2 uses a rational approximation, and sinOf interpolates a 65-entry
 * quarter-wave table in which a 16-bit angle of 16384 is a quarter turn and 32768 a half.
 * loadTables must run before sinOf, because it allocates sinTable and fills it from the sintab
 * resource; tanTable is filled the same way from tantab.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FixedMath {
    private static final int FIXED_ONE = 65536;
    private static final int SIN_ENTRIES = 65;
    private static int[] sinTable;
    private static int[] tanTable;

    private FixedMath() {
    }

    /**
     * Reads 65 big-endian ints per table with readInt. A null stream leaves that table zero-filled
     * and the method still returns true; a read error returns false.
     */
    public static boolean loadTables(AssetManager assets) {
        sinTable = new int[SIN_ENTRIES];
        tanTable = new int[SIN_ENTRIES];
        try {
            DataInputStream input = assets.openResource("sintab", "bin");
            if (input != null) {
                for (int i = 0; i < SIN_ENTRIES; i++) {
                    sinTable[i] = input.readInt();
                }
                assets.closeResource();
            }
            input = assets.openResource("tantab", "bin");
            if (input != null) {
                for (int i = 0; i < SIN_ENTRIES; i++) {
                    tanTable[i] = input.readInt();
                }
                assets.closeResource();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static final int mul(int a, int b) {
        // The 32.32 product is held in a long so it cannot overflow before the shift back to
        // 16.16; e.g. 2.0 (131072) times 1.5 (98304) gives 196608, which is 3.0.
        long product = (long) a * (long) b;
        return (int) (product >> 16);
    }

    public static final int div(int a, int b) {
        // The dividend is shifted up 16 bits in long arithmetic so the quotient stays 16.16; e.g.
        // div(65536, 131072) is 32768, or 0.5. A b of zero throws ArithmeticException.
        return (int) ((((long) a << 16)) / b);
    }

    public static final int abs(int value) {
        // mask is 0 for non-negative values and -1 for negative ones, so the xor and subtract
        // negate only negative inputs; Integer.MIN_VALUE stays negative.
        int mask = value >> 31;
        return (value ^ mask) - mask;
    }

    public static final int mod(int value, int modulus) {
        // Java's % keeps the sign of value, so mod(-5, 3) is -2.
        return (value) % modulus;
    }

    // rational approximation of atan(ratio) for 0 <= ratio <= 1
    private static int atanApprox(int ratio) {
        // Worked case: ratio 65536 (1.0) gives squared 65536, numerator 1245184, denominator
        // 1572864 and a result of 51882, about 0.7917 radians.
        int squared = mul(ratio, ratio);
        int numerator = 4 * squared + 983040;
        int denominator = squared + 8 * squared + 983040;
        return div(mul(ratio, numerator), denominator);
    }

    public static final int atan2(int y, int x) {
        boolean negativeX = x < 0;
        boolean negativeY = y < 0;
        int absX = abs(x);
        int absY = abs(y);
        // Magnitudes with any of the top 9 bits set are shifted down 8 bits, so that absY << 8 and
        // absX << 8 cannot overflow below. Both are shifted together, which leaves their ratio
        // unchanged.
        if ((absX & 0xFF800000) != 0) {
            absX >>= 8;
            absY >>= 8;
        }
        if ((absY & 0xFF800000) != 0) {
            absX >>= 8;
            absY >>= 8;
        }
        // 102943 is pi / 2 and 205887 is pi in 16.16 fixed point
        int angle;
        // Picks the octant so that the ratio passed to atanApprox stays within 0..1: the smaller
        // magnitude shifted up 8, divided by the larger shifted down 8, equals (small / large) *
        // 65536. A zero denominator means the larger magnitude is below 256, and the angle is then
        // taken as exactly 0 or pi / 2.
        if (absY <= absX) {
            int denominator = absX >> 8;
            if (denominator == 0) {
                angle = 0;
            } else {
                angle = atanApprox((absY << 8) / denominator);
            }
        } else {
            int denominator = absY >> 8;
            if (denominator == 0) {
                angle = 102943;
            } else {
                angle = 102943 - atanApprox((absX << 8) / denominator);
            }
        }
        // Mirrors into the left half-plane, then negates for negative y, so results span -pi..pi;
        // e.g. x = -1.0 and y = 0 give 205887.
        if (negativeX) {
            angle = 205887 - angle;
        }
        if (negativeY) {
            angle = -angle;
        }
        return angle;
    }

    public static final int sinOf(short angle) {
        int quadrant;
        int value;
        // Folds the angle into 0..16384 and records the quadrant for the final sign; e.g. 20000
        // becomes 12768 in quadrant 2, where the result stays positive.
        if (angle >= 0) {
            if (angle > 16384) {
                quadrant = 2;
                value = 32768 - angle;
            } else {
                quadrant = 1;
                value = angle;
            }
        } else {
            if (angle < -16384) {
                quadrant = 3;
                value = 32768 + angle;
            } else {
                quadrant = 4;
                value = -angle;
            }
        }
        int position = value;
        // value >> 8 picks the table entry and the low 8 bits interpolate toward the next entry.
        // Exactly 16384 gives index 64, the last entry, so 1.0 is returned directly instead of
        // reading index 65.
        int index = value >> 8;
        int result;
        if (index == 64) {
            result = FIXED_ONE;
        } else {
            int base = sinTable[index++];
            int next = sinTable[index];
            result = base + (((next - base) * (position & 255)) >> 8);
        }
        switch (quadrant) {
            case 4:
            case 3:
                return -result;
            default:
                return result;
        }
    }

    public static final int toFixed(int value) {
        return value << 16;
    }

    public static final int ratio(int base, int numerator, int denominator) {
        // Builds base plus numerator / denominator in 16.16; e.g. ratio(40, 0, 10) is 2621440, or
        // 40.0.
        return (base << 16) + ((numerator << 16) / denominator);
    }

    public static final int toInt(int value) {
        return value >> 16;
    }

    public static final int mulBy66(int value) {
        return value * 66;
    }

    /**
     * Multiplies by 46603 / 256, about 182.04, so 90 degrees gives 16383, just under the 16384
     * quarter turn that sinOf uses.
     */
    public static final short degreesToAngle(int degrees) {
        return (short) (degrees * 46603 >> 8);
    }

    public static final short angleToDegrees(int angle) {
        return (short) (angle / 360);
    }

    /**
     * Scales by 652 / 4096 and truncates to short, so 16.16 radians map to sinOf's angle units;
     * e.g. 102943 (pi / 2) gives 16386.
     */
    public static final short rotationScale(int value) {
        return (short) (value * 652 >> 12);
    }

    public static final int toScaledInt(short value) {
        // The opposite direction of rotationScale: multiplies by 402 / 64, about 6.28, so 16384
        // becomes 102912, close to pi / 2 in 16.16.
        return (value * 402) >> 6;
    }

    public static final int mulFixed(int a, int b) {
        long result = (long) a * (long) b;
        return (int) (result >> 16);
    }

    public static final int sign(int value) {
        if (value > 0) {
            return 1;
        } else if (value < 0) {
            return -1;
        } else {
            return 0;
        }
    }
}
