package dev.alvizo.adaptive;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adaptive Distance Controller - dynamically adjusts chunk render distance based on FPS.
 *
 * <p>When the smoothed FPS stays more than {@link #LOW_FPS_MARGIN} below target for
 * {@link #REQUIRED_LOW_SAMPLES} consecutive evaluations, the render distance is reduced
 * by exactly 1 chunk. After a reduction, a settle interval
 * ({@link #DEFAULT_SETTLE_INTERVAL_MS}) must pass before another one, preventing
 * oscillation.</p>
 *
 * <p>Changes are applied via a {@link java.util.function.IntConsumer} set by the runtime
 * integration, keeping this class free of Minecraft client imports.</p>
 */
public final class AdaptiveDistanceController {

    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/AdaptiveDistance");
    private static final AdaptiveDistanceController INSTANCE = new AdaptiveDistanceController();

    /** Default target FPS baseline. */
    public static final int DEFAULT_TARGET_FPS = 60;

    /** Default minimum render distance. */
    public static final int DEFAULT_MIN_DISTANCE = 4;

    /** Default maximum render distance. */
    public static final int DEFAULT_MAX_DISTANCE = 32;

    /** Default minimum interval between evaluations (ms). */
    public static final long DEFAULT_ADJUST_INTERVAL_MS = 2000L;

    /** Default settle interval after a decrease (ms). */
    public static final long DEFAULT_SETTLE_INTERVAL_MS = 30_000L;

    /** Consecutive low-FPS evaluations required before a decrease. */
    public static final int REQUIRED_LOW_SAMPLES = 2;

    /** FPS margin below target that triggers a decrease. */
    public static final double LOW_FPS_MARGIN = 5.0;

    /** EMA smoothing factor - lower values react slower. */
    public static final double DEFAULT_ALPHA = 0.15;

    // ---- State ----
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    private volatile int targetFps = DEFAULT_TARGET_FPS;
    private volatile int minDistance = DEFAULT_MIN_DISTANCE;
    private volatile int maxDistance = DEFAULT_MAX_DISTANCE;
    private volatile int currentDistance = 12;
    private volatile double smoothedFps = 60.0;
    private volatile long lastEvaluationTimeMs = System.currentTimeMillis();
    private volatile long lastChangeTimeMs = 0L;
    private volatile int lowFpsSamples = 0;
    private final AtomicInteger adjustmentsMade = new AtomicInteger(0);
    private volatile IntConsumer distanceConsumer = null;

    private AdaptiveDistanceController() {}

    public static AdaptiveDistanceController getInstance() {
        return INSTANCE;
    }

    /** Binds the sink that actually changes the game's render distance. */
    public void setDistanceConsumer(IntConsumer consumer) {
        this.distanceConsumer = consumer;
    }

    /**
     * Called every frame with the delta time in nanoseconds.
     * Computes instantaneous FPS and updates the exponential moving average.
     */
    public void onFrame(long deltaNs) {
        if (!enabled.get() || deltaNs <= 0) return;
        double instantaneousFps = 1_000_000_000.0 / deltaNs;
        // Clamp to reasonable bounds to prevent eviscerating the EMA
        instantaneousFps = Math.max(1.0, Math.min(1000.0, instantaneousFps));
        smoothedFps = (DEFAULT_ALPHA * instantaneousFps) + ((1.0 - DEFAULT_ALPHA) * smoothedFps);
    }

    /**
     * Performs periodic evaluation. Returns true if render distance was changed.
     *
     * @param nowMs current wall-clock time in milliseconds
     * @return true if the distance was changed
     */
    public boolean checkAndAdjust(long nowMs) {
        if (!enabled.get()) return false;

        // Too soon since last evaluation?
        if (nowMs - lastEvaluationTimeMs < DEFAULT_ADJUST_INTERVAL_MS) return false;
        lastEvaluationTimeMs = nowMs;

        // Inside the grace window after a recent decrease? Discard any pending
        // low-FPS samples so a single bad frame right at the window boundary
        // cannot make up the hysteresis quorum and step down again immediately
        // once the window reopens. The grace window resets the sticky streak.
        if (nowMs - lastChangeTimeMs < DEFAULT_SETTLE_INTERVAL_MS) {
            lowFpsSamples = 0;
            return false;
        }

        boolean isLow = smoothedFps < (targetFps - LOW_FPS_MARGIN);
        lowFpsSamples = isLow ? (lowFpsSamples + 1) : 0;

        // Not enough consecutive low-FPS samples to act yet - a single
        // momentary frame dip must not shave the player's render distance.
        if (lowFpsSamples < REQUIRED_LOW_SAMPLES) return false;

        // Perform one-notch reduction (and reset the sticky low-sample count
        // so the next cut also requires a fresh hysteresis quorum instead of
        // cascading immediately).
        int distance = currentDistance;
        if (distance > minDistance) {
            int next = distance - 1;
            currentDistance = next;
            lastChangeTimeMs = nowMs;
            lowFpsSamples = 0;
            adjustmentsMade.incrementAndGet();
            LOGGER.info("Adaptive Distance stepped DOWN to {} chunks (Smoothed FPS: {})", next, (int) smoothedFps);
            if (distanceConsumer != null) distanceConsumer.accept(next);
            return true;
        }

        return false;
    }

    // ---- Configuration ----

    public int getTargetFps() { return targetFps; }
    public void setTargetFps(int fps) { this.targetFps = Math.max(20, Math.min(360, fps)); }

    public int getMinDistance() { return minDistance; }
    public void setMinDistance(int d) { this.minDistance = Math.max(2, Math.min(maxDistance, d)); }

    public int getMaxDistance() { return maxDistance; }
    public void setMaxDistance(int d) { this.maxDistance = Math.max(minDistance, Math.min(64, d)); }

    public int getCurrentDistance() { return currentDistance; }
    public void setCurrentDistance(int d) { this.currentDistance = Math.max(minDistance, Math.min(maxDistance, d)); }

    public double getSmoothedFps() { return smoothedFps; }
    public void setSmoothedFps(double fps) { this.smoothedFps = fps; }

    public int getAdjustmentsMade() { return adjustmentsMade.get(); }
    public long getLastChangeTimeMs() { return lastChangeTimeMs; }
    public int getLowFpsSamples() { return lowFpsSamples; }

    public boolean isEnabled() { return enabled.get(); }
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
        if (!enabled) lowFpsSamples = 0;
    }

    /** Resets the controller state without disabling it. */
    public void reset() {
        this.smoothedFps = targetFps;
        this.adjustmentsMade.set(0);
        this.lowFpsSamples = 0;
        this.lastEvaluationTimeMs = System.currentTimeMillis();
        this.lastChangeTimeMs = 0L;
    }
}
