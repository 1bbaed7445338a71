package dev.alvizo.memory.pool;

import net.minecraft.world.phys.Vec3;

/**
 * Mutable x/y/z holder handed out by {@link Vec3Pool}, reused in place of
 * freshly allocated {@link Vec3} instances.
 */
public final class PooledVec3 {

    public double x;
    public double y;
    public double z;

    public PooledVec3() {}

    /** Sets all three components and returns this holder. */
    public PooledVec3 set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    /** Copies the components of {@code source} and returns this holder. */
    public PooledVec3 set(Vec3 source) {
        return set(source.x, source.y, source.z);
    }
}
