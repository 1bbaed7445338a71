package dev.alvizo.telemetry;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.frame.ThoriumFrametimeTracker;
import dev.alvizo.gui.ThoriumToastQueue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Attributes every frame that blew its budget to the thing that bought it.
 *
 * <p>This mod already notices stutters. {@link ThoriumFrametimeTracker} watches
 * the frame times and calls a spike. What it never did is say why, and that is
 * the entire gap between knowing your game hitched and ever being able to stop
 * it.</p>
 *
 * <p>At the end of a stuttered frame we sort the frame's phase split, worst
 * first, and name the top culprits. {@code "GC: 40ms"} leads when the allocator
 * took a bite inside the frame, and whatever the phases do not account for is
 * reported as {@code Other}. A toast is posted, so the attribution is on screen
 * while it is still true.</p>
 */
public final class ThoriumStutterHunter {

    // Number of phase buckets. Buckets that cost the same are named in the
    // order listed here.
    private static final int BUCKETS = 5;

    // How many culprits, counting the GC pause, we name before the Other figure.
    public static final int MAX_CONTRIBUTORS = 3;

    private static final String[] BUCKET_NAMES = {
            "Entities", "Chunk", "Render", "Tick", "Swap"
    };

    // Scratch, reused every frame so attribution allocates nothing beyond the
    // line it builds.
    private static final long[] BUCKET_NANOS = new long[BUCKETS];
    private static final int[] BUCKET_ORDER = new int[BUCKETS];

    // The counters the metrics command reports.
    private static final AtomicLong STUTTERS = new AtomicLong();
    private static final AtomicLong ATTRIBUTED = new AtomicLong();

    // The most recent attribution we produced, kept so the metrics command can
    // quote the same line that went out as a toast rather than recomputing one
    // that would describe a different frame.
    private static volatile String lastAttribution = "";

    private ThoriumStutterHunter() {
    }

    /**
     * Marks the stutter alert feature as wired.
     *
     * <p>Attribution is read out of the frame tracker and the phase timer, and
     * the toggle gates what {@link #onFrameEnd} does.</p>
     */
    public static void install() {
        ThoriumFeatureToggles.Feature.STUTTER_ALERT.markWired();
    }

    /**
     * Attributes the frame that has just ended, if it was a stutter.
     *
     * <p>Called once per frame, after the frame's time and its phase split are
     * final. On an ordinary frame this returns after two checks.</p>
     *
     * @param frameNanos      how long the frame took
     * @param frameStartNanos when it began, for matching a GC pause to this frame
     */
    public static void onFrameEnd(final long frameNanos, final long frameStartNanos) {
        if (!ThoriumFeatureToggles.isStutterAlertEnabled()) {
            return;
        }
        if (!ThoriumFrametimeTracker.wasLastFrameStutter()) {
            return;
        }
        STUTTERS.incrementAndGet();

        final String attribution = attribute(frameNanos, frameStartNanos);
        lastAttribution = attribution;
        ATTRIBUTED.incrementAndGet();

        final long millis = frameNanos / 1_000_000L;
        ThoriumToastQueue.offer("\u00a7c\u26a1 Stutter \u00a7f" + millis
                + "ms \u00a78[" + attribution + "]");
    }

    /**
     * Names the phases that cost a frame, worst first.
     *
     * <p>Only values of at least one millisecond are named.</p>
     *
     * @param frameNanos      the frame's total
     * @param frameStartNanos when it began
     * @return a line such as {@code "GC: 40ms | Render: 18ms | Entities: 7ms"},
     *         or {@code "Unattributed"} when nothing reached a millisecond
     */
    public static String attribute(final long frameNanos, final long frameStartNanos) {
        final long gc = ThoriumGcWatcher.pauseWithin(frameStartNanos, frameStartNanos + frameNanos);

        BUCKET_NANOS[0] = ThoriumPhaseTimer.entitiesNanos();
        BUCKET_NANOS[1] = ThoriumPhaseTimer.chunkUploadNanos();
        // Only quote the Render phase when a world was actually drawn; without
        // one, the remainder of the frame is not render time.
        BUCKET_NANOS[2] = ThoriumPhaseTimer.hasWorldFrame()
                ? ThoriumPhaseTimer.renderNanos(frameNanos) : 0L;
        BUCKET_NANOS[3] = ThoriumPhaseTimer.tickNanos();
        BUCKET_NANOS[4] = ThoriumPhaseTimer.swapNanos();

        // Whatever the named phases do not account for.
        long accounted = 0L;
        for (final long b : BUCKET_NANOS) {
            accounted += b;
        }
        final long unattributed = frameNanos - accounted;

        for (int i = 0; i < BUCKETS; i++) {
            BUCKET_ORDER[i] = i;
        }
        // Insertion sort, descending. Five elements is not a job for anything
        // cleverer.
        for (int i = 1; i < BUCKETS; i++) {
            final int order = BUCKET_ORDER[i];
            final long value = BUCKET_NANOS[order];
            int j = i - 1;
            while (j >= 0 && BUCKET_NANOS[BUCKET_ORDER[j]] < value) {
                BUCKET_ORDER[j + 1] = BUCKET_ORDER[j];
                j--;
            }
            BUCKET_ORDER[j + 1] = order;
        }

        final StringBuilder out = new StringBuilder(48);
        int named = 0;

        // The GC pause is not a phase and does not go through the sort. It is an
        // interruption rather than work, so it gets to lead.
        if (gc >= 1_000_000L) {
            out.append("GC: ").append(gc / 1_000_000L).append("ms");
            named++;
        }
        for (int i = 0; i < BUCKETS && named < MAX_CONTRIBUTORS; i++) {
            final long value = BUCKET_NANOS[BUCKET_ORDER[i]];
            if (value < 1_000_000L) {
                continue;
            }
            if (named > 0) {
                out.append(" | ");
            }
            out.append(BUCKET_NAMES[BUCKET_ORDER[i]]).append(": ").append(value / 1_000_000L).append("ms");
            named++;
        }
        if (unattributed >= 1_000_000L) {
            if (named > 0) {
                out.append(" | ");
            }
            out.append("Other: ").append(unattributed / 1_000_000L).append("ms");
            named++;
        }

        if (named == 0) {
            // A stutter we measured nothing for. Say so instead of printing an
            // empty string.
            return "Unattributed";
        }
        return out.toString();
    }

    /** Stutters seen since the last reset. */
    public static long getStutterCount() {
        return STUTTERS.get();
    }

    /** Stutters we ran attribution for. Tracks {@link #getStutterCount}. */
    public static long getAttributedCount() {
        return ATTRIBUTED.get();
    }

    /** The most recent attribution, for the metrics command. */
    public static String getLastAttribution() {
        return lastAttribution;
    }

    /** Clears the counters and the last attribution. */
    public static void reset() {
        STUTTERS.set(0L);
        ATTRIBUTED.set(0L);
        lastAttribution = "";
    }
}
