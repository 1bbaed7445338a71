package dev.alvizo.anim;

import dev.alvizo.culling.AsyncOcclusionCuller;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Entity animation LOD throttler: skips animation updates for distant
 * entities on a staggered per-frame schedule based on camera distance.
 */
public final class ThoriumEntityLodThrottler {

    private static volatile boolean enabled = true;
    private static final AtomicLong FRAME_INDEX = new AtomicLong(0);

    private ThoriumEntityLodThrottler() {
    }

    /**
     * Increments the frame count.
     * This must be called once per frame from the main render loop.
     */
    public static void onFrame() {
        FRAME_INDEX.incrementAndGet();
    }

    /**
     * Determines if the animation evaluation of this entity should be skipped 
     * for the current frame based on its distance from the camera.
     * 
     * @param entity The entity being evaluated
     * @return true if the entity's animation should be skipped this frame
     */
    public static boolean shouldSkipAnimation(Entity entity) {
        if (!enabled || entity == null) {
            return false;
        }

        // Bypass throttling for special entities
        if (entity instanceof Player || entity.hasCustomName() || entity.isPassenger()) {
            return false;
        }

        // Calculate distance to camera
        double camX = AsyncOcclusionCuller.getCameraX();
        double camY = AsyncOcclusionCuller.getCameraY();
        double camZ = AsyncOcclusionCuller.getCameraZ();
        
        double dx = entity.getX() - camX;
        double dy = entity.getY() - camY;
        double dz = entity.getZ() - camZ;
        double distSqr = (dx * dx) + (dy * dy) + (dz * dz);

        int entityHash = entity.getId();
        return shouldSkipAnimation(distSqr, entityHash, false);
    }

    /**
     * Callable with zero-alloc facts only (distance, entity id, special flag — no Entity, no Vec3).
     */
    public static boolean shouldSkipAnimation(double distSqr, int entityHash, boolean isSpecial) {
        if (!enabled || isSpecial) {
            return false;
        }

        long frame = FRAME_INDEX.get();
        boolean extreme = AsyncOcclusionCuller.isExtremeFpsMode();

        if (extreme) {
            if (distSqr > (20.0 * 20.0)) {
                // Update every 8 frames
                return ((frame + entityHash) & 7L) != 0L;
            }
            if (distSqr > (12.0 * 12.0)) {
                // Update every 4 frames
                return ((frame + entityHash) & 3L) != 0L;
            }
            if (distSqr > (8.0 * 8.0)) {
                // Update every 2 frames
                return ((frame + entityHash) & 1L) != 0L;
            }
        } else {
            if (distSqr > (32.0 * 32.0)) {
                // Update every 4 frames
                return ((frame + entityHash) & 3L) != 0L;
            }
            if (distSqr > (16.0 * 16.0)) {
                // Update every 2 frames
                return ((frame + entityHash) & 1L) != 0L;
            }
        }

        return false;
    }

    /**
     * True for non-player entities beyond the secondary-layer distance
     * threshold (16 blocks in extreme FPS mode, 32 blocks otherwise).
     */
    public static boolean shouldSkipSecondaryLayers(Entity entity) {
        if (!enabled || entity == null) {
            return false;
        }
        if (entity instanceof Player) {
            return false;
        }
        double camX = AsyncOcclusionCuller.getCameraX();
        double camY = AsyncOcclusionCuller.getCameraY();
        double camZ = AsyncOcclusionCuller.getCameraZ();

        double dx = entity.getX() - camX;
        double dy = entity.getY() - camY;
        double dz = entity.getZ() - camZ;
        double distSqr = (dx * dx) + (dy * dy) + (dz * dz);

        double threshold = AsyncOcclusionCuller.isExtremeFpsMode()
                ? (16.0 * 16.0)
                : (32.0 * 32.0);

        return distSqr > threshold;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean val) {
        enabled = val;
    }
}
