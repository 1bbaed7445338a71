// Stand-in for Minecraft's Entity (not served here): a typed body at a position.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Any type gets a 0.6 by 1.8 body unless sizes are given. Eye height is always 0.85 of the height,
 * 1.53 by default. No entity ever has a custom name or rides anything.
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final Object type;
    private final float width;
    private final float height;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);

    /** An entity of the given type with a 0.6 x 1.8 body. */
    public Entity(Object type) {
        this(type, 0.6F, 1.8F);
    }

    public Entity(Object type, float width, float height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public int getId() {
        return id;
    }

    public Object getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public float getEyeHeight() {
        return height * 0.85F;
    }

    public AABB getBoundingBox() {
        double half = width / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    public boolean hasCustomName() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }
}
