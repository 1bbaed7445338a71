/*
 * Decides whether a 16-block section is hidden from the camera by casting rays through
 * OcclusionRaycaster, and stores each verdict in a shared concurrent map keyed by packed section
 * coordinates. Verdicts depend on the viewpoint, so onCameraUpdate clears the map whenever the
 * camera enters a different section. Disabling also clears it. Counters record how much raycasting
 * work was done.
 */
package dev.alvizo.culling;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.BlockGetter;

public final class OcclusionGrid {
    private static final AtomicBoolean ENABLED = new AtomicBoolean(true);
    private static final ConcurrentHashMap<Long, Boolean> SECTION_CACHE = new ConcurrentHashMap<>(1024);
    private static final AtomicLong OCCLUSION_CHECKS = new AtomicLong(0);
    private static final AtomicLong SECTIONS_OCCLUDED_COUNT = new AtomicLong(0);

    private static volatile int lastPlayerSecX = Integer.MIN_VALUE;
    private static volatile int lastPlayerSecY = Integer.MIN_VALUE;
    private static volatile int lastPlayerSecZ = Integer.MIN_VALUE;

    private OcclusionGrid() {
    }

    /**
     * Packs section coordinates into a single long: 22 bits X, 20 bits Y, 22 bits Z.
     */
    public static long packSectionPos(int secX, int secY, int secZ) {
        // Masking keeps the low 22/20/22 bits, so negative coordinates wrap into their field (secX
        // -1 becomes 0x3FFFFF). Coordinates wider than those fields map to the same key as other
        // sections.
        return ((long) (secX & 0x3FFFFF) << 42) | ((long) (secY & 0xFFFFF) << 22) | (secZ & 0x3FFFFF);
    }

    public static void onCameraUpdate(double camX, double camY, double camZ) {
        // Flooring before the arithmetic shift divides by 16 rounding down: camX -0.5 floors to
        // -1, which shifts to section -1, whereas truncating would give section 0.
        int secX = ((int) Math.floor(camX)) >> 4;
        int secY = ((int) Math.floor(camY)) >> 4;
        int secZ = ((int) Math.floor(camZ)) >> 4;

        // The Integer.MIN_VALUE starting values make the first call always clear the cache.
        if (secX != lastPlayerSecX || secY != lastPlayerSecY || secZ != lastPlayerSecZ) {
            lastPlayerSecX = secX;
            lastPlayerSecY = secY;
            lastPlayerSecZ = secZ;
            invalidate();
        }
    }

    public static boolean isSectionOccluded(BlockGetter level, double camX, double camY, double camZ, int secX, int secY, int secZ) {
        if (!ENABLED.get() || level == null) {
            return false;
        }

        int camSecX = ((int) Math.floor(camX)) >> 4;
        int camSecY = ((int) Math.floor(camY)) >> 4;
        int camSecZ = ((int) Math.floor(camZ)) >> 4;

        // The camera's own section is never culled and never cached.
        if (secX == camSecX && secY == camSecY && secZ == camSecZ) {
            return false;
        }

        long key = packSectionPos(secX, secY, secZ);
        Boolean cached = SECTION_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        // Only cache misses are counted, since hits return above.
        OCCLUSION_CHECKS.incrementAndGet();

        // Step 1: Check the center ray
        double centerX = (secX << 4) + 8.0;
        double centerY = (secY << 4) + 8.0;
        double centerZ = (secZ << 4) + 8.0;

        boolean centerOccluded = OcclusionRaycaster.isOccluded(level, camX, camY, camZ, centerX, centerY, centerZ);
        if (!centerOccluded) {
            // A visible center alone keeps the section, so the corner rays are skipped.
            SECTION_CACHE.put(key, false);
            return false;
        }

        // Step 2: If the center is occluded, check two opposite corners before culling
        double minX = (secX << 4) + 1.0;
        double minY = (secY << 4) + 1.0;
        double minZ = (secZ << 4) + 1.0;
        boolean corner1Occluded = OcclusionRaycaster.isOccluded(level, camX, camY, camZ, minX, minY, minZ);

        double maxX = (secX << 4) + 15.0;
        double maxY = (secY << 4) + 15.0;
        double maxZ = (secZ << 4) + 15.0;
        boolean corner2Occluded = OcclusionRaycaster.isOccluded(level, camX, camY, camZ, maxX, maxY, maxZ);

        // The section is culled only when the center ray and both corner rays are blocked.
        boolean fullyOccluded = corner1Occluded && corner2Occluded;

        SECTION_CACHE.put(key, fullyOccluded);
        if (fullyOccluded) {
            SECTIONS_OCCLUDED_COUNT.incrementAndGet();
        }
        return fullyOccluded;
    }

    public static void invalidate() {
        SECTION_CACHE.clear();
    }

    public static boolean isEnabled() {
        return ENABLED.get();
    }

    public static void setEnabled(boolean enabled) {
        ENABLED.set(enabled);
        // Clearing on disable means that re-enabling starts without verdicts from an old
        // viewpoint.
        if (!enabled) {
            invalidate();
        }
    }

    public static long getOcclusionChecks() {
        return OCCLUSION_CHECKS.get();
    }

    public static long getSectionsOccludedCount() {
        return SECTIONS_OCCLUDED_COUNT.get();
    }

    public static int getCacheSize() {
        return SECTION_CACHE.size();
    }
}
