package unnamed;

/**
 * Growable ring buffer of events.
 */
public final class EventQueue {
    public int size = 0;
    public int count = 0;
    public int kind = 0;
    public StateBuffer[] items = null;
    public int tail = 0;
    public int head = 0;

    private static EventQueue instance = null;

    public static EventQueue getInstance() {
        return instance;
    }

    /**
     * Initializes event queue.
     *
     * @param kind kind passed to every new StateBuffer.
     */
    public EventQueue(int kind) {
        this.kind = kind;
        size = 16;
        // Slots are preallocated and reused. push() copies into them instead of storing the
        // message.
        items = new StateBuffer[size];
        for (int i = 0; i < size; ++i) {
            items[i] = new StateBuffer(this.kind);
        }
        reset();

        // Holds the most recently constructed queue.
        instance = this;
    }

    /**
     * Grows the queue by 16 slots, keeping the order of queued events.
     */
    private void grow() {
        StateBuffer[] oldItems = items;
        int oldSize = size;
        size += 0x10;
        items = new StateBuffer[size];
        for (int i = 0; i < oldSize; ++i) {
            // Unrolls the ring from head, so the queued events fill slots 0 to oldSize-1 in order.
            items[i] = oldItems[head];
            oldItems[head] = null;
            ++head;
            if (head == oldSize) {
                head = 0;
            }
        }
        for (int i = oldSize; i < size; ++i) {
            items[i] = new StateBuffer(kind);
        }
        head = 0;
        // grow() is called only when the queue is full, so count equals oldSize and the next write
        // goes to the first new slot.
        tail = count;
    }

    /**
     * Empties the queue.
     */
    public final void reset() {
        // The slots are kept and only the indices are reset.
        head = (tail = count = 0);
    }

    /**
     * Writes the message into the next free slot, growing the queue when full.
     */
    public final void post(Message message) {
        if (count == size) {
            synchronized (this) {
                grow();
            }
        }
        // Copies the message into the slot, so the caller keeps its own message.
        message.write(items[tail]);
        ++count;
        ++tail;
        if (tail == size) {
            tail = 0;
        }
    }

    /**
     * Has something in queue.
     */
    public final boolean hasPending() {
        if (count != 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes the oldest event from the queue.
     *
     * @return the event, or null if the queue is empty.
     */
    public final Message poll() {
        if (count == 0) {
            return null;
        }
        // The returned buffer is the queue's own slot. A later push that wraps around to it
        // overwrites it.
        StateBuffer packet = items[head];
        --count;
        ++head;
        if (head == size) {
            head = 0;
        }
        return packet;
    }
}
