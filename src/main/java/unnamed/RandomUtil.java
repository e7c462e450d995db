/*
 * Lazily creates one Random and masks each next int to its low 27 bits, so results range from 0 to
 * 134217727.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil {
    private static Random random;

    private RandomUtil() {
    }

    public static int nextPositive() {
        if (random == null) {
            random = new Random();
        }
        int value = random.nextInt();
        return value & 0x7FFFFFF;
    }
}
