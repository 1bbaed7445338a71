package dev.alvizo.input;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Input Pacer: on/off switch and counter of paced mouse turns.
 */
public final class ThoriumInputPacer {
    private static volatile boolean enabled = true;
    private static final AtomicLong FRAMES_PACED = new AtomicLong(0);

    private ThoriumInputPacer() {}

    /** Counts a paced turn; ignored while the pacer is disabled. */
    public static void recordPacedTurn() {
        if (enabled) {
            FRAMES_PACED.incrementAndGet();
        }
    }

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean value) { enabled = value; }
    /** How many turns have been recorded as paced. */
    public static long getFramesPaced() { return FRAMES_PACED.get(); }
}
