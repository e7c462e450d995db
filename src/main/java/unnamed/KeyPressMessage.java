/*
 * A message of type 1 carrying one int. write copies the type and the value into slot 0 of a
 * StateBuffer, and load reads the value back. getInstance lazily creates one shared instance.
 */
package unnamed;

public final class KeyPressMessage extends Message {
    private static KeyPressMessage instance;
    public int value;

    public static KeyPressMessage getInstance() {
        if (instance == null) {
            instance = new KeyPressMessage();
        }
        return instance;
    }

    public KeyPressMessage() {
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
