package dev.alvizo.memory;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Reusable pool of direct (off-heap) ByteBuffers bucketed by power-of-two capacity. When a request
 * exceeds the largest bucket it is counted as oversized and served with a plain direct buffer of
 * the requested size instead. All pooled state is guarded by the pool's monitor, and idle pooled
 * buffers can be returned to the operating system through trimIdle.
 */
public final class DirectBufferPool implements IdleJanitor.Trimable {

    /** Buckets span 4 KiB (2^12) .. 1 MiB (2^20) by default. */
    public static final int DEFAULT_MIN_CAPACITY_SHIFT = 12;

    public static final int DEFAULT_MAX_CAPACITY_SHIFT = 20;
    public static final int DEFAULT_PER_CLASS_LIMIT = 4;

    private final String name;
    private final int minShift;
    private final int maxShift;
    private final int perClassLimit;
    private final List<Deque<ByteBuffer>> buckets;
    private volatile long lastUsedNanos;
    private long hits;
    private long misses;
    private long oversized;
    private long discarded;
    private long trimmed;

    public DirectBufferPool(String name) {
        this(name, DEFAULT_MIN_CAPACITY_SHIFT, DEFAULT_MAX_CAPACITY_SHIFT, DEFAULT_PER_CLASS_LIMIT);
    }

    public DirectBufferPool(String name, int minCapacityShift, int maxCapacityShift, int perClassLimit) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Pool name is required");
        }
        if (minCapacityShift < 0 || maxCapacityShift < minCapacityShift || maxCapacityShift > 30) {
            throw new IllegalArgumentException("Invalid capacity shift range: "
                    + minCapacityShift + ".." + maxCapacityShift);
        }
        if (perClassLimit < 1) {
            throw new IllegalArgumentException("perClassLimit must be positive: " + perClassLimit);
        }
        this.name = name;
        this.minShift = minCapacityShift;
        this.maxShift = maxCapacityShift;
        this.perClassLimit = perClassLimit;
        this.buckets = new ArrayList<>(maxCapacityShift - minCapacityShift + 1);
        for (int shift = minCapacityShift; shift <= maxCapacityShift; shift++) {
            buckets.add(new ArrayDeque<>());
        }
        this.lastUsedNanos = System.nanoTime();
    }

    /** Returns a direct, cleared buffer with capacity >= minCapacity. */
    public synchronized ByteBuffer acquire(int minCapacity) {
        int requested = Math.max(minCapacity, 1);
        lastUsedNanos = System.nanoTime();
        int shift = capacityShift(requested);
        if (shift > maxShift) {
            oversized++;
            return ByteBuffer.allocateDirect(requested);
        }
        Deque<ByteBuffer> bucket = buckets.get(shift - minShift);
        ByteBuffer buffer = bucket.pollFirst();
        if (buffer == null) {
            misses++;
            return ByteBuffer.allocateDirect(1 << shift);
        }
        hits++;
        buffer.clear();
        return buffer;
    }

    /**
     * Returns a buffer to its bucket for reuse. Contents are undefined after release and must be
     * fully written before the next read. When the bucket is already full the buffer is discarded,
     * eagerly releasing the backing memory when the runtime allows it. Returns false when the
     * buffer is not pool-shaped.
     */
    public synchronized boolean release(ByteBuffer buffer) {
        lastUsedNanos = System.nanoTime();
        if (buffer == null || !buffer.isDirect()) {
            return false;
        }
        int shift = capacityShift(buffer.capacity());
        if (shift > maxShift || (1 << shift) != buffer.capacity()) {
            return false;
        }
        Deque<ByteBuffer> bucket = buckets.get(shift - minShift);
        if (bucket.size() >= perClassLimit) {
            discarded++;
            OffHeap.releaseDirect(buffer);
            return true;
        }
        buffer.clear();
        bucket.addFirst(buffer);
        return true;
    }

    public String name() {
        return name;
    }

    public synchronized Counters counters() {
        return new Counters(hits, misses, oversized, discarded, trimmed);
    }

    @Override
    public long lastUsedNanos() {
        return lastUsedNanos;
    }

    @Override
    public synchronized int trimIdle(long idleBudgetNanos) {
        if (System.nanoTime() - lastUsedNanos < idleBudgetNanos) {
            return 0;
        }
        int released = 0;
        for (Deque<ByteBuffer> bucket : buckets) {
            ByteBuffer buffer;
            while ((buffer = bucket.pollFirst()) != null) {
                OffHeap.releaseDirect(buffer);
                released++;
            }
        }
        trimmed += released;
        return released;
    }

    @Override
    public synchronized String toString() {
        return "DirectBufferPool[" + name + " " + counters() + "]";
    }

    /** Smallest shift such that (1 << shift) >= capacity, floored at the smallest bucket. */
    private int capacityShift(int capacity) {
        int shift = 32 - Integer.numberOfLeadingZeros(capacity - 1);
        return Math.max(minShift, shift);
    }

    public record Counters(long hits, long misses, long oversized, long discarded, long trimmed) {}
}
