package dev.alvizo.memory.pool;

import org.joml.Quaternionf;

/**
 * {@link Quaternionf} handed out by {@link MatrixPool}; {@link #identity()}
 * returns the pooled type so callers keep it without a cast.
 */
public final class PooledQuaternion extends Quaternionf {

    public PooledQuaternion() {}

    @Override
    public PooledQuaternion identity() {
        super.identity();
        return this;
    }
}
