package unnamed;

/**
 * The game clock. time is the game time in ms and step the length of the last frame, kept between
 * minStep and maxStep so a long stall does not jump the race. The clock holds while paused.
 */
public final class DeltaTracker {
    private static DeltaTracker instance;
    public int time;
    public int step;
    private int last;
    private int maxStep;
    private int minStep;
    private int pausedAt;

    public DeltaTracker(int now, int maxStep, int minStep) {
        last = now;
        this.maxStep = maxStep;
        this.minStep = minStep;
        time = 0;
        step = 0;
        instance = this;
    }

    public static DeltaTracker getInstance() {
        return instance;
    }

    public final void update(int now) {
        step = now - last;
        last = now;
        if (step > maxStep) {
            step = maxStep;
        }
        if (step < minStep) {
            step = minStep;
        }
        time += step;
    }

    public final void pause() {
        pausedAt = (int) System.currentTimeMillis();
    }

    /**
     * The time spent paused is not counted: the last frame moves forward by it.
     */
    public final void resume() {
        last += (int) System.currentTimeMillis() - pausedAt;
    }
}
