/*
 * Clicks two buttons in the advanced settings rows by title and reads the status each one reports
 * through its callback. The purge test first fills the occlusion cache with a verdict that goes
 * stale once a wall is removed, and admits 100 particles, then checks that both are cleared. The
 * governor test starts three daemon threads held on a latch and checks which of them the click
 * raised.
 */
package dev.alvizo.gui;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.particle.ThoriumParticleBudget;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_638;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class AdvancedRowsTest {

    /**
     * run receives status::set, so the last message the click reports is returned, or null if it
     * reports none.
     */
    private static String click(String title) {
        AtomicReference<String> status = new AtomicReference<>();
        ThoriumSettingRows.advancedRows().stream().filter(r -> r.title().equals(title))
                .findFirst().orElseThrow().onClick().run(status::set);
        return status.get();
    }

    // Purge RAM Now - the culling caches are dropped and the reclaimed memory is reported
    @Test
    void purgeRamNowClearsCachesAndReportsFreedMemory() {
        class_638 level = new class_638();
        BlockPos[] wall = {new BlockPos(5, 64, 0), new BlockPos(6, 64, 0)};
        for (BlockPos p : wall) level.setBlock(p, new BlockState("minecraft:stone", true));
        BlockEntity chest = new BlockEntity(new BlockPos(12, 64, 0));
        AsyncOcclusionCuller.publishCamera(0.5, 64.5, 0.5, level);
        // From the camera at (0.5, 64.5, 0.5), the stone blocks at x 5 and 6 stand between it and
        // the chest at x 12.
        assertTrue(AsyncOcclusionCuller.shouldCullBlockEntity(chest), "hidden behind the wall");
        for (BlockPos p : wall) level.setBlock(p, BlockState.AIR);
        // The blocks are gone but the verdict is still true, so the answer comes from the cache
        // until it is purged.
        assertTrue(AsyncOcclusionCuller.shouldCullBlockEntity(chest), "cached verdict");
        ThoriumParticleBudget.admit(100);

        byte[][] garbage = new byte[64][]; // 64 MB for the purge's collection to reclaim
        for (int i = 0; i < garbage.length; i++) garbage[i] = new byte[1 << 20];
        // Dropping the reference leaves 64 one-megabyte arrays unreachable, so the purge's
        // collection can report a positive whole number of MB freed.
        garbage = null;
        String status = click("Purge RAM Now");

        assertTrue(status.matches("\\+[1-9]\\d* MB"), status);
        assertFalse(AsyncOcclusionCuller.shouldCullBlockEntity(chest), "cache dropped: the wall is gone");
        assertEquals(0, ThoriumParticleBudget.getAdmitted());
    }

    // Thread Priority Governor - Minecraft's threads raised to the maximum, other threads left alone
    @Test
    void threadPriorityGovernorRaisesMinecraftThreads() {
        CountDownLatch done = new CountDownLatch(1);
        Thread render = parked("Render thread", done);
        // Only the names differ: the first two are expected to be raised and the third keeps
        // normal priority.
        Thread worker = parked("Worker-Main-3", done);
        Thread other = parked("Some-Pool-1", done);
        try {
            assertEquals("BOOSTED!", click("Thread Priority Governor"));
            assertEquals(Thread.MAX_PRIORITY, render.getPriority());
            assertEquals(Thread.MAX_PRIORITY, worker.getPriority());
            assertEquals(Thread.NORM_PRIORITY, other.getPriority());
        } finally {
            // Releasing the latch in finally lets the parked threads end even when an assertion
            // fails.
            done.countDown();
        }
    }

    private static Thread parked(String name, CountDownLatch until) {
        Thread t = new Thread(() -> {
            try { until.await(); } catch (InterruptedException ignored) { }
        }, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
