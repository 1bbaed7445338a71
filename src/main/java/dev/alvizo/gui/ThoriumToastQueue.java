package dev.alvizo.gui;

/**
 * A small, allocation-free notification queue for one-line toasts.
 *
 * <p>This bounded queue keeps the newest messages and gives each one a deadline.</p>
 */
public final class ThoriumToastQueue {

    public static final int CAPACITY = 4;
    public static final long DEFAULT_DURATION_NANOS = 4_000_000_000L;

    private static final String[] MESSAGES = new String[CAPACITY];
    private static final long[] EXPIRY = new long[CAPACITY];
    private static int next;

    private ThoriumToastQueue() {}

    /** Enqueue using the standard toast duration. Blank text is ignored. */
    public static void offer(String message) {
        offer(message, DEFAULT_DURATION_NANOS);
    }

    /** Enqueue a message that stays active for the supplied duration. Blank text is ignored. */
    public static synchronized void offer(String message, long durationNanos) {
        if (message == null || message.isBlank()) {
            return;
        }
        MESSAGES[next] = message;
        EXPIRY[next] = System.nanoTime() + Math.max(durationNanos, 0L);
        next = (next + 1) % CAPACITY;
    }

    /** Most recent non-expired message, or the empty string. */
    public static synchronized String activeToast() {
        return activeToast(System.nanoTime());
    }

    /** Most recent non-expired message at an injected timestamp. */
    public static synchronized String activeToast(long nowNanos) {
        for (int examined = 1; examined <= CAPACITY; examined++) {
            int index = ((next - examined) % CAPACITY + CAPACITY) % CAPACITY;
            String candidate = MESSAGES[index];
            if (candidate != null && nowNanos <= EXPIRY[index]) {
                return candidate;
            }
        }
        return "";
    }

    /** Clear all queued messages. */
    public static synchronized void clear() {
        for (int i = 0; i < CAPACITY; i++) {
            MESSAGES[i] = null;
            EXPIRY[i] = 0L;
        }
        next = 0;
    }
}
