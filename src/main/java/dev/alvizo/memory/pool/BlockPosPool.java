/*
 * Hands out reused MutableBlockPos objects from a ring of 64 held per thread, so callers on
 * different threads never share one. Each acquire takes the next slot and overwrites its
 * coordinates, so a returned position stays valid only until 64 further acquires on the same
 * thread wrap back to it.
 */
package dev.alvizo.memory.pool;

import net.minecraft.core.BlockPos;

/**
 * Thread-local pool for BlockPos objects to eliminate allocations.
 */
public final class BlockPosPool {
    private static final int POOL_SIZE = 64;
    /**
     * Masking replaces a modulo and works only while POOL_SIZE is a power of two.
     */
    private static final int POOL_MASK = POOL_SIZE - 1;
    private static final ThreadLocal<BlockPosPool> THREAD_LOCAL = ThreadLocal.withInitial(BlockPosPool::new);

    private final BlockPos.MutableBlockPos[] pool = new BlockPos.MutableBlockPos[POOL_SIZE];
    private int index;

    private BlockPosPool() {
        for (int i = 0; i < POOL_SIZE; i++) {
            pool[i] = new BlockPos.MutableBlockPos();
        }
        this.index = 0;
    }

    public static BlockPosPool get() {
        return THREAD_LOCAL.get();
    }

    public BlockPos.MutableBlockPos acquire() {
        // Index 65 masks to slot 1, and after the int counter overflows to negative the mask still
        // yields a slot in 0..63.
        BlockPos.MutableBlockPos pos = pool[index & POOL_MASK];
        index++;
        return pos.set(0, 0, 0);
    }

    public BlockPos.MutableBlockPos acquire(int x, int y, int z) {
        BlockPos.MutableBlockPos pos = pool[index & POOL_MASK];
        index++;
        return pos.set(x, y, z);
    }

    public BlockPos.MutableBlockPos acquire(double x, double y, double z) {
        BlockPos.MutableBlockPos pos = pool[index & POOL_MASK];
        index++;
        return pos.set(x, y, z);
    }
}
