/*
 * Checks EventQueue through post and poll. Each test reuses the shared message instances, changing
 * them between posts, and polls slots back into them, so every assertion rests on the queue
 * keeping what a message held when it was posted. Order must hold both across the ring's wrap and
 * across growth.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The key and race events the frame loop hands on, in the order they came.
 */
public class EventQueueTest {
    /**
     * The same KeyPressMessage instance serves every post; only its value changes between calls.
     */
    private static void post(EventQueue queue, int value) {
        KeyPressMessage key = KeyPressMessage.getInstance();
        key.value = value;
        queue.post(key);
    }

    /**
     * Loads the polled slot back into the shared KeyPressMessage and returns the value it carried.
     */
    private static int poll(EventQueue queue) {
        KeyPressMessage key = KeyPressMessage.getInstance();
        key.load((StateBuffer) queue.poll());
        return key.value;
    }

    @Test
    public void eventsComeOutInOrderAcrossTheWrap() {
        EventQueue queue = new EventQueue(8);
        for (int i = 0; i < 12; i++) {
            post(queue, i);
        }
        for (int i = 0; i < 10; i++) {
            assertEquals(i, poll(queue));
        }
        for (int i = 12; i < 20; i++) {
            post(queue, i);
        }
        for (int i = 10; i < 20; i++) {
            assertEquals(i, poll(queue));
        }
        assertFalse(queue.hasPending());
        assertNull(queue.poll());
    }

    @Test
    public void aFullQueueGrowsAndKeepsTheOrder() {
        EventQueue queue = new EventQueue(8);
        for (int i = 0; i < 10; i++) {
            post(queue, i);
        }
        for (int i = 0; i < 10; i++) {
            poll(queue);
        }
        // head is now past the start of the ring when it fills and grows.
        for (int i = 0; i < 40; i++) {
            post(queue, 100 + i);
        }
        // Forty posts into a queue made for 8, with its head already moved, must leave size at 48.
        assertEquals(48, queue.size);
        for (int i = 0; i < 40; i++) {
            assertEquals(100 + i, poll(queue));
        }
    }

    @Test
    public void aQueuedEventKeepsItsOwnKindAndValue() {
        EventQueue queue = new EventQueue(8);
        RaceMessage flag = RaceMessage.getInstance();
        flag.event = 3;
        queue.post(flag);
        // Clearing the message after posting shows that the slot still holds its own event 3.
        flag.event = 0;
        StateBuffer slot = (StateBuffer) queue.poll();
        assertEquals(4, slot.type);
        flag.read(slot);
        assertEquals(3, flag.event);
    }
}
