/*
 * Paces chunk section work across frames. runBudgetedUploads runs queued upload tasks until a
 * per-frame count or time budget is reached, and leaves the rest queued for later calls.
 * deferSection parks an upload-finished callback in a bounded shared queue.
 * releaseDeferredSections later drains that queue, sorts it by age, flight priority and distance
 * from the camera, runs a limited number of callbacks and puts the rest back. Released callbacks
 * run inside runUndeferred, so the thread-local replay flag is set while they execute. When pacing
 * is disabled, uploads run without limits and pending sections are flushed in one pass.
 */
package dev.alvizo.chunk;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.telemetry.ThoriumPhaseTimer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ThoriumChunkUploadPacer {
    /**
     * Per-frame time budget of 2.5 ms. drain checks it only after a task finishes, so a single
     * slow task can overrun it.
     */
    public static final long MAX_UPLOAD_BUDGET_NANOS = 2_500_000L;
    public static final int MAX_SECTIONS_PER_FRAME = 8;
    public static final int MAX_RELEASES_PER_FRAME = 8;
    public static final int MAX_DEFERRED_SECTIONS = 256;
    /**
     * A section that has waited 500 ms or longer counts as expired and sorts ahead of every
     * unexpired one.
     */
    public static final long MAX_DEFER_NANOS = 500_000_000L;

    private static final AtomicLong TOTAL_UPLOADS = new AtomicLong();
    private static final AtomicLong YIELDED_FRAMES = new AtomicLong();
    private static final AtomicLong DEFERRED = new AtomicLong();
    private static final AtomicLong RELEASED = new AtomicLong();
    private static final AtomicLong RELEASED_FORWARD = new AtomicLong();
    private static final AtomicLong RELEASED_EXPIRED = new AtomicLong();
    private static final AtomicLong DROPPED = new AtomicLong();

    private static volatile boolean enabled = true;

    /**
     * PENDING_COUNT mirrors this queue's size so the bound check does not have to walk it, since
     * ConcurrentLinkedQueue.size() is linear.
     */
    private static final Queue<DeferredSection> DEFERRED_SECTIONS = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger PENDING_COUNT = new AtomicInteger();

    /**
     * Reused scratch list for one release pass. It is cleared before and after each use.
     */
    private static final List<DeferredSection> BATCH = new ArrayList<>(MAX_DEFERRED_SECTIONS);

    private static final ThreadLocal<Boolean> REPLAYING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private ThoriumChunkUploadPacer() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void install() {
        ThoriumFeatureToggles.Feature.ELYTRA_SMOOTHER.markWired();
    }

    public static void runBudgetedUploads(Queue<Runnable> uploadQueue) {
        if (uploadQueue == null || uploadQueue.isEmpty()) {
            return;
        }
        long started = System.nanoTime();
        try {
            drain(uploadQueue);
        } finally {
            // Elapsed time is recorded in finally, so it is still reported if an upload task
            // throws.
            ThoriumPhaseTimer.addChunkUpload(System.nanoTime() - started);
        }
    }

    private static void drain(Queue<Runnable> uploadQueue) {
        if (!enabled) {
            // Pacing is off: every queued task runs with no count or time limit.
            Runnable task;
            while ((task = uploadQueue.poll()) != null) {
                task.run();
                TOTAL_UPLOADS.incrementAndGet();
            }
            return;
        }
        long deadline = System.nanoTime() + MAX_UPLOAD_BUDGET_NANOS;
        int uploadedThisFrame = 0;
        Runnable task;
        while ((task = uploadQueue.poll()) != null) {
            task.run();
            uploadedThisFrame++;
            TOTAL_UPLOADS.incrementAndGet();
            // The check comes after each task, so at least one task runs per call. For example,
            // with 20 fast tasks queued, 8 run, 12 stay queued and the frame is counted as
            // yielded.
            if (uploadedThisFrame >= MAX_SECTIONS_PER_FRAME || System.nanoTime() >= deadline) {
                if (!uploadQueue.isEmpty()) {
                    YIELDED_FRAMES.incrementAndGet();
                }
                break;
            }
        }
    }

    public static boolean deferSection(int sectionX, int sectionY, int sectionZ, Runnable uploadFinishedCall) {
        // A false return means the section was not taken: pacing is off, there is no callback, or
        // the queue is full.
        if (!enabled || uploadFinishedCall == null) {
            return false;
        }
        // Once 256 sections are pending, new ones are rejected and counted as dropped.
        if (PENDING_COUNT.get() >= MAX_DEFERRED_SECTIONS) {
            DROPPED.incrementAndGet();
            return false;
        }
        DEFERRED_SECTIONS.add(new DeferredSection(
                sectionX, sectionY, sectionZ, uploadFinishedCall, System.nanoTime()));
        PENDING_COUNT.incrementAndGet();
        DEFERRED.incrementAndGet();
        ElytraFlightSmoother.countDeferredBehind();
        return true;
    }

    public static int releaseDeferredSections() {
        if (DEFERRED_SECTIONS.isEmpty()) {
            return 0;
        }
        if (!enabled) {
            return flushAll();
        }
        long now = System.nanoTime();
        List<DeferredSection> batch = BATCH;
        batch.clear();
        DeferredSection section;
        // Everything pending is taken out so the whole set can be sorted together.
        while ((section = DEFERRED_SECTIONS.poll()) != null) {
            PENDING_COUNT.decrementAndGet();
            batch.add(section);
        }
        if (batch.isEmpty()) {
            return 0;
        }

        // now is read once, so each section's expired state stays fixed for the whole sort.
        batch.sort(releaseOrder(now));

        int released = 0;
        int index = 0;
        // Only successful releases count toward the limit of 8. A callback that throws is counted
        // as dropped, and the next candidate is tried.
        while (index < batch.size() && released < MAX_RELEASES_PER_FRAME) {
            DeferredSection candidate = batch.get(index++);
            if (candidate.release(now)) {
                released++;
            } else {
                DROPPED.incrementAndGet();
            }
        }
        // Unreleased sections go back with their original timestamp and sequence, so they keep
        // aging and keep their FIFO order. For example, with 12 pending and no failures, 8 run and
        // 4 are re-queued.
        for (int i = index; i < batch.size(); i++) {
            DEFERRED_SECTIONS.add(batch.get(i));
            PENDING_COUNT.incrementAndGet();
        }
        batch.clear();
        RELEASED.addAndGet(released);
        return released;
    }

    private static Comparator<DeferredSection> releaseOrder(long now) {
        // Read once per sort, so every comparison in this pass uses the same mode.
        final boolean flying = ElytraFlightSmoother.isFastFlight();
        return (a, b) -> {
            boolean expiredA = a.isExpired(now);
            boolean expiredB = b.isExpired(now);
            if (expiredA != expiredB) {
                return expiredA ? -1 : 1; // expired work is overdue: release it first
            }
            if (!flying) {
                return Long.compare(a.sequence, b.sequence); // not in fast flight: strict FIFO
            }
            int priority = a.priority().ordinal() - b.priority().ordinal();
            if (priority != 0) {
                return priority; // forward before neutral before behind
            }
            int distance = Double.compare(a.distanceSquared(), b.distanceSquared());
            if (distance != 0) {
                return distance; // nearest first
            }
            return Long.compare(a.sequence, b.sequence);
        };
    }

    private static int flushAll() {
        int released = 0;
        DeferredSection section;
        while ((section = DEFERRED_SECTIONS.poll()) != null) {
            PENDING_COUNT.decrementAndGet();
            // Failed releases are left out of the total here but are not counted as dropped.
            if (section.release(System.nanoTime())) {
                released++;
            }
        }
        RELEASED.addAndGet(released);
        return released;
    }

    public static boolean isReplaying() {
        return REPLAYING.get();
    }

    /**
     * The flag is cleared in finally, so an exception from the call does not leave it set on this
     * thread.
     */
    public static void runUndeferred(Runnable call) {
        REPLAYING.set(Boolean.TRUE);
        try {
            call.run();
        } finally {
            REPLAYING.set(Boolean.FALSE);
        }
    }

    public static long getTotalUploads() {
        return TOTAL_UPLOADS.get();
    }

    public static long getYieldedFrames() {
        return YIELDED_FRAMES.get();
    }

    public static int getPendingSections() {
        return PENDING_COUNT.get();
    }

    public static long getDeferredSections() {
        return DEFERRED.get();
    }

    public static long getReleasedSections() {
        return RELEASED.get();
    }

    public static long getReleasedForward() {
        return RELEASED_FORWARD.get();
    }

    public static long getReleasedExpired() {
        return RELEASED_EXPIRED.get();
    }

    public static long getDroppedSections() {
        return DROPPED.get();
    }

    public static String describeActivity() {
        return TOTAL_UPLOADS.get() + " uploads, " + DEFERRED.get() + " sections deferred, "
                + RELEASED.get() + " released, " + YIELDED_FRAMES.get() + " frames yielded";
    }

    /**
     * Restores the empty, enabled starting state, but the sequence counter keeps counting.
     */
    public static void resetForTests() {
        DEFERRED_SECTIONS.clear();
        PENDING_COUNT.set(0);
        BATCH.clear();
        TOTAL_UPLOADS.set(0);
        YIELDED_FRAMES.set(0);
        DEFERRED.set(0);
        RELEASED.set(0);
        RELEASED_FORWARD.set(0);
        RELEASED_EXPIRED.set(0);
        DROPPED.set(0);
        enabled = true;
    }

    private static final class DeferredSection {
        private final int x;
        private final int y;
        private final int z;
        private final Runnable action;
        private final long deferredAtNanos;
        /**
         * A unique, increasing deferral order that serves as the FIFO tie-breaker.
         */
        private final long sequence;

        DeferredSection(int x, int y, int z, Runnable action, long deferredAtNanos) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.action = action;
            this.deferredAtNanos = deferredAtNanos;
            this.sequence = SEQUENCE.incrementAndGet();
        }

        boolean isExpired(long now) {
            return now - deferredAtNanos >= MAX_DEFER_NANOS;
        }

        ElytraFlightSmoother.Priority priority() {
            return ElytraFlightSmoother.classify(x, y, z);
        }

        /**
         * Recomputed against the current camera position on every comparison rather than cached.
         */
        double distanceSquared() {
            double dx = x - ElytraFlightSmoother.cameraX();
            double dy = y - ElytraFlightSmoother.cameraY();
            double dz = z - ElytraFlightSmoother.cameraZ();
            return dx * dx + dy * dy + dz * dz;
        }

        boolean release(long now) {
            // Expiry is decided before the action runs, so the action's own run time does not
            // change how the release is counted.
            boolean expired = isExpired(now);
            try {
                runUndeferred(action);
            } catch (Throwable failure) {
                // A throwing callback reports failure without touching the release counters.
                return false;
            }
            if (expired) {
                RELEASED_EXPIRED.incrementAndGet();
            } else if (priority() == ElytraFlightSmoother.Priority.FORWARD) {
                RELEASED_FORWARD.incrementAndGet();
            }
            return true;
        }
    }

    /**
     * Drawn from by each DeferredSection constructor to give every deferred section its own
     * increasing number.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
}
