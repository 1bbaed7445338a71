package dev.alvizo.input;

import dev.alvizo.core.ThoriumFeatureToggles;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade around the optional Ultra Low-Latency Reflex backend
 * ({@link dev.alvizo.input.ReflexEventPumpImpl}).
 *
 * <p>The backend is loaded by reflection. Until it is installed, the controller reports no
 * backend and never samples.
 */
public final class ThoriumReflexController {
    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/Reflex");

    private static final String PUMP_CLASS = "dev.alvizo.input.ReflexEventPumpImpl";

    /** Minimum recovered motion, in pixels, that counts as fresh input. */
    public static final double FRESH_INPUT_EPSILON = 0.01;

    /** Integer micro-pixel scale: avoids AtomicDouble while keeping thousandths of a pixel. */
    private static final long MICRO_PIXELS = 1000;

    private static final AtomicLong LATE_SAMPLES = new AtomicLong();
    private static final AtomicLong FRESH_INPUT_FRAMES = new AtomicLong();
    private static final AtomicLong RECOVERED_MICRO_PIXELS = new AtomicLong();
    private static volatile double lastRecoveredPixels;
    private static volatile ReflexEventPump pump = ReflexEventPump.NONE;

    private ThoriumReflexController() {
    }

    /** Installs the backend by reflection; failures are logged, never thrown. */
    public static void install() {
        try {
            Class<?> impl = Class.forName(PUMP_CLASS);
            Object instance = impl.getDeclaredConstructor().newInstance();
            if (instance instanceof ReflexEventPump candidate) {
                installPump(candidate);
                ThoriumFeatureToggles.Feature.REFLEX.markWired();
                LOGGER.info("Ultra Low-Latency Reflex online: {}", impl.getName());
            } else {
                LOGGER.warn("{} does not implement {} - the late input sampler stays off",
                        impl.getName(), ReflexEventPump.class.getName());
            }
        } catch (Throwable failure) {
            LOGGER.warn("Ultra Low-Latency Reflex could not be installed: {}", failure.toString());
        }
    }

    public static void installPump(ReflexEventPump candidate) {
        pump = candidate == null ? ReflexEventPump.NONE : candidate;
    }

    /** True only once a real backend replaced the inert default. */
    public static boolean isPumpInstalled() {
        return pump != ReflexEventPump.NONE;
    }

    /** The gate, isolated from the live static state so its truth table is unit-testable. */
    static boolean decide(boolean featureEnabled, boolean pumpInstalled, boolean windowFocused) {
        return featureEnabled && pumpInstalled && windowFocused;
    }

    /** True when the feature is enabled, a backend is installed and the window has focus. */
    public static boolean shouldSample(boolean windowFocused) {
        return decide(ThoriumFeatureToggles.isReflexEnabled(), isPumpInstalled(), windowFocused);
    }

    /** Runs the installed pump. True if it ran without throwing. */
    public static boolean pumpEvents() {
        ReflexEventPump current = pump;
        if (current == ReflexEventPump.NONE) {
            return false;
        }
        try {
            current.pump();
            return true;
        } catch (Throwable failure) {
            LOGGER.debug("Late input sample failed: {}", failure.toString());
            return false;
        }
    }

    /** Backend hook: records the motion a late sample recovered. */
    public static void recordLateSample(double recoveredX, double recoveredY) {
        LATE_SAMPLES.incrementAndGet();
        double magnitude = Math.abs(recoveredX) + Math.abs(recoveredY);
        if (magnitude <= FRESH_INPUT_EPSILON) {
            return;
        }
        FRESH_INPUT_FRAMES.incrementAndGet();
        RECOVERED_MICRO_PIXELS.addAndGet(Math.round(magnitude * MICRO_PIXELS));
        lastRecoveredPixels = magnitude;
    }

    public static long getLateSamples() {
        return LATE_SAMPLES.get();
    }

    public static long getFreshInputFrames() {
        return FRESH_INPUT_FRAMES.get();
    }

    public static double getRecoveredPixels() {
        return RECOVERED_MICRO_PIXELS.get() / (double) MICRO_PIXELS;
    }

    public static double getLastRecoveredPixels() {
        return lastRecoveredPixels;
    }

    /**
     * Summary for the mod menu and logs: how many late samples were taken, how many carried fresh
     * mouse motion, and how much motion was applied one frame earlier.
     */
    public static String describeActivity() {
        long micros = RECOVERED_MICRO_PIXELS.get();
        long whole = micros / MICRO_PIXELS;
        long tenths = (micros - whole * MICRO_PIXELS) / (MICRO_PIXELS / 10L);
        return LATE_SAMPLES.get() + " late samples, " + FRESH_INPUT_FRAMES.get()
                + " with fresh input, " + whole + "." + tenths + "px applied one frame earlier";
    }

    public static void resetForTests() {
        pump = ReflexEventPump.NONE;
        lastRecoveredPixels = 0;
        LATE_SAMPLES.set(0);
        FRESH_INPUT_FRAMES.set(0);
        RECOVERED_MICRO_PIXELS.set(0);
    }
}
