package dev.alvizo.culling;

import dev.alvizo.memory.pool.BlockPosPool;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class OcclusionRaycaster {
    // Upper bound on samples taken along a single ray.
    private static final int MAX_RAY_STEPS = 12;

    private OcclusionRaycaster() {
        // Static-only utility.
    }

    /**
     * Steps along the ray from the eye toward the target in one-block steps and
     * returns true once two consecutive samples hit an occluding block.
     */
    public static boolean isOccluded(BlockGetter level, double eyeX, double eyeY, double eyeZ,
                                     double targetX, double targetY, double targetZ) {
        if (level == null) {
            return false;
        }

        double dx = targetX - eyeX;
        double dy = targetY - eyeY;
        double dz = targetZ - eyeZ;
        double distSqr = dx * dx + dy * dy + dz * dz;
        if (distSqr < 6.25) {
            return false;
        }

        double distance = Math.sqrt(distSqr);
        double invDist = 1.0 / distance;
        double stepX = dx * invDist;
        double stepY = dy * invDist;
        double stepZ = dz * invDist;

        // Start 1.5 blocks from the eye so the camera's own block doesn't self-occlude.
        double currentX = eyeX + stepX * 1.5;
        double currentY = eyeY + stepY * 1.5;
        double currentZ = eyeZ + stepZ * 1.5;

        // Stop short of the target so the target's own block doesn't self-occlude.
        double remainingDist = distance - 2.0;
        int steps = Math.min((int) remainingDist, MAX_RAY_STEPS);
        if (steps <= 0) {
            return false;
        }

        BlockPos.MutableBlockPos probePos = BlockPosPool.get().acquire();
        int solidHits = 0;

        for (int i = 0; i < steps; i++) {
            probePos.set(currentX, currentY, currentZ);
            BlockState state = level.getBlockState(probePos);

            if (state.canOcclude()) {
                // Require 2 consecutive solid hits so a single sample at a
                // terrain edge doesn't mark the target as occluded.
                if (++solidHits >= 2) {
                    return true;
                }
            } else {
                solidHits = 0;
            }

            currentX += stepX;
            currentY += stepY;
            currentZ += stepZ;
        }

        return false;
    }
}
