package dev.alvizo.frame;

import dev.alvizo.core.RenderThreads;
import dev.alvizo.core.ThoriumFeatureToggles;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * AFK / idle eco mode. When the game window loses focus, or no input occurs
 * for a configurable number of seconds, the client parks the render thread
 * and keeps producing frames at a trickle (10 FPS) instead of burning the GPU
 * at full frequency.
 *
 * <p>Wake-up is immediate: {@link #onActivity()} resets the timer and unparks
 * the render thread. The bounded park slice ({@link #ECO_PARK_SLICE_NANOS}
 * per {@code LockSupport.parkNanos} call) means even a missed unpark costs at
 * most one slice of latency.
 *
 * <h4>Invariants</h4>
 * <ul>
 * <li>The AFK timeout is read per frame from {@link ThoriumFeatureToggles},
 * never cached.</li>
 * <li>{@link #parkEcoFrame()} sleeps first and re-checks {@code ecoActive}
 * once per slice, so a wake-up never waits more than one slice.</li>
 * <li>{@link #onActivity()} may be called at any rate (every input event) -
 * it is a field write plus a conditional {@code LockSupport.unpark}, no
 * config lookup.</li>
 * </ul>
 *
 * <h4>Wiring</h4>
 * {@link ThoriumFrameContext} calls {@link #update(long, boolean)} at frame
 * start and {@link #parkEcoFrame()} while eco is active.
 */
public final class ThoriumAfkManager {

    /** Target FPS while parked - enough to notice the wake-up, nothing more. */
    public static final int ECO_TARGET_FPS = 10;
    public static final long ECO_FRAME_TIME_NANOS = 1_000_000_000L / ECO_TARGET_FPS;

    /**
     * Upper bound on a single {@code LockSupport.parkNanos} call inside the
     * eco loop. Bounded (not an unbounded {@code park()}) so a missed
     * {@link #onActivity()} unpark can never wedge the render thread for
     * longer than one of these slices.
     */
    public static final long ECO_PARK_SLICE_NANOS = 16_000_000L;
    /** Total eco frame time budget - parked across multiple bounded slices. */
    public static final long ECO_PARK_NANOS = ECO_FRAME_TIME_NANOS - 10_000_000L;

    // status counters (statistics)
    private static final AtomicLong ECO_ENGAGEMENTS = new AtomicLong();
    private static final AtomicLong WAKE_COUNT       = new AtomicLong();
    private static final AtomicLong PARK_COUNT       = new AtomicLong();

    // hot-path state
    private static volatile long lastActivityNanos = System.nanoTime();
    private static volatile boolean windowFocused  = true;
    private static volatile boolean ecoActive      = false;
    private static volatile long idleMillis        = 0L;

    private ThoriumAfkManager() {}

    /** Marks the AFK eco feature as wired. */
    public static void install() {
        ThoriumFeatureToggles.Feature.AFK_ECO.markWired();
    }

    // ── input ---------------------------------------------------------------

    /**
     * Called on input activity. Resets the idle timer and wakes the render
     * thread out of eco mode immediately if it was parked.
     */
    public static void onActivity() {
        lastActivityNanos = System.nanoTime();
        if (ecoActive) {
            ecoActive = false;
            WAKE_COUNT.incrementAndGet();
            unparkRenderThread();
        }
    }

    // ── frame gating (called from ThoriumFrameContext) ----------------------

    /**
     * Parks the render thread for up to one eco frame budget, waking early
     * if {@link #onActivity()}/{@link #update} clears {@link #ecoActive}
     * mid-park. Sleeps in bounded slices (see {@link #ECO_PARK_SLICE_NANOS})
     * rather than one unbounded {@code parkNanos(ECO_PARK_NANOS)} so the
     * latency bound on a missed unpark stays small.
     *
     * <p>No-op if eco is not currently active.
     */
    public static void parkEcoFrame() {
        if (!ecoActive) return;

        PARK_COUNT.incrementAndGet();
        long deadline = System.nanoTime() + ECO_PARK_NANOS;
        while (System.nanoTime() < deadline) {
            long remaining = deadline - System.nanoTime();
            long slice = Math.min(remaining, ECO_PARK_SLICE_NANOS);
            LockSupport.parkNanos(slice);
            if (!ecoActive) return; // woken by activity / focus regained
        }
    }

    // ── per-frame update (called from ThoriumFrameContext) ------------------

    /**
     * Evaluates whether eco mode should be active this frame.
     *
     * @param nowNanos        System.nanoTime() at frame start
     * @param windowIsFocused window focus state (polled by the caller)
     */
    public static void update(long nowNanos, boolean windowIsFocused) {
        if (windowIsFocused != windowFocused) {
            windowFocused = windowIsFocused;
            if (windowIsFocused) onActivity(); // regaining focus is itself activity
        }

        if (!ThoriumFeatureToggles.isAfkEcoEnabled()) {
            if (ecoActive) {
                ecoActive = false;
                WAKE_COUNT.incrementAndGet();
            }
            idleMillis = 0L;
            return;
        }

        long idleNanos = nowNanos - lastActivityNanos;
        idleMillis = idleNanos <= 0 ? 0L : idleNanos / 1_000_000L;

        long timeoutMillis = ThoriumFeatureToggles.getAfkTimeoutSeconds() * 1000L;
        boolean shouldBeEco = !windowIsFocused || idleMillis >= timeoutMillis;

        if (shouldBeEco != ecoActive) {
            if (shouldBeEco) {
                ecoActive = true;
                ECO_ENGAGEMENTS.incrementAndGet();
            } else {
                ecoActive = false;
                WAKE_COUNT.incrementAndGet();
            }
        }
    }

    // ── HUD accessors -------------------------------------------------------

    public static boolean isEcoActive()         { return ecoActive; }
    public static boolean isWindowFocused()     { return windowFocused; }
    public static long getIdleMillis()          { return idleMillis; }
    public static long getEcoEngagements()      { return ECO_ENGAGEMENTS.get(); }
    public static long getWakeCount()           { return WAKE_COUNT.get(); }
    public static long getParkCount()           { return PARK_COUNT.get(); }
    public static int getEcoTargetFps()         { return ECO_TARGET_FPS; }

    /**
     * Returns a short status badge for the HUD when eco mode is active,
     * e.g. {@code " • Eco: 10 FPS"}. Empty string otherwise.
     */
    public static String getEcoBadge() {
        if (!ecoActive) return "";
        return " §8• §7Eco: §a" + ECO_TARGET_FPS + " FPS";
    }

    // ── internals -----------------------------------------------------------

    private static void unparkRenderThread() {
        Thread clientThread = RenderThreads.clientThread();
        if (clientThread != null) LockSupport.unpark(clientThread);
    }

    /** Resets all state and counters. */
    public static void reset() {
        lastActivityNanos = System.nanoTime();
        windowFocused     = true;
        ecoActive         = false;
        idleMillis        = 0L;
        ECO_ENGAGEMENTS.set(0);
        WAKE_COUNT.set(0);
        PARK_COUNT.set(0);
    }
}
