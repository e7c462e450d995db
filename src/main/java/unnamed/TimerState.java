package unnamed;

/**
 * Message type 1. write and load keep value in ints[0]; getInstance creates one shared instance on
 * first use.
 */
public final class TimerState extends Message {
    private static TimerState instance;
    public int value;

    public static TimerState getInstance() {
        if (instance == null) {
            instance = new TimerState();
        }
        return instance;
    }

    public TimerState() {
        type = 1;
    }

    public final void write(StateBuffer buf) {
        buf.type = type;
        buf.ints[0] = value;
    }

    public final void load(StateBuffer buf) {
        value = buf.ints[0];
    }
}
