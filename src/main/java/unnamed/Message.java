package unnamed;

/**
 * Base of every message the event queue carries. type tells a receiver how to read it: 1 key
 * press, 2 key release, 3 car event, 4 race event.
 */
public abstract class Message {
    public int type;

    /**
     * Copies this message into a queue slot, which keeps it until it is read.
     */
    public abstract void write(StateBuffer buf);
}
