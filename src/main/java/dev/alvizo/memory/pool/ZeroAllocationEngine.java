package dev.alvizo.memory.pool;

import net.minecraft.core.BlockPos;

/**
 * Coordinates all pooling systems.
 */
public final class ZeroAllocationEngine {
    private ZeroAllocationEngine() {}
    
    /** Access pooled BlockPos from any thread */
    public static BlockPos.MutableBlockPos pooledBlockPos() {
        return BlockPosPool.get().acquire();
    }
    
    public static BlockPos.MutableBlockPos pooledBlockPos(int x, int y, int z) {
        return BlockPosPool.get().acquire(x, y, z);
    }
    
    public static BlockPos.MutableBlockPos pooledBlockPos(double x, double y, double z) {
        return BlockPosPool.get().acquire(x, y, z);
    }
    
    /** Access pooled Vec3 from any thread */
    public static PooledVec3 pooledVec3() {
        return Vec3Pool.get().acquire();
    }
    
    public static PooledVec3 pooledVec3(double x, double y, double z) {
        return Vec3Pool.get().acquire(x, y, z);
    }
    
    /** Access pooled matrices/quaternions */
    public static PooledMatrix4f pooledMatrix4f() {
        return MatrixPool.get().acquireMatrix();
    }
    
    public static PooledQuaternion pooledQuaternion() {
        return MatrixPool.get().acquireQuaternion();
    }
    
    public static void clear() {
        // No-op: each thread's pool is reused as a ring buffer
    }
}
