package com.dorrenix.minifc.miniawt;

/**
 * A queue container for managing the event driven model.
 */
public final class EventQueue {

    private int head;

    private int count;

    private int capacity = 8;

    /**
     * The buffer is a fixed ring of 8 events. For example, with head 6 and count 3, the next event
     * goes to slot (6+3)%8 = 1.
     */
    private final long[] slots = new long[capacity];

    /**
     * The requested capacity is ignored; the queue always holds 8 events.
     */
    EventQueue(int capacity) {
    }

    /**
     * Put an event(for example: mouse pressed) to the queue.
     * The event is dropped when the queue is full.
     */
    final void enqueue(long event) {
        synchronized (slots) {
            if (count < capacity) {
                slots[(head + count) % capacity] = event;
                ++count;
            }
        }
    }

    final void clear() {
        synchronized (slots) {
            head = count = 0;
        }
    }

    final long dequeue() {
        synchronized (slots) {
            // An empty queue returns 0, so a packed event of 0 cannot be told apart from an empty
            // queue.
            if (count == 0) {
                return 0;
            }

            long event = slots[head];
            head = ++head % capacity;
            --count;
            return event;
        }
    }

    /**
     * Packs an event type, id and payload into one value.
     */
    static long packEvent(int type, int id, int payload) {
        // Bits 32 to 63 hold the payload, bits 16 to 31 the type and bits 0 to 15 the id.
        return (((long) payload) << 32) | ((type << 16) | id);
    }
}
