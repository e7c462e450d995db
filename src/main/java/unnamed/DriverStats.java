/*
 * Holds a driver's labels and seven stats. baseStats is the reset point, and currentStats is
 * scaled or raised from there and capped at 100. computeBonus reads stat 5 of currentStats.
 */
package unnamed;

public final class DriverStats
{
    public String nameLabel;
    public String spriteLabel;
    public String carNumberLabel;
    public String teamLabel;
    public String townLabel;
    public int level;
    public int[] baseStats = new int[7];
    public int[] currentStats = new int[7];


    public final void resetStats()
    {
        for (int i = 0; i < 7; ++i)
        {
            currentStats[i] = baseStats[i];
        }
    }

    public final void applyModifier(int factor)
    {
        for (int i = 0; i < 7; ++i)
        {
            // factor is fixed-point; each stat is converted to fixed-point, multiplied and
            // converted back before the cap.
            currentStats[i] = FixedMath.toInt(FixedMath.mul(factor, FixedMath.toFixed(currentStats[i])));

            if (currentStats[i] > 100)
            {
                currentStats[i] = 100;
            }
        }
    }

    public final void addToStats(int amount)
    {
        for (int i = 0; i < 7; ++i)
        {
            currentStats[i] += amount;

            if (currentStats[i] > 100)
            {
                currentStats[i] = 100;
            }
        }
    }

    /**
     * Picks a band from stat 5. Below 75, the middle argument is 1 with last argument 10, 20 or
     * 50. From 75 to 85 the result is 0. Above 85 the middle argument turns negative, down to
     * ratio(0, -3, 10) at 100 or more. For example, 70 falls in the 65–74 band and gives ratio(0,
     * 1, 50).
     */
    public final int computeBonus()
    {
        int[] stats = currentStats;
        int value;
        int bonus = (value = stats[5]) < 50 ? FixedMath.ratio(0, 1, 10) : (value >= 50 && value < 65 ? FixedMath.ratio(0, 1, 20) : (value >= 65 && value < 75 ? FixedMath.ratio(0, 1, 50) : (value >= 75 && value <= 85 ? 0 : (value > 85 && value <= 90 ? FixedMath.ratio(0, -1, 20) : (value > 90 && value <= 95 ? FixedMath.ratio(0, -1, 10) : (value > 95 && value < 100 ? FixedMath.ratio(0, -2, 10) : FixedMath.ratio(0, -3, 10)))))));

        return bonus;
    }
}
