/*
 * Keeps process-wide flags for deduplication and an off-heap arena, reports heap figures in
 * megabytes from Runtime, and runs an on-demand memory purge. The purge clears culling caches and
 * the zero-allocation pool, sweeps idle direct buffers with a zero budget, and then requests a
 * garbage collection. It then records the purge time and adds the measured drop in used heap to a
 * running total. All state is static atomics, and the class cannot be instantiated.
 */
package dev.alvizo.memory;

import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.culling.ThoriumBvhCuller;
import dev.alvizo.memory.pool.ZeroAllocationEngine;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThoriumMemoryOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/MemoryOptimizer");

    /**
     * Both flags start true and are only read and written through the accessors below.
     */
    private static final AtomicBoolean DEDUPLICATION_ENABLED = new AtomicBoolean(true);
    private static final AtomicBoolean OFF_HEAP_ARENA_ENABLED = new AtomicBoolean(true);

    /**
     * Stays zero until the first purge, so a zero reading means no purge has run yet.
     */
    private static final AtomicLong LAST_PURGE_TIMESTAMP = new AtomicLong(0);
    private static final AtomicLong TOTAL_MEMORY_FREED_MB = new AtomicLong(0);

    private ThoriumMemoryOptimizer() {
    }

    public static boolean isDeduplicationEnabled() {
        return DEDUPLICATION_ENABLED.get();
    }

    public static void setDeduplicationEnabled(boolean enabled) {
        DEDUPLICATION_ENABLED.set(enabled);
    }

    public static boolean isOffHeapArenaEnabled() {
        return OFF_HEAP_ARENA_ENABLED.get();
    }

    public static void setOffHeapArenaEnabled(boolean enabled) {
        OFF_HEAP_ARENA_ENABLED.set(enabled);
    }

    public static long getUsedMemoryMb() {
        Runtime rt = Runtime.getRuntime();
        // Used heap is committed memory minus free memory, and integer division truncates, so 1.9
        // MB reports as 1.
        return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
    }

    public static long getMaxMemoryMb() {
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    public static long getFreeMemoryMb() {
        return Runtime.getRuntime().freeMemory() / (1024 * 1024);
    }

    public static long getLastPurgeTimestamp() {
        return LAST_PURGE_TIMESTAMP.get();
    }

    public static long getTotalMemoryFreedMb() {
        return TOTAL_MEMORY_FREED_MB.get();
    }

    public static long purgeMemoryNow() {
        long usedBefore = getUsedMemoryMb();

        // Clear stateful memory pools and caches
        AsyncOcclusionCuller.clearCache();
        ThoriumBvhCuller.clear();
        ZeroAllocationEngine.clear();

        // Return idle DirectBufferPool memory to the OS immediately (zero idle budget)
        IdleJanitor.sweepOnce(0L);

        // Ask JVM to execute GC
        System.gc();

        long usedAfter = getUsedMemoryMb();
        // Clamped because the heap can grow between the two samples: 500 MB before and 520 MB
        // after records 0 rather than -20.
        long freedMb = Math.max(0, usedBefore - usedAfter);

        LAST_PURGE_TIMESTAMP.set(System.currentTimeMillis());
        // Cumulative across purges, and thanks to the clamp it never decreases.
        TOTAL_MEMORY_FREED_MB.addAndGet(freedMb);
        LOGGER.info("Thorium Memory Purge complete: reclaimed {} MB (Current Heap: {} / {} MB)",
                freedMb, usedAfter, getMaxMemoryMb());

        return freedMb;
    }
}
