/*
 * Spawns smoke, spark and hit particles from a shared EffectPool around one car each frame, driven
 * by the car's damage, segment heading and impact flags. render is the only entry point: it
 * projects the car into the view and, when the projected point lies on screen, runs the smoke,
 * flame and hit steps in that order. Timer fields carry milliseconds-style deltas between frames,
 * so each emitter keeps its own pacing. The game field must be set before render is called, since
 * every step reads it.
 */
package unnamed;

public final class CarEffects
{
    /**
     * Must be assigned before the first render; each step reads the car's position, velocity and
     * state through it.
     */
    public RaceCar game = null;
    public int smokeTimer = 0;
    public int sparkTimer = 0;
    public int flameTimer = 0;
    public int flameCooldown = 0;
    /**
     * One elapsed-time counter per impact side (0 to 3), indexed the same way as the side argument
     * of emitHits.
     */
    public int[] hitCounters;
    /**
     * Reused each frame as the output of view.applyForce, so no Placement is allocated per render.
     */
    public Placement position;

    private static final int smokeInterval = FixedMath.ratio(0, 1, 5);
    private static final int smokeSpread = RaceCar.MARGIN >> 2;
    private static final int smokeRise = RaceCar.SPACING >> 1;
    private static final int smokeVolume = FixedMath.ratio(0, 95, 100);
    private static final int sparkInterval = FixedMath.ratio(0, 1, 5);
    private static final int sparkMinVolume = FixedMath.ratio(0, 75, 100);
    private static final int sparkMaxVolume = FixedMath.ratio(0, 85, 100);
    /**
     * Negative, so subtracting it in updateFlame moves a spark to higher x and adding it moves the
     * spark to lower x.
     */
    private static final int sparkOffsetX = -((RaceCar.MARGIN >> 2) * 3);
    private static final int hitThreshold = FixedMath.ratio(0, 1, 5);
    private static final int hitMinVolume = FixedMath.ratio(0, 75, 100);
    private static final int hitMaxVolume = FixedMath.ratio(0, 85, 100);

    public CarEffects()
    {
        hitCounters = new int[4];
        for(int i = 0; i < 4; i++)
            hitCounters[i] = 0;

        position = new Placement();
    }

    public final void render(RaceView view, Painter g, int delta)
    {
        if(game.inPits)
            return;
        // After this call position holds the projected coordinates that are tested against the
        // painter's width and height below.
        view.applyForce(position, game.position, game.orientation);
        int x = position.posX;
        int y = position.posY;
        // The test is inclusive of width and height themselves, so a point exactly on the right or
        // bottom edge still gets effects.
        if(x < 0 || y < 0 || x > g.getWidth2() || y > g.getHeight2())
            return;
        emitSmoke(delta);
        updateFlame(delta);
        updateHits(view, delta);
    }

    private void emitSmoke(int delta)
    {
        EffectPool trackSet = EffectPool.getInstance();
        // The timer grows even while damage is below the threshold, so the first puff comes at
        // once when damage crosses it.
        smokeTimer += delta;
        if(game.damage < 0x8000)
            return;
        // smokeTimer is zeroed inside the loop, so at most one puff is spawned per call and any
        // excess time is dropped.
        while(smokeTimer > smokeInterval)
        {
            EffectAnimation trackSmoke;
            if((trackSmoke = trackSet.acquire("smoke", 1)) != null)
            {
                // The random term spans 0 to 2*spread-1, so after subtracting spread the offset is
                // in [-spread, spread); with spread 100 that is -100 to 99.
                int x = game.position.x + RandomUtil.nextPositive() % (smokeSpread << 1) - smokeSpread;
                int y = game.position.y - smokeRise;
                // Particle strength follows the car's y velocity scaled by the fixed-point volume
                // factor.
                int power = FixedMath.mul(game.velocity.y, smokeVolume);
                trackSmoke.setPosition(x, y);
                trackSmoke.recordSampleB(0, power);
                trackSmoke.setPeriod(8);
                trackSmoke.configure(1, 1L);
            }
            smokeTimer = 0;
        }
    }

