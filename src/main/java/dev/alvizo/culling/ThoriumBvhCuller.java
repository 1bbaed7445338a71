package dev.alvizo.culling;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

/**
 * Geometric clustering occlusion layer of Thorium Renderer, backed by {@link OcclusionGrid}.
 * <p>
 * <b>Cache key:</b> (sectionX, sectionY, sectionZ) packed as a long.
 * This allows sharing Occlusion Grid culling results across all entities in the same 16x16x16 section,
 * preventing redundant grid checks in massive entity clusters.
 * </p>
 */
public final class ThoriumBvhCuller {
    private static volatile boolean enabled = true;

    /** Total number of entities culled by geometric Occluder clustering. */
    private static final AtomicLong CLUSTER_CULLED_ENTITIES = new AtomicLong(0);

    /** Per-frame section-level occlusion cache to prevent redundant Occlusion Grid checks. */
    private static final ConcurrentHashMap<Long, Boolean> CHUNK_OCCLUSION_CACHE = new ConcurrentHashMap<>(256);

    private ThoriumBvhCuller() {
    }

    /**
     * Clears the per-frame cache; call at the start of each frame.
     */
    public static void onFrameBegin() {
        if (!CHUNK_OCCLUSION_CACHE.isEmpty()) {
            CHUNK_OCCLUSION_CACHE.clear();
        }
    }

    /**
     * Clears internal caches and metrics.
     */
    public static void clear() {
        CHUNK_OCCLUSION_CACHE.clear();
        CLUSTER_CULLED_ENTITIES.set(0);
    }

    /**
     * Returns {@code true} if the entity is located in a section that {@link OcclusionGrid} reports as occluded.
     * Entities within 12 blocks of the camera are never culled. Results are cached per frame on the section.
     *
     * @param entity the target entity
     * @param camX   camera world X
     * @param camY   camera world Y
     * @param camZ   camera world Z
     * @param level  world access is used for block checking
     * @return true if the section is in shadow
     */
    public static boolean isEntityClusterOccluded(Entity entity, double camX, double camY, double camZ, BlockGetter level) {
        if (!enabled || entity == null || level == null) {
            return false;
        }

        // Floor before the cast so negative positions land in the lower block: -0.5 gives -1, not
        // 0.
        int ex = (int) Math.floor(entity.getX());
        int ey = (int) Math.floor(entity.getY());
        int ez = (int) Math.floor(entity.getZ());

        // The arithmetic shift also floors, so block -1 maps to section -1.
        int cx = ex >> 4;
        int cy = ey >> 4;
        int cz = ez >> 4;

        // Don't test entities right next to the camera
        double dx = entity.getX() - camX;
        double dy = entity.getY() - camY;
        double dz = entity.getZ() - camZ;
        // Squared distances avoid a sqrt; 12 blocks means 144.
        if (dx * dx + dy * dy + dz * dz < 12.0 * 12.0) {
            return false;
        }

        // Packs cz into bits 0-20, cy into bits 21-40 and cx into bits 42-63; masking keeps
        // negatives two's-complement, e.g. section (-1, 2, 3) gives 0x3FFFFF in the top field.
        // Keys stay distinct only while section coordinates fit those widths.
        long key = ((long)(cx & 0x3FFFFF) << 42) | ((long)(cy & 0xFFFFF) << 21) | (cz & 0x1FFFFF);

        Boolean cached = CHUNK_OCCLUSION_CACHE.get(key);
        if (cached != null) {
            // Hits still count, so the metric counts entities, not sections.
            if (cached) {
                CLUSTER_CULLED_ENTITIES.incrementAndGet();
            }
            return cached;
        }

        // The cached result depends on the camera but is keyed by section alone, so it holds only
        // until the next onFrameBegin.
        boolean occluded = OcclusionGrid.isSectionOccluded(level, camX, camY, camZ, cx, cy, cz);
        CHUNK_OCCLUSION_CACHE.put(key, occluded);
        if (occluded) {
            CLUSTER_CULLED_ENTITIES.incrementAndGet();
        }
        return occluded;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static long getClusterCulledCount() {
        return CLUSTER_CULLED_ENTITIES.get();
    }
}
