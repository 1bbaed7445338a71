/*
 * Keeps separate per-thread rings of 32 PooledMatrix4f and 32 PooledQuaternion objects and hands
 * them out in turn, each passed through identity() before return. The two rings advance
 * independently, so a returned object is handed out again after 32 further acquires of the same
 * kind on that thread.
 */
package dev.alvizo.memory.pool;

/**
 * Thread-local pool for matrix and quaternion objects.
 * Avoids creating new matrices on every use.
 */
public final class MatrixPool {
    private static final int POOL_SIZE = 32;
    private static final int POOL_MASK = POOL_SIZE - 1;
    private static final ThreadLocal<MatrixPool> THREAD_LOCAL = ThreadLocal.withInitial(MatrixPool::new);

    private final PooledMatrix4f[] matrixPool = new PooledMatrix4f[POOL_SIZE];
    private final PooledQuaternion[] quaternionPool = new PooledQuaternion[POOL_SIZE];
    private int matrixIndex;
    private int quaternionIndex;

    private MatrixPool() {
        for (int i = 0; i < POOL_SIZE; i++) {
            matrixPool[i] = new PooledMatrix4f();
            quaternionPool[i] = new PooledQuaternion();
        }
    }

    public static MatrixPool get() {
        return THREAD_LOCAL.get();
    }

    public PooledMatrix4f acquireMatrix() {
        // Index 33 masks to slot 1, and an overflowing counter still maps into 0..31.
        PooledMatrix4f mat = matrixPool[matrixIndex & POOL_MASK];
        matrixIndex++;
        return mat.identity();
    }

    public PooledQuaternion acquireQuaternion() {
        PooledQuaternion quat = quaternionPool[quaternionIndex & POOL_MASK];
        quaternionIndex++;
        return quat.identity();
    }
}
