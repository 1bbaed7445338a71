package dev.alvizo.memory.pool;

import org.joml.Matrix4f;

/**
 * {@link Matrix4f} handed out by {@link MatrixPool}; {@link #identity()}
 * returns the pooled type so callers keep it without a cast.
 */
public final class PooledMatrix4f extends Matrix4f {

    public PooledMatrix4f() {}

    @Override
    public PooledMatrix4f identity() {
        super.identity();
        return this;
    }
}
