package dev.alvizo.telemetry;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * Watches the JVM's garbage collectors and records how long the last collection
 * actually held the game.
 *
 * <p>A GC pause is invisible to every counter we already have. It does not show up
 * as more work in the tick loop, because the tick loop did not run. And it is one
 * of the common causes of a hitch: the frame that ate the collection blew its
 * budget, and the only clue left behind is the bare frame time.</p>
 *
 * <p>So we read {@code java.lang.management}. The collector beans keep a cumulative
 * collection time, and the delta across one poll, on every collector, is the pause
 * that landed inside it. We remember which collector moved and when, so the stutter
 * hunter can say {@code "GC: 40ms"} instead of shrugging.</p>
 *
 * <p>Polling costs one small loop per frame.</p>
 */
public final class ThoriumGcWatcher {

    // The collector beans are looked up once. getGarbageCollectorMXBeans() allocates
    // a list, and we are not going to hand the garbage collector work to pay for
    // measuring the garbage collector.
    private static volatile GarbageCollectorMXBean[] collectors = new GarbageCollectorMXBean[0];
    private static volatile String[] names = new String[0];

    // Cumulative totals from the previous poll. A frame's pause is the growth in
    // collectionTime, not the absolute value, because that counter started when the
    // JVM did.
    private static final long[] LAST_COLLECTION_TIME = new long[8];
    private static final long[] LAST_COLLECTION_COUNT = new long[8];

    // The most recent observed pause, plus the frame end it was seen at.
    private static volatile long lastPauseNanos;
    private static volatile long lastPauseAtNanos;
    private static volatile String lastCollector = "";

    // How many collection deltas we have seen.
    private static volatile long totalPauses;

    private ThoriumGcWatcher() {
    }

    /**
     * Resolves and snapshots the collector beans.
     *
     * <p>The totals captured here are the baseline every later delta is measured
     * from, so anything the JVM collected before we ever ran would otherwise read
     * as a single enormous pause in frame one. At most eight collectors are
     * tracked.</p>
     */
    public static void install() {
        try {
            final List<GarbageCollectorMXBean> beans = ManagementFactory.getGarbageCollectorMXBeans();
            if (beans == null || beans.isEmpty()) {
                return;
            }
            // At most eight collectors fit the baseline arrays; any beans past the eighth are
            // never polled.
            final int count = Math.min(beans.size(), LAST_COLLECTION_TIME.length);
            final GarbageCollectorMXBean[] found = new GarbageCollectorMXBean[count];
            final String[] foundNames = new String[count];
            for (int i = 0; i < count; i++) {
                final GarbageCollectorMXBean bean = beans.get(i);
                found[i] = bean;
                foundNames[i] = bean.getName();
                // Reading the total now means the whole history of the JVM is not
                // mistaken for one slow frame.
                LAST_COLLECTION_TIME[i] = bean.getCollectionTime();
                LAST_COLLECTION_COUNT[i] = bean.getCollectionCount();
            }
            // Until these are assigned, or if the bean list was empty, poll sees a zero-length
            // array and returns at once. Calling install again re-reads every baseline.
            collectors = found;
            names = foundNames;
        } catch (final Throwable t) {
            // A missing management bean means we lose GC attribution, and the game
            // does not lose a frame over it.
        }
    }

