/*
 * Per-thread ring of 64 PooledVec3 objects. Each acquire takes the next slot and sets it to zeros,
 * to the given components or from a Vec3 source. A returned vector is handed out again by the 64th
 * following acquire on the same thread, so it must not be held longer.
 */
package dev.alvizo.memory.pool;

import net.minecraft.world.phys.Vec3;

/**
 * Thread-local pool for Vec3 objects to eliminate allocations.
 */
public final class Vec3Pool {
    private static final int POOL_SIZE = 64;
    private static final int POOL_MASK = POOL_SIZE - 1;
    private static final ThreadLocal<Vec3Pool> THREAD_LOCAL = ThreadLocal.withInitial(Vec3Pool::new);

    private final PooledVec3[] pool = new PooledVec3[POOL_SIZE];
    private int index;

    private Vec3Pool() {
        for (int i = 0; i < POOL_SIZE; i++) {
            pool[i] = new PooledVec3();
        }
        this.index = 0;
    }

    public static Vec3Pool get() {
        return THREAD_LOCAL.get();
    }

    public PooledVec3 acquire() {
        // The mask keeps the slot in 0..63 even after index wraps past Integer.MAX_VALUE.
        PooledVec3 vec = pool[index & POOL_MASK];
        index++;
        return vec.set(0.0, 0.0, 0.0);
    }

    public PooledVec3 acquire(double x, double y, double z) {
        PooledVec3 vec = pool[index & POOL_MASK];
        index++;
        return vec.set(x, y, z);
    }

    public PooledVec3 acquire(Vec3 source) {
        PooledVec3 vec = pool[index & POOL_MASK];
        index++;
        return vec.set(source);
    }
}
