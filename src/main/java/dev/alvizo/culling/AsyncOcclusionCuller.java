/*
 * Decides whether entities, block entities and particles may skip rendering, measured from the
 * camera and level last passed to publishCamera. Each check runs cheap rejections first (frustum
 * or distance, shrunk by dynamicDistanceScale when frames run slow) and only then the section
 * occlusion grid and a short raycast. Block-entity raycast results are cached by block position
 * until the camera moves, a chunk is evicted or the cache grows past 4096 entries. init starts a
 * background thread that trims that cache and resets the particle budget window about every 50 ms,
 * and setEnabled(false) makes every check answer "render".
 */
package dev.alvizo.culling;

import dev.alvizo.particle.ThoriumParticleBudget;
import dev.alvizo.telemetry.ThoriumPhaseTimer;

import java.util.BitSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncOcclusionCuller {
    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/OcclusionCuller");

    private static final BitSet ENTITY_CULLED_CACHE = new BitSet(65536);
    /**
     * Maps BlockPos.asLong keys to the last raycast result for that block entity; a
     * ConcurrentHashMap because the daemon thread and evictChunk clear or filter it while cull
     * checks read and write it.
     */
    private static final ConcurrentHashMap<Long, Boolean> BLOCK_ENTITY_CULLED_CACHE = new ConcurrentHashMap<>(1024);

    /**
     * Multiplier on entity, block-entity and section cull distances, kept between 0.35 and 1.0 by
     * updateDynamicDistanceScale.
     */
    private static volatile double dynamicDistanceScale = 1.0;
    private static volatile boolean extremeFpsMode = false;
    private static volatile boolean enabled = true;

    /**
     * Last camera stored by publishCamera; the overloads without camera arguments, the particle
     * checks and SectionCullingEngine read these, and a null currentLevel skips every occlusion
     * step and idles the daemon loop.
     */
    private static volatile double cameraX;
    private static volatile double cameraY;
    private static volatile double cameraZ;
    private static volatile BlockGetter currentLevel;
    /** Camera position the cached block-entity raycasts were walked from. */
    private static volatile double cacheCameraX, cacheCameraY, cacheCameraZ;

    public static double getCameraX() { return cameraX; }
    public static double getCameraY() { return cameraY; }
    public static double getCameraZ() { return cameraZ; }
    public static BlockGetter getCurrentLevel() { return currentLevel; }

    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private AsyncOcclusionCuller() {}

    public static void init() {
        // compareAndSet lets only the first call start the thread, so repeated init calls never
        // spawn a second loop.
        if (INITIALIZED.compareAndSet(false, true)) {
            Thread cullerThread = new Thread(AsyncOcclusionCuller::runDaemonLoop, "Thorium-OcclusionCuller");
            // Daemon so the loop doesn't keep the JVM alive; priority 6 is one above
            // Thread.NORM_PRIORITY.
            cullerThread.setDaemon(true);
            cullerThread.setPriority(6);
            cullerThread.start();
        }
    }

    /**
     * Clears the culling caches and resets the particle budget window.
     */
    public static void clearCache() {
        ENTITY_CULLED_CACHE.clear();
        BLOCK_ENTITY_CULLED_CACHE.clear();
        ThoriumParticleBudget.resetWindow();
    }

    /**
     * Evict BlockEntity cache entries that belong to a specific chunk.
     */
    public static void evictChunk(int chunkX, int chunkZ) {
        // Skips the key scan when nothing is cached, since removeIf walks every key otherwise.
        if (!BLOCK_ENTITY_CULLED_CACHE.isEmpty()) {
            BLOCK_ENTITY_CULLED_CACHE.keySet().removeIf(posLong -> {
                // Keys hold packed block X/Z; shift down to chunk coordinates.
                int cx = (int)(posLong >> 38) >> 4;
                // Shifting left 26 drops the X bits, so the arithmetic right shift by 38
                // sign-extends the Z field; block Z = -1 then gives chunk -1 after >> 4.
                int cz = (int)(posLong << 26 >> 38) >> 4;
                return cx == chunkX && cz == chunkZ;
            });
        }
    }

    private static void runDaemonLoop() {
        try {
            while (true) {
                // The 50 ms sleep sets how often the particle budget window resets, since
                // resetWindow runs once per pass.
                Thread.sleep(50L);
                if (!enabled || currentLevel == null) continue;
                // Past 4096 entries the raycast cache is dropped wholesale rather than trimmed.
                if (BLOCK_ENTITY_CULLED_CACHE.size() > 4096) {
                    BLOCK_ENTITY_CULLED_CACHE.clear();
                }
                ThoriumParticleBudget.resetWindow();
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; the loop then ends and the thread exits.
            Thread.currentThread().interrupt();
        }
    }

    public static void publishCamera(double camX, double camY, double camZ, BlockGetter level) {
        cameraX = camX;
        cameraY = camY;
        cameraZ = camZ;
        currentLevel = level;
    }

    /**
     * Frames slower than 20 ms shrink the scale by 0.05 down to 0.35, frames faster than 14 ms
     * grow it by 0.02 up to 1.0, and frames in between leave it unchanged. From 1.0, 13 slow
     * frames reach the floor, while recovering takes about 33 fast frames.
     */
    public static void updateDynamicDistanceScale(long deltaNanos) {
        if (deltaNanos > 20_000_000L) {
            dynamicDistanceScale = Math.max(0.35, dynamicDistanceScale - 0.05);
        } else if (deltaNanos < 14_000_000L && dynamicDistanceScale < 1.0) {
            dynamicDistanceScale = Math.min(1.0, dynamicDistanceScale + 0.02);
        }
    }

    public static boolean shouldCullEntity(Entity entity) {
        return shouldCullEntity(entity, cameraX, cameraY, cameraZ);
    }

    public static boolean shouldCullEntity(Entity entity, double camX, double camY, double camZ) {
        // Disabled culling or a null entity means render.
        if (!enabled || entity == null) return false;

        long start = System.nanoTime();
        boolean culled = decideEntityCull(entity, camX, camY, camZ);
        // Time is added to the entity phase whether or not the entity ends up culled.
        ThoriumPhaseTimer.addEntities(System.nanoTime() - start);
        return culled;
    }

    /**
     * ORDER: frustum (AABB math) → distance → entity cluster BVH → section
     * fully-occluded test → per-entity raycast.
     */
    private static boolean decideEntityCull(Entity entity, double camX, double camY, double camZ) {
        // 1. Frustum rejection — cheapest: pure AABB math against the cached frustum.
        if (!FrustumCache.isVisible(entity.getBoundingBox())) {
            return true;
        }

        // 2. Distance rejection
        double dx = entity.getX() - camX;
        double dy = entity.getY() - camY;
        double dz = entity.getZ() - camZ;
        double distSqr = (dx * dx) + (dy * dy) + (dz * dz);

        // dynamicDistanceScale shrinks this down to 0.35x when frame time spikes.
        double baseMaxDistance = extremeFpsMode ? 24.0 : 64.0;
        // Example: normal mode at scale 0.5 allows 32 blocks, so an entity 40 blocks away (distSqr
        // 1600 > 1024) is culled; extreme mode at the 0.35 floor allows 8.4 blocks.
        double effectiveMaxDistance = baseMaxDistance * dynamicDistanceScale;

        if (distSqr > (effectiveMaxDistance * effectiveMaxDistance)) {
            return true;
        }

        // 3. Entity cluster BVH occlusion check
        if (ThoriumBvhCuller.isEntityClusterOccluded(entity, camX, camY, camZ, currentLevel)) {
            return true;
        }

        // 4. Terrain occlusion is only tested beyond 3.5 blocks.
        if (distSqr > (3.5 * 3.5) && currentLevel != null) {
            // Math.floor before the shift keeps negative positions in the right section: x = -0.5
            // floors to -1 and -1 >> 4 is -1, where a plain cast would give 0.
            int secX = ((int) Math.floor(entity.getX())) >> 4;
            int secY = ((int) Math.floor(entity.getY())) >> 4;
            int secZ = ((int) Math.floor(entity.getZ())) >> 4;

            if (OcclusionGrid.isSectionOccluded(currentLevel, camX, camY, camZ, secX, secY, secZ)) {
                return true;
            }

            // Aims at the entity's feet plus half its eye height rather than at its feet.
            return OcclusionRaycaster.isOccluded(
                    currentLevel,
                    camX, camY, camZ,
                    entity.getX(), entity.getY() + entity.getEyeHeight() * 0.5, entity.getZ()
            );
        }

        // Entities within 3.5 blocks, or checked with no level published, render once they pass
        // the first three checks.
        return false;
    }

    public static boolean shouldCullBlockEntity(BlockEntity blockEntity) {
        return shouldCullBlockEntity(blockEntity, cameraX, cameraY, cameraZ);
    }

    public static boolean shouldCullBlockEntity(BlockEntity blockEntity, double camX, double camY, double camZ) {
        if (!enabled || blockEntity == null) return false;

        long start = System.nanoTime();
        boolean culled = decideBlockEntityCull(blockEntity, camX, camY, camZ);
        // Block entities are timed into the same entity phase counter as entities.
        ThoriumPhaseTimer.addEntities(System.nanoTime() - start);
        return culled;
    }

    /**
     * Uses supplied camera coordinates so decisions stay consistent within a frame.
     * Checks distance, the cached frustum, section occlusion and a cached raycast.
     */
    private static boolean decideBlockEntityCull(BlockEntity blockEntity, double camX, double camY, double camZ) {
        BlockPos pos = blockEntity.getBlockPos();
        // Targets the block centre, so distance and the raycast measure to the middle of the
        // block.
        double bx = pos.getX() + 0.5;
        double by = pos.getY() + 0.5;
        double bz = pos.getZ() + 0.5;

        // 1. Distance rejection
        double dx = bx - camX;
        double dy = by - camY;
        double dz = bz - camZ;
        double distSqr = (dx * dx) + (dy * dy) + (dz * dz);

        // 48 blocks normally, 16 in extreme mode, both times dynamicDistanceScale; at scale 0.5 a
        // block entity 30 blocks away (900 > 576) is culled.
        double maxDist = (extremeFpsMode ? 16.0 : 48.0) * dynamicDistanceScale;
        if (distSqr > (maxDist * maxDist)) {
            return true;
        }

        // 2. Cached frustum check
        if (!FrustumCache.isVisible(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1.0, pos.getY() + 1.0, pos.getZ() + 1.0)) {
            return true;
        }

        // 3. Section occlusion check, only beyond 3 blocks.
        if (distSqr > 9.0 && currentLevel != null) {
            int secX = pos.getX() >> 4;
            int secY = pos.getY() >> 4;
            int secZ = pos.getZ() >> 4;

            if (OcclusionGrid.isSectionOccluded(currentLevel, camX, camY, camZ, secX, secY, secZ)) {
                return true;
            }

            // 4. Raycast (cached per BE block pos so a stable
            //    camera doesn't re-walk the ray every frame; a moved camera drops the cache).
            if (camX != cacheCameraX || camY != cacheCameraY || camZ != cacheCameraZ) {
                // Exact equality means any camera movement, however small, drops every cached
                // result before this position's result is looked up.
                BLOCK_ENTITY_CULLED_CACHE.clear();
                cacheCameraX = camX; cacheCameraY = camY; cacheCameraZ = camZ;
            }
            // These asLong keys are what evictChunk decodes back into chunk coordinates.
            long posKey = pos.asLong();
            Boolean cached = BLOCK_ENTITY_CULLED_CACHE.get(posKey);
            // A hit returns without raycasting, so a block change near a block entity only shows
            // once the camera moves or the entry is cleared.
            if (cached != null) return cached;
            boolean occluded = OcclusionRaycaster.isOccluded(currentLevel, camX, camY, camZ, bx, by, bz);
            BLOCK_ENTITY_CULLED_CACHE.put(posKey, occluded);
            return occluded;
        }

        // Block entities within 3 blocks, or checked with no level, render once they pass distance
        // and frustum.
        return false;
    }

    /**
     * Particle culling with two gates:
     *
     *   1. Hard budget via ThoriumParticleBudget: particles past the budget
     *      are dropped until the budget window is reset.
     *
     *   2. If admitted, distance / occlusion gates.
     */
    public static boolean shouldCullParticle(double x, double y, double z) {
        if (!enabled) return false;

        // Hard-budget cap check; extremeFpsMode uses a much smaller budget.
        int maxParticleBudget = extremeFpsMode
                ? ThoriumParticleBudget.EXTREME_BUDGET : ThoriumParticleBudget.DEFAULT_BUDGET;
        // The budget is checked first, so every particle reaches admit, even one that distance
        // would cull.
        if (!ThoriumParticleBudget.admit(maxParticleBudget)) {
            return true; // cull — over budget
        }

        return isParticleOutOfView(x, y, z);
    }

    /**
     * Uses the published camera rather than taking one, so it follows whatever publishCamera last
     * stored.
     */
    public static boolean isParticleOutOfView(double x, double y, double z) {
        if (!enabled) return false;

        double dx = x - cameraX;
        double dy = y - cameraY;
        double dz = z - cameraZ;
        double distSqr = (dx * dx) + (dy * dy) + (dz * dz);

        // 144 and 1024 are 12 and 32 blocks squared; unlike the entity and block-entity limits,
        // this one ignores dynamicDistanceScale.
        double maxParticleDistSqr = extremeFpsMode ? 144.0 : 1024.0;
        if (distSqr > maxParticleDistSqr) {
            return true;
        }

        // Occlusion raycast only beyond 4 blocks.
        if (distSqr > 16.0 && currentLevel != null) {
            // Particles skip the frustum and section grid and go straight to the raycast.
            return OcclusionRaycaster.isOccluded(currentLevel, cameraX, cameraY, cameraZ, x, y, z);
        }
        return false;
    }

    public static boolean isExtremeFpsMode() {
        return extremeFpsMode;
    }

    public static void setExtremeFpsMode(boolean enabled) {
        // Only changes the limits used by later checks; cached block-entity results are kept.
        extremeFpsMode = enabled;
        LOGGER.info("Extreme FPS Mode: {}", enabled ? "ENABLED" : "DISABLED");
    }

    public static double getDynamicDistanceScale() {
        return dynamicDistanceScale;
    }

    public static void setEnabled(boolean cullingEnabled) {
        // While false, every shouldCull method and isParticleOutOfView return false and the daemon
        // loop skips its work.
        enabled = cullingEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
