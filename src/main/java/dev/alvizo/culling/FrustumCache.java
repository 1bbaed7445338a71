/*
 * Stores the frustum passed to update in a volatile field so checks on other threads see the
 * latest one; the coordinate overload builds a new AABB on every call.
 */
package dev.alvizo.culling;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

/**
 * Holds the active frustum for cheap visibility checks.
 * While no frustum is set, everything counts as visible.
 */
public final class FrustumCache {
    private static volatile Frustum activeFrustum;

    private FrustumCache() {}

    public static void update(Frustum frustum) {
        activeFrustum = frustum;
    }

    public static Frustum get() {
        return activeFrustum;
    }

    public static boolean isVisible(AABB aabb) {
        // Copying to a local keeps a concurrent update from swapping the frustum between the null
        // test and the isVisible call.
        Frustum f = activeFrustum;
        return f == null || f.isVisible(aabb);
    }

    public static boolean isVisible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        Frustum f = activeFrustum;
        if (f == null) return true;
        AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        return f.isVisible(box);
    }
}