    private void updateFlame(int deltaTime)
    {
        // A positive flameTimer means a burst is active; otherwise flameCooldown counts down to
        // the next chance of starting one.
        Segment route = game.segment;
        if(flameTimer > 0)
        {
            flameTimer -= deltaTime;
            // A burst ends when its time runs out or the segment heading becomes zero, and either
            // way the cooldown restarts at its full length.
            if(flameTimer <= 0 || route.heading == 0)
            {
                flameTimer = 0;
                flameCooldown = 0x40000;
                return;
            }
            // Unlike smoke, the interval is subtracted rather than the timer being zeroed, so a
            // long frame can spawn several sparks and the remainder carries over.
            for(sparkTimer += deltaTime; sparkTimer > sparkInterval; sparkTimer -= sparkInterval)
            {
                EffectPool trackSet = EffectPool.getInstance();
                EffectAnimation trackSpark;
                if((trackSpark = trackSet.acquire("sparks", 1)) != null)
                {
                    int xOffset0 = 0;
                    int x = game.position.x + randomRange(-2048, 2048);
                    // Three of the four remainder values shift the spark by +(MARGIN>>2)*3 and the
                    // fourth by the same amount in the other direction.
                    if(RandomUtil.nextPositive() % 4 < 3)
                        x -= sparkOffsetX;
                    else
                        x += sparkOffsetX;
                    int y = game.position.y - xOffset0 + randomRange(-2048, 2048);
                    int power = FixedMath.mul(game.velocity.y, randomRange(sparkMinVolume, sparkMaxVolume));
                    trackSpark.setPosition(x, y);
                    trackSpark.recordSampleB(0, power);
                    trackSpark.setPeriod(16);
                    trackSpark.configure(1, 1L);
                }
            }

            return;
        }
        if(route.heading == 0)
        {
            flameCooldown = 0;
            return;
        }
        flameCooldown -= deltaTime;
        if(flameCooldown <= 0)
        {
            // 4096 of the 65536 remainder values start a burst, one chance in sixteen per expired
            // cooldown.
            if(RandomUtil.nextPositive() % 0x10000 < 4096)
            {
                sparkTimer = 0;
                // Burst length is 0x8000 plus up to 98303, so between 32768 and 131071.
                flameTimer = 0x8000 + RandomUtil.nextPositive() % 98304;
            }
            // The cooldown is reloaded whether or not the roll started a burst.
            flameCooldown = 0x40000;
        }
    }

    private void updateHits(RaceView view, int deltaTime)
    {
        // All four counters advance every frame, even without impacts, so a side that has been
        // quiet fires at once on its next hit.
        for(int i = 0; i < 4; i++)
            hitCounters[i] += deltaTime;

        int damage = game.impactFlags;
        if(damage == 0)
            return;
        // Each mask tests two bits; 0x11 (bits 0 or 4) maps to side 2 and 0x22 (bits 1 or 5) to
        // side 3, while bits 2 and 3 map to sides 0 and 1.
        if((damage & 0x11) != 0)
            emitHits(2);
        if((damage & 0x22) != 0)
            emitHits(3);
        if((damage & 4) != 0)
            emitHits(0);
        if((damage & 8) != 0)
            emitHits(1);
    }

    private void emitHits(int side)
    {
        // A side bursts only after more than hitThreshold time since its last burst, which limits
        // it to one burst per interval even if flags stay set.
        if(hitCounters[side] > hitThreshold)
        {
            EffectPool trackSet = EffectPool.getInstance();
            // Up to five particles per burst; a null from the pool just skips that particle.
            for(int j = 0; j < 5; j++)
            {
                EffectAnimation trackHit;
                if((trackHit = trackSet.acquire("hit", 1)) != null)
                {
                    // Each particle starts within -2048 to 2047 of the car in both axes, then is
                    // pushed toward the struck side below.
                    int x = game.position.x + RandomUtil.nextPositive() % 4096 - 2048;
                    int y = game.position.y + RandomUtil.nextPositive() % 4096 - 2048;
                    int power = FixedMath.mul(game.velocity.y, randomRange(hitMinVolume, hitMaxVolume));
                    switch(side)
                    {
                    default:
                        break;
                    case 0:
                        y += RaceCar.SPACING >> 1;
                        break;
                    case 1:
                        y -= RaceCar.SPACING >> 1;
                        break;
                    case 2:
                        x -= RaceCar.MARGIN >> 1;
                        break;
                    case 3:
                        x += RaceCar.MARGIN >> 1;
                        break;
                    }

                    trackHit.setPosition(x, y);
                    trackHit.recordSampleB(0, power);
                    trackHit.setPeriod(10);
                    trackHit.configure(1, 1L);
                }
            }

            hitCounters[side] = 0;
        }
    }
    /**
     * Returns a value in [min, max), e.g. (-2048, 2048) gives -2048 to 2047; max must be greater
     * than min.
     */
    private static int randomRange(int min, int max) { return(min + RandomUtil.nextPositive() % (max - min)); }
}