    /**
     * Polls every collector and folds the pause, if any, into the totals.
     *
     * <p>Called once per frame. This allocates nothing. The bean list was captured
     * in {@link #install()}, and the delta is plain arithmetic.</p>
     *
     * @param frameEndNanos when the frame ended, so a later stutter can be matched
     *                      to a collection that happened inside it rather than one
     *                      that merely happened recently
     */
    public static void poll(final long frameEndNanos) {
        // Read the volatile field once so the whole loop works on one array even if install
        // replaces it meanwhile.
        final GarbageCollectorMXBean[] snapshot = collectors;
        if (snapshot.length == 0) {
            return;
        }
        for (int i = 0; i < snapshot.length; i++) {
            final GarbageCollectorMXBean bean = snapshot[i];
            if (bean == null) {
                continue;
            }
            final long time;
            final long count;
            try {
                time = bean.getCollectionTime();
                count = bean.getCollectionCount();
            } catch (final Throwable unavailable) {
                // A bean that throws is skipped for this frame only; its baseline is kept, so the
                // time it accrues shows up on the next successful read.
                continue;
            }
            // Example: a baseline of 1,200 ms and a reading of 1,240 ms give a 40 ms pause, stored
            // below as 40,000,000 ns.
            final long deltaMillis = time - LAST_COLLECTION_TIME[i];
            if (deltaMillis <= 0L) {
                // No collection time accrued on this collector since the last poll.
                continue;
            }
            // Baselines move only when time grew, so a zero or negative delta leaves the old total
            // in place for the next comparison.
            LAST_COLLECTION_TIME[i] = time;
            LAST_COLLECTION_COUNT[i] = count;
            // The JVM reports milliseconds. The rest of this mod speaks nanoseconds,
            // so we convert once, here, and nowhere downstream gets to disagree.
            lastPauseNanos = (lastPauseAtNanos == frameEndNanos ? lastPauseNanos : 0L) + deltaMillis * 1_000_000L;
            lastPauseAtNanos = frameEndNanos;
            // When several collectors move in one poll, the name is the last one in bean order,
            // even though the pause is their sum.
            lastCollector = names[i];
            // Counts each collector whose time grew in a poll, not individual collections; several
            // collections inside one frame count once per collector.
            totalPauses++;
        }
    }

    /** The most recent GC pause we attributed, in nanoseconds. */
    public static long lastPauseNanos() {
        return lastPauseNanos;
    }

    /** The frame end the pause was observed at, in the {@code nanoTime} clock. */
    public static long lastPauseAtNanos() {
        return lastPauseAtNanos;
    }

    /** Which collector produced it, e.g. {@code G1 Young Generation}. */
    public static String lastCollector() {
        return lastCollector;
    }

    /** How many collections have been observed since the last reset. */
    public static long getTotalPauses() {
        return totalPauses;
    }

    /**
     * Returns the GC pause that landed inside a given frame, or zero.
     *
     * <p>A collection that ended before the frame started, or after it ended, did
     * not buy this frame and must not be blamed for it. Match on time.</p>
     */
    public static long pauseWithin(final long frameStartNanos, final long frameEndNanos) {
        final long at = lastPauseAtNanos;
        // Both bounds are inclusive. Only the latest pause is kept, so an earlier one is lost once
        // a later frame records its own.
        if (at >= frameStartNanos && at <= frameEndNanos) {
            return lastPauseNanos;
        }
        return 0L;
    }

    /** Clears the observed pause and the pause count. */
    public static void reset() {
        // Baselines are left alone, so the next poll still measures from the last totals rather
        // than from the JVM's start.
        lastPauseNanos = 0L;
        lastPauseAtNanos = 0L;
        lastCollector = "";
        totalPauses = 0L;
    }

    /**
     * TEST ONLY. Records a synthetic pause as if a real one had just been polled.
     */
    public static void recordPauseForTest(final long nanos) {
        recordPauseAtForTest(nanos, System.nanoTime());
    }

    /**
     * TEST ONLY. Records a synthetic pause that ended at a specific instant.
     *
     * <p>Where the pause ended is the whole point, because {@link #pauseWithin} only
     * blames a stutter for a collection that happened inside it.</p>
     */
    public static void recordPauseAtForTest(final long nanos, final long atNanos) {
        // Overwrites rather than adds, unlike poll, so a test sees exactly the pause it passed in.
        lastPauseNanos = nanos;
        lastPauseAtNanos = atNanos;
        lastCollector = "TestCollector";
        totalPauses++;
    }
}
