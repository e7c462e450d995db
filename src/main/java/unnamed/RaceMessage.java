package unnamed;

/**
 * Message type 4, a race event: 0 green flag after the pace lap, 1 caution, 2 first car at the lap
 * limit, 3 restart lined up. write and read keep event in ints[0].
 */
public final class RaceMessage extends Message {
    private static RaceMessage instance;
    public int event;

    public static RaceMessage getInstance() {
        if (instance == null) {
            instance = new RaceMessage();
        }
        return instance;
    }

    public RaceMessage() {
        type = 4;
    }

    public final void write(StateBuffer buf) {
        buf.type = type;
        buf.ints[0] = event;
    }

    public final void read(StateBuffer buf) {
        event = buf.ints[0];
    }
}
