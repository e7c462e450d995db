package unnamed;

/**
 * Message type 4, a race event: 0 green flag after the pace lap, 1 caution, 2 first car at the lap
 * limit, 3 restart lined up. write and read keep score in ints[0].
 */
public final class ScoreMessage extends Message {
    private static ScoreMessage instance;
    public int score;

    public static ScoreMessage getInstance() {
        if (instance == null) {
            instance = new ScoreMessage();
        }
        return instance;
    }

    public ScoreMessage() {
        type = 4;
    }

    public final void write(StateBuffer buf) {
        buf.type = type;
        buf.ints[0] = score;
    }

    public final void read(StateBuffer buf) {
        score = buf.ints[0];
    }
}
