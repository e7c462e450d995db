/*
 * Carries parallel int and Object arrays of the given size; its own write does nothing.
 */
package unnamed;

public final class StateBuffer extends Message {
    public int[] ints;
    public Object[] values;

    public StateBuffer(int count) {
        values = new Object[count];
        ints = new int[count];
    }

    public final void write(StateBuffer buf) {}
}
