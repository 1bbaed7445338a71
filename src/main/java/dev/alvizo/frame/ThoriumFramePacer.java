package dev.alvizo.frame;

import dev.alvizo.telemetry.ThoriumPhaseTimer;

import java.util.concurrent.locks.LockSupport;

/**
 * App-side frame pacing. The pacer never touches the swap interval; it only
 * waits (park + spin) so that frames are spaced by the target frame period.
 *
 * <h4>Algorithm</h4>
 * <ol>
 * <li>Target frame period: {@code targetFrameTimeNanos} (0 = uncapped, skip
 * pacing).</li>
 * <li>Each frame is anchored to an absolute deadline advanced by one period
 * per frame.</li>
 * <li>Phase 1 - park ({@link LockSupport#parkNanos}) until
 * {@code deadline - SPIN_MARGIN_NANOS} - cheap, OS-scheduled sleep that does
 * not burn CPU.</li>
 * <li>Phase 2 - spin-wait the final {@code SPIN_MARGIN_NANOS} with
 * {@link Thread#onSpinWait} - sub-millisecond precision at the cost of a
 * little CPU.</li>
 * </ol>
 *
 * <p>The park phase keeps the CPU free for most of the wait, and the spin
 * tail is bounded by {@link #SPIN_MARGIN_NANOS}.
 */
public final class ThoriumFramePacer {

    /** FPS levels cycled by {@link #nextTargetFps}; 0 = uncapped. */
    public static final int[] FPS_CHOICES = new int[]{0, 30, 60, 120, 144, 240};

    /** Targets at or above this value are treated as uncapped. */
    public static final int UNCAPPED_THRESHOLD = 260;

    /**
     * Spin-wait safety margin. Longer than typical OS scheduler jitter
     * but short enough not to waste meaningful CPU budget.
     */
    public static final long SPIN_MARGIN_NANOS = 1_200_000L; // 1.2 ms

    private static volatile boolean enabled = true;
    private static volatile int targetFps = 0; // 0 = uncapped
    private static volatile long targetFrameTimeNanos = 0L; // 0 = disabled

    /**
     * Absolute deadline for the current frame, established by the previous
     * frame's pacing step. 0 = not yet initialized.
     */
    private static long nextFrameDeadlineNanos = 0L;

    private ThoriumFramePacer() {}

    /**
     * Updates the target FPS. {@code <= 0} or {@code >= UNCAPPED_THRESHOLD}
     * disables pacing (uncapped). Also resets the deadline so a cap change
     * never produces a huge initial sleep.
     */
    public static void setTargetFps(int fps) {
        if (fps <= 0 || fps >= UNCAPPED_THRESHOLD) {
            targetFps = 0;
            targetFrameTimeNanos = 0L;
        } else {
            targetFps = fps;
            targetFrameTimeNanos = 1_000_000_000L / fps;
        }
        // Reset so the very first frame after a cap change does a clean sleep.
        nextFrameDeadlineNanos = 0L;
    }

    /** The target FPS, or {@code 0} if uncapped. */
    public static int getTargetFps() {
        return targetFps;
    }

    /**
     * Next option in {@link #FPS_CHOICES} after {@code current} –
     * unknown {@code current} values restart the cycle at uncapped.
     */
    public static int nextTargetFps(int current) {
        for (int i = 0; i < FPS_CHOICES.length; i++) {
            if (FPS_CHOICES[i] == current) {
                return FPS_CHOICES[(i + 1) % FPS_CHOICES.length];
            }
        }
        return FPS_CHOICES[0];
    }

    /** The target frame time in nanoseconds, or {@code 0} if uncapped. */
    public static long getTargetFrameTimeNanos() {
        return targetFrameTimeNanos;
    }

    /**
     * Called at frame start. The wait point is anchored to an absolute
     * deadline advanced by exactly one period per frame, so the frame period
     * equals the target instead of the work time plus the target.
     *
     * <p>No-op in uncapped mode or while the pacer is disabled. When eco mode
     * is active, the eco park takes over the timing.
     */
    public static void paceFrame() {
        // Eco mód (AFK) esetén az eco parkEcoFrame() veszi át a timing-ot. A deadline-t
        // resetelni kell, hogy az eco mód kikapcsolásakor ne legyen óriási elmaradás.
        if (ThoriumAfkManager.isEcoActive()) {
            nextFrameDeadlineNanos = 0L;
            return;
        }

        final long targetFrameTime = targetFrameTimeNanos;
        if (!enabled || targetFrameTime <= 0L) {
            nextFrameDeadlineNanos = 0L; // keep state coherent if re-enabled mid-session
            return;
        }

        long now = System.nanoTime();

        if (nextFrameDeadlineNanos == 0L) {
            // Brand-new pacer: anchor the first deadline, never sleep this frame.
            nextFrameDeadlineNanos = now + targetFrameTime;
            return;
        }

        // Pace: wait (park+spin) until the absolute deadline. If we are already
        // late, waste no time - fall straight through and re-anchor below.
        if (now < nextFrameDeadlineNanos) {
            final long waitStart = System.nanoTime();
            long sleepNanos = nextFrameDeadlineNanos - now - SPIN_MARGIN_NANOS;
            if (sleepNanos > 0L) {
                LockSupport.parkNanos(sleepNanos);
            }
            // Spin-wait for the residual precision window.
            while (System.nanoTime() < nextFrameDeadlineNanos) {
                Thread.onSpinWait();
            }
            ThoriumPhaseTimer.addSwap(System.nanoTime() - waitStart);
        }

        // Advance the deadline by exactly ONE period - not by "now + period".
        // This keeps the cadence steady (no accumulating drift). If we blew far
        // past the deadline (a load spike), jump forward in whole multiples so
        // we neither sleep nor emit a burst to "catch up".
        long next = nextFrameDeadlineNanos + targetFrameTime;
        if (next <= now) {
            // Re-anchor to the next whole period boundary after `now`.
            final long missed = (now - next) / targetFrameTime + 1L;
            next += missed * targetFrameTime;
        }
        nextFrameDeadlineNanos = next;
    }

    /** @return whether pacing is currently enabled */
    public static boolean isEnabled() {
        return enabled;
    }

    /** Enable/disable pacing. Disabling also resets the deadline. */
    public static void setEnabled(boolean enabled) {
        ThoriumFramePacer.enabled = enabled;
        if (!enabled) {
            nextFrameDeadlineNanos = 0L;
        }
    }
}
