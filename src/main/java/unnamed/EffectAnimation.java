/*
 * Runs one pooled sprite effect: a point that moves by a velocity each tick, a frame cursor that
 * advances at a fixed period, and an optional end condition. start arms it with a priority stored
 * in active, tick moves, animates and checks the end condition in that order, render draws it
 * through the race view, and release clears active and hides the sprite. The owning pool relies on
 * isActive to order and skip slots.
 */
package unnamed;

public final class EffectAnimation {
    public SpriteCursor state;
    /**
     * 0 never ends on its own, 1 ends after limit frame laps, 2 ends after limit accumulated
     * ticks; any other value never ends.
     */
    private int mode;
    private long limit;
    /**
     * Frame duration in the same units as step; 0 leaves the frame still.
     */
    private int period;
    private int elapsed;
    private int lapCount;
    private int elapsedTicks;
    private Vec2 sampleA;
    private Vec2 sampleB;
    /**
     * Priority of the running effect; any value above 0 counts as running.
     */
    public int active;
    private Placement position;
    private Vec2 delta;

    public EffectAnimation() {
        this.state = new SpriteCursor();
        this.sampleA = new Vec2();
        this.sampleB = new Vec2();
        this.active = 0;
        this.position = new Placement();
        this.delta = new Vec2();
        new Config();
    }

    public final void copyFrom(SpriteCursor source) {
        this.state.release();
        this.state.copyFrom(source);
    }

    /**
     * start puts mode back to 0, so configure has to be called after start, or the effect only
     * ends through release.
     */
    public final void start(int active) {
        this.sampleA.set(0, 0);
        this.sampleB.set(0, 0);
        this.mode = 0;
        this.elapsedTicks = 0;
        this.active = active;
        this.elapsed = 0;
        this.period = 0;
        this.lapCount = 0;
        this.period = 0;
        this.state.visible = true;
    }

    public final void tick(int step) {
        if (this.isActive()) {
            this.updateSamples(step);
            this.advanceElapsed(step);
            this.checkLimit(step);
        }

    }

    public final void render(RaceView track) {
        if (this.isActive()) {
            // The view writes the on-screen placement into position, which then places the sprite.
            track.applyForce(this.position, this.sampleA, (short)0);
            this.state.setPosition(this.position.posX, this.position.posY);
            this.state.draw();
        }

    }

    public final void setPosition(int x, int y) {
        this.sampleA.set(x, y);
    }

    public final void recordSampleB(int x, int y) {
        this.sampleB.set(x, y);
    }

    public final void configure(int mode, long limit) {
        this.mode = mode;
        this.limit = limit;
    }

    public final void setPeriod(int rate) {
        int value;
        if (rate > 0) {
            // A positive rate becomes the frame period through FixedMath.ratio; zero or a negative
            // rate disables frame advance.
            value = FixedMath.ratio(0, 1, rate);
        } else {
            value = 0;
        }

        this.period = value;
    }

    public final boolean isActive() {
        return this.active > 0;
    }

    public final void release() {
        this.active = 0;
        this.state.visible = false;
    }

    private void updateSamples(int step) {
        // The velocity in sampleB is scaled by the step into delta and added to the position in
        // sampleA.
        this.delta.scaleInto(this.sampleB, step);
        this.sampleA.addTo(this.delta);
    }

    private void advanceElapsed(int step) {
        if (this.period > 0) {
            this.elapsed += step;

            // Several frames can pass in one tick: with period 100, elapsed 30 and step 250,
            // elapsed becomes 280 and the loop runs twice (280, 180, 80). Because the test is
            // strict, an elapsed exactly equal to the period waits for the next tick.
            while(this.elapsed > this.period) {
                int next = this.state.frameIndex + 1;
                if (next >= this.state.frameCount) {
                    next = 0;
                    // Each wrap back to frame 0 counts one lap for mode 1.
                    ++this.lapCount;
                }

                this.state.frameIndex = next;
                this.elapsed -= this.period;
            }
        }

    }

    private void checkLimit(int step) {
        switch(this.mode) {
            case 0:
                return;
            case 1:
                // With limit 2, mode 1 releases the effect on the tick of the second wrap.
                if (this.lapCount < this.limit) {
                    return;
                }
                break;
            case 2:
                this.elapsedTicks += step;
                if (this.elapsedTicks < this.limit) {
                    return;
                }
                break;
            default:
                return;
        }

        this.release();
    }
}
