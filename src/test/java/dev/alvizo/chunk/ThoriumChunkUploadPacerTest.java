/*
 * Tests the chunk upload pacer together with the elytra flight smoother. worldFrame publishes the
 * player's velocity and opens a world frame, and a world frame releases deferred sections. compile
 * repeats the section-compile mixin's gate, so sections behind a fast flight are queued. They are
 * later replayed through runUndeferred, which marks the run as a replay. Both classes hold static
 * state that is reset before each test, and the compiled list records the order sections actually
 * compile in.
 */
package dev.alvizo.chunk;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.frame.ThoriumFrameContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThoriumChunkUploadPacerTest {
    private static class_310 client;
    private static class_746 player;
    /**
     * Each entry is a section's x, with "r" added when it ran as a replay.
     */
    private static final List<String> compiled = new ArrayList<>();

    @BeforeAll
    static void start() {
        client = new class_310();
        player = new class_746();
        client.player = player;
        client.level = new class_638();
    }

    @BeforeEach
    void reset() {
        ThoriumChunkUploadPacer.resetForTests();
        ElytraFlightSmoother.resetForTests();
        compiled.clear();
    }

    /** The level-renderer mixin's sequence. */
    private static void worldFrame(double vx) {
        player.setDeltaMovement(new Vec3(vx, 0, 0));
        // Velocity must be published before the frame opens, since the frame decides fast flight
        // from it.
        PlayerVelocityPublisher.publish();
        ThoriumFrameContext.beginWorldFrame(0, 100, 0, null, client.level);
    }

    /** The section-compile mixin's sequence; the real compile records x (plus "r" when replayed). */
    private static void compile(int x) {
        // isReplaying is true only inside runUndeferred, so the suffix marks sections released
        // from the queue.
        Runnable real = () -> compiled.add(x + (ThoriumChunkUploadPacer.isReplaying() ? "r" : ""));
        // The isReplaying check keeps a replayed compile from being deferred a second time; if
        // deferSection refuses, the section compiles at once.
        if (!ThoriumChunkUploadPacer.isReplaying() && ThoriumChunkUploadPacer.isEnabled()
                && ThoriumFeatureToggles.isElytraSmootherEnabled() && ElytraFlightSmoother.isFastFlight()
                && ElytraFlightSmoother.shouldDefer(x, 96, 0)
                && ThoriumChunkUploadPacer.deferSection(x, 96, 0, () -> ThoriumChunkUploadPacer.runUndeferred(real))) {
            return;
        }
        real.run();
    }

    private static Queue<Runnable> uploads(int n, AtomicInteger ran) {
        Queue<Runnable> q = new ArrayDeque<>();
        for (int i = 0; i < n; i++) q.add(ran::incrementAndGet);
        return q;
    }

    // Chunk upload pacing and elytra flight order - uploads budgeted per frame; sections behind a fast
    // flight deferred and released nearest first on the next world frame
    @Test
    void fastFlightDefersSectionsBehindAndReleasesThemInOrder() {
        // 0.28 blocks a tick is not fast flight, while 1.6 is.
        worldFrame(0.28); // sprinting, blocks a tick
        assertFalse(ElytraFlightSmoother.isFastFlight());
        worldFrame(1.6); // elytra glide
        assertTrue(ElytraFlightSmoother.isFastFlight());
        worldFrame(20);
        // Flying toward +x from x = 0, sections at 64 (ahead) and -8 (nearby) compile, while -32,
        // -96 and -160 fall behind and are deferred.
        for (int x : new int[] {-160, 64, -32, -8, -96}) compile(x);
        assertEquals(List.of("64", "-8"), compiled, "ahead and nearby sections compile at once");
        assertEquals(3, ThoriumChunkUploadPacer.getPendingSections());

        AtomicInteger ran = new AtomicInteger();
        Queue<Runnable> queue = uploads(20, ran);
        ThoriumChunkUploadPacer.runBudgetedUploads(queue);
        // The budget runs 8 of the 20 uploads this frame and leaves 12 queued.
        assertEquals(8, ran.get());
        assertEquals(12, queue.size());

        worldFrame(20);
        // The next world frame replays the behind sections nearest first: -32, then -96, then
        // -160.
        assertEquals(List.of("64", "-8", "-32r", "-96r", "-160r"), compiled);
        assertEquals(0, ThoriumChunkUploadPacer.getPendingSections());
        assertEquals(3, ElytraFlightSmoother.getDeferredBehind());
    }

    // Rules - FIFO outside fast flight, forward before neutral before behind in flight, at most 8
    // released a frame, failures dropped, a full queue refuses, yielded upload frames counted, off-switch
    @Test
    void releaseOrderLimitsAndErrorPaths() {
        List<Integer> order = new ArrayList<>();
        // Velocity was reset, so no flight is known and release order is FIFO, even though z = 200
        // is farther than z = 20.
        ElytraFlightSmoother.publishCamera(0, 100, 0);
        ThoriumChunkUploadPacer.deferSection(0, 100, 200, () -> order.add(1));
        ThoriumChunkUploadPacer.deferSection(0, 100, 20, () -> order.add(2));
        ThoriumChunkUploadPacer.releaseDeferredSections();
        assertEquals(List.of(1, 2), order, "not flying: first in, first out");

        order.clear();
        // With flight toward +z, z = 100 is forward, x = 30 is neutral and z = -20 is behind.
        ElytraFlightSmoother.publishVelocity(0, 0, 20);
        ThoriumChunkUploadPacer.deferSection(0, 100, -20, () -> order.add(3));   // behind, nearest
        ThoriumChunkUploadPacer.deferSection(30, 100, 0, () -> order.add(2));    // neutral
        ThoriumChunkUploadPacer.deferSection(0, 100, 100, () -> order.add(1));   // forward, farthest
        ThoriumChunkUploadPacer.deferSection(0, 100, 50, () -> { throw new IllegalStateException(); });
        // The throwing section is dropped and counted, so the release reports 3, not 4.
        assertEquals(3, ThoriumChunkUploadPacer.releaseDeferredSections());
        assertEquals(List.of(1, 2, 3), order);
        assertEquals(1, ThoriumChunkUploadPacer.getDroppedSections());

        AtomicInteger ran = new AtomicInteger();
        // Fills the queue to MAX_DEFERRED_SECTIONS.
        for (int i = 0; i < ThoriumChunkUploadPacer.MAX_DEFERRED_SECTIONS; i++) {
            assertTrue(ThoriumChunkUploadPacer.deferSection(0, 100, -20 - i, ran::incrementAndGet));
        }
        assertFalse(ThoriumChunkUploadPacer.deferSection(0, 100, -500, ran::incrementAndGet), "queue full");
        assertEquals(8, ThoriumChunkUploadPacer.releaseDeferredSections());
        // One release takes 8, leaving 248, so the limit here is 256.
        assertEquals(248, ThoriumChunkUploadPacer.getPendingSections());

        Queue<Runnable> queue = uploads(20, ran);
        ThoriumChunkUploadPacer.runBudgetedUploads(queue);
        ThoriumChunkUploadPacer.runBudgetedUploads(queue);
        // After two budgeted calls the yielded-frame counter reads 2.
        assertEquals(2, ThoriumChunkUploadPacer.getYieldedFrames());

        ThoriumChunkUploadPacer.setEnabled(false);
        assertFalse(ThoriumChunkUploadPacer.deferSection(0, 100, -20, ran::incrementAndGet));
        // Turned off, the pacer refuses new sections and flushes all 248 at once, ignoring the
        // 8-per-frame limit.
        assertEquals(248, ThoriumChunkUploadPacer.releaseDeferredSections(), "off: all flushed");
        ThoriumChunkUploadPacer.runBudgetedUploads(queue);
        assertTrue(queue.isEmpty(), "off: all uploads run");
        // ran counts 8 + 248 = 256 sections plus the 20 uploads; the earlier sections added to
        // order are not included.
        assertEquals(256 + 20, ran.get());
    }
}
