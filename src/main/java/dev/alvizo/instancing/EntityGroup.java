/*
 * Collects one frame's instance records under a single key, in a growable array of reusable
 * EntityInstanceData objects, and writes them into a FloatBuffer. add claims the next slot and
 * fills it. pack writes slots 0 to count-1 in order. reset only rewinds count, so the same objects
 * are overwritten in the next frame.
 */
package dev.alvizo.instancing;

import java.nio.FloatBuffer;
import java.util.Objects;

/**
 * Groups instances of the same entity type (e.g., all zombies sharing the same mesh) 
 * for packing into a flat buffer to perform a single draw call.
 */
public final class EntityGroup {
    private final String groupKey;
    /**
     * Every slot holds an object, created up front or in grow, and only the first count slots are
     * current.
     */
    private EntityInstanceData[] instances;
    private int count;

    public EntityGroup(String groupKey) {
        this(groupKey, 128);
    }

    public EntityGroup(String groupKey, int initialCapacity) {
        this.groupKey = Objects.requireNonNull(groupKey, "groupKey cannot be null");
        // Capacity is at least 16, so new EntityGroup(key, 4) starts with 16 slots.
        int cap = Math.max(16, initialCapacity);
        this.instances = new EntityInstanceData[cap];
        for (int i = 0; i < cap; i++) {
            instances[i] = new EntityInstanceData();
        }
        this.count = 0;
    }

    public EntityInstanceData add(float x, float y, float z, float yaw, float pitch, float scale, int light, int overlay) {
        // With the default 128 slots, the 129th add doubles capacity to 256 before it claims slot
        // 128.
        if (count >= instances.length) {
            grow();
        }
        EntityInstanceData data = instances[count++];
        return data.set(x, y, z, yaw, pitch, scale, light, overlay);
    }

    private void grow() {
        int newCap = instances.length * 2;
        EntityInstanceData[] newArr = new EntityInstanceData[newCap];
        System.arraycopy(instances, 0, newArr, 0, instances.length);
        for (int i = instances.length; i < newCap; i++) {
            newArr[i] = new EntityInstanceData();
        }
        this.instances = newArr;
    }

    public int pack(FloatBuffer buffer) {
        for (int i = 0; i < count; i++) {
            instances[i].writeTo(buffer);
        }
        return count;
    }

    public void reset() {
        count = 0;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public int getCount() {
        return count;
    }

    public int getCapacity() {
        return instances.length;
    }

    /**
     * Bounds are checked against count rather than capacity, so stale slots past count cannot be
     * reached.
     */
    public EntityInstanceData get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("Index " + index + " out of bounds for count " + count);
        }
        return instances[index];
    }
}
