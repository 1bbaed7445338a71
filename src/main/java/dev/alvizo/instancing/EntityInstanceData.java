package dev.alvizo.instancing;

import java.nio.FloatBuffer;

/**
 * Per-instance data of one entity in an {@link EntityGroup}, reused across
 * frames.
 *
 * Layout written by {@link #writeTo(FloatBuffer)} (8 floats per instance):
 *   [0] x, [1] y, [2] z - world position
 *   [3] yaw, [4] pitch  - rotation in degrees
 *   [5] scale
 *   [6] light           - packed lightmap, stored as float bits
 *   [7] overlay         - packed overlay coordinates, stored as float bits
 */
public final class EntityInstanceData {

    private float x;
    private float y;
    private float z;
    private float yaw;
    private float pitch;
    private float scale;
    private int light;
    private int overlay;

    public EntityInstanceData() {}

    /** Sets every field and returns this instance. */
    public EntityInstanceData set(float x, float y, float z, float yaw, float pitch,
                                  float scale, int light, int overlay) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.scale = scale;
        this.light = light;
        this.overlay = overlay;
        return this;
    }

    /** Writes the 8 floats of this instance at the buffer's position. */
    public void writeTo(FloatBuffer buffer) {
        buffer.put(x).put(y).put(z)
                .put(yaw).put(pitch).put(scale)
                // store ints as float bits for VBO compat, as ParticleQuad does
                .put(Float.intBitsToFloat(light))
                .put(Float.intBitsToFloat(overlay));
    }
}
