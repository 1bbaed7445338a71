package dev.alvizo.particle;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A global particle budget held in static counters. Callers invoke
 * {@link #resetWindow()} to start a fresh budget window.
 */
public final class ThoriumParticleBudget {

    public static final int DEFAULT_BUDGET = 1_500;
    public static final int EXTREME_BUDGET = 64;

    private static volatile boolean enabled = true;
    private static final AtomicInteger ADMITTED = new AtomicInteger();
    private static final AtomicLong REJECTED = new AtomicLong();
    private static final AtomicLong PRIORITY_ADMITTED = new AtomicLong();

    private ThoriumParticleBudget() {}

    /**
     * @return {@code true} if a particle may render this window, within limit,
     *         or if the budget is disabled.
     */
    public static boolean admit(int limit) {
        if (!enabled) return true;
        if (ADMITTED.incrementAndGet() > limit) {
            ADMITTED.decrementAndGet();
            REJECTED.incrementAndGet();
            return false;
        }
        return true;
    }

    /**
     * Counts one uncovered explosion-category particle. It is always admitted
     * and is not charged to the window budget.
     */
    public static boolean admitPriority() {
        PRIORITY_ADMITTED.incrementAndGet();
        return true;
    }

    /** How many priority particles have been admitted. */
    public static long getPriorityAdmitted() {
        return PRIORITY_ADMITTED.get();
    }

    /** Starts a fresh budget window. */
    public static void resetWindow() {
        ADMITTED.set(0);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        ThoriumParticleBudget.enabled = enabled;
        if (!enabled) ADMITTED.set(0);
    }

    public static int getAdmitted() {
        return ADMITTED.get();
    }

    public static long getRejected() {
        return REJECTED.get();
    }
}
