/*
 * Maps group keys to EntityGroup objects, which are created on first use and stay registered
 * across frames. beginFrame rewinds every group, submit routes each instance to its group, and the
 * query methods scan the map for groups that hold instances.
 */
package dev.alvizo.instancing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Manages entity grouping for Zero-Allocation Entity Instancing. */
public final class EntityGroupManager {
    private final Map<String, EntityGroup> groups;
    /**
     * Reused by every call to getActiveGroups, so it allocates only when it grows.
     */
    private final List<EntityGroup> activeGroupsList;

    public EntityGroupManager() {
        this.groups = new ConcurrentHashMap<>(64);
        this.activeGroupsList = new ArrayList<>(64);
    }

    public void beginFrame() {
        for (EntityGroup group : groups.values()) {
            group.reset();
        }
        activeGroupsList.clear();
    }

    public EntityInstanceData submit(String groupKey, float x, float y, float z, float yaw, float pitch, float scale, int light, int overlay) {
        EntityGroup group = groups.computeIfAbsent(groupKey, EntityGroup::new);
        return group.add(x, y, z, yaw, pitch, scale, light, overlay);
    }

    public List<EntityGroup> getActiveGroups() {
        activeGroupsList.clear();
        for (EntityGroup group : groups.values()) {
            if (group.getCount() > 0) {
                activeGroupsList.add(group);
            }
        }
        // The result is a read-only view of the shared list, so a later getActiveGroups,
        // beginFrame or clear changes what an earlier caller holds.
        return Collections.unmodifiableList(activeGroupsList);
    }

    public EntityGroup getGroup(String groupKey) {
        // Like submit, this registers an empty group for a new key, so looking up an unknown key
        // raises getRegisteredGroupCount.
        return groups.computeIfAbsent(groupKey, EntityGroup::new);
    }

    public int getTotalInstanceCount() {
        int total = 0;
        for (EntityGroup group : groups.values()) {
            total += group.getCount();
        }
        return total;
    }

    public int getActiveGroupCount() {
        int active = 0;
        for (EntityGroup group : groups.values()) {
            if (group.getCount() > 0) {
                active++;
            }
        }
        return active;
    }

    public int getRegisteredGroupCount() {
        return groups.size();
    }

    public void clear() {
        // Dropping the groups discards their slot arrays, and later submits build new groups at
        // the default capacity.
        groups.clear();
        activeGroupsList.clear();
    }
}
