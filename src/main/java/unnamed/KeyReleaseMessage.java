/*
 * A message of type 2 with the same one-int layout. write stores the type and the value in a
 * StateBuffer's first int slot, load restores the value, and getInstance lazily builds one shared
 * instance.
 */
package unnamed;

public final class KeyReleaseMessage extends Message {
    private static KeyReleaseMessage instance;
    public int value;

    public static KeyReleaseMessage getInstance() {
        if (instance == null) {
            instance = new KeyReleaseMessage();
        }
        return instance;
    }

    public KeyReleaseMessage() {
        type = 2;
    }

    public final void write(StateBuffer buf) {
        buf.type = type;
        buf.ints[0] = value;
    }

    public final void load(StateBuffer buf) {
        value = buf.ints[0];
    }
}
