/*
 * Decides whether a render section's box is drawn, using the camera, level, extreme mode and
 * distance scale held by AsyncOcclusionCuller. A section is dropped when its centre lies beyond
 * the scaled distance limit or, more than 16 blocks away, when OcclusionGrid reports it occluded.
 * Every decision bumps a culled or rendered counter, which only resetMetrics zeroes.
 */
package dev.alvizo.culling;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

public final class SectionCullingEngine {
    private static final AtomicBoolean ENABLED = new AtomicBoolean(true);
    private static final AtomicLong SECTIONS_CULLED = new AtomicLong(0);
    private static final AtomicLong SECTIONS_RENDERED = new AtomicLong(0);

    private SectionCullingEngine() {
    }

    public static boolean shouldRenderSection(AABB box) {
        // A disabled engine or null box means render and leaves both counters untouched.
        if (!ENABLED.get() || box == null) {
            return true;
        }

        double camX = AsyncOcclusionCuller.getCameraX();
        double camY = AsyncOcclusionCuller.getCameraY();
        double camZ = AsyncOcclusionCuller.getCameraZ();

        double cx = (box.minX + box.maxX) * 0.5;
        double cy = (box.minY + box.maxY) * 0.5;
        double cz = (box.minZ + box.maxZ) * 0.5;

        double dx = cx - camX;
        double dy = cy - camY;
        double dz = cz - camZ;
        double distSqr = dx * dx + dy * dy + dz * dz;

        // The dynamicDistanceScale shrinks this cutoff on FPS drops.
        double maxDist = AsyncOcclusionCuller.isExtremeFpsMode() ? 128.0 : 256.0;
        // Example: 256 blocks at scale 0.35 is 89.6, so a section centred 100 blocks away (distSqr
        // 10000 > 8028.16) is culled.
        maxDist *= AsyncOcclusionCuller.getDynamicDistanceScale();

        if (distSqr > maxDist * maxDist) {
            SECTIONS_CULLED.incrementAndGet();
            return false;
        }

        // Section fully occluded → skip rendering. Uses the same
        // OcclusionGrid 3-ray check that entities / BEs use, only for
        // sections more than 16 blocks away.
        if (distSqr > 256.0) {
            BlockGetter level = AsyncOcclusionCuller.getCurrentLevel();
            if (level != null) {
                // Section coordinates come from the box's minimum corner, floored before the shift
                // so negative positions land in the section below zero.
                int secX = ((int) Math.floor(box.minX)) >> 4;
                int secY = ((int) Math.floor(box.minY)) >> 4;
                int secZ = ((int) Math.floor(box.minZ)) >> 4;
                if (OcclusionGrid.isSectionOccluded(
                        level, camX, camY, camZ, secX, secY, secZ)) {
                    SECTIONS_CULLED.incrementAndGet();
                    return false;
                }
            }
        }

        SECTIONS_RENDERED.incrementAndGet();
        return true;
    }

    public static boolean isEnabled() {
        return ENABLED.get();
    }

    public static void setEnabled(boolean enabled) {
        ENABLED.set(enabled);
    }

    public static long getSectionsCulled() {
        return SECTIONS_CULLED.get();
    }

    public static long getSectionsRendered() {
        return SECTIONS_RENDERED.get();
    }

    public static void resetMetrics() {
        SECTIONS_CULLED.set(0);
        SECTIONS_RENDERED.set(0);
    }
}
