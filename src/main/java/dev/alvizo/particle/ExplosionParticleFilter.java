package dev.alvizo.particle;

import dev.alvizo.culling.AsyncOcclusionCuller;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Routes the particle categories governed by {@link ExplosionShield} through the
 * shield; every other particle goes straight to the occlusion culler. Categories
 * are matched by reference identity against the registry singletons, so this
 * does no allocation.
 */
public final class ExplosionParticleFilter {

    private ExplosionParticleFilter() {}

    /**
     * Classifies a particle from its {@link ParticleType} by reference identity
     * against the registry singletons. A modded variant of a category is not
     * matched by identity and is simply not governed.
     */
    public static ExplosionShield.Category classify(ParticleOptions options) {
        if (options == null) {
            return ExplosionShield.Category.NONE;
        }
        ParticleType<?> type = options.getType();
        if (type == ParticleTypes.EXPLOSION) {
            return ExplosionShield.Category.EXPLOSION;
        }
        if (type == ParticleTypes.EXPLOSION_EMITTER) {
            return ExplosionShield.Category.EXPLOSION_EMITTER;
        }
        if (type == ParticleTypes.FIREWORK) {
            return ExplosionShield.Category.FIREWORK;
        }
        if (type == ParticleTypes.CAMPFIRE_COSY_SMOKE || type == ParticleTypes.CAMPFIRE_SIGNAL_SMOKE) {
            return ExplosionShield.Category.CAMPFIRE_SMOKE;
        }
        if (type == ParticleTypes.LARGE_SMOKE) {
            return ExplosionShield.Category.LARGE_SMOKE;
        }
        return ExplosionShield.Category.NONE;
    }

    /**
     * The particle-creation hook. {@code true} means drop the particle.
     *
     * <p>Only a category the shield governs ({@link #classify non-NONE}) is ever
     * dropped by the shield. A plain particle falls through to the occlusion
     * culler, as does every particle while the shield is disabled.
     */
    public static boolean shouldCullParticle(ParticleOptions options, double x, double y, double z) {
        if (!ExplosionShield.isEnabled()) {
            return AsyncOcclusionCuller.shouldCullParticle(x, y, z);
        }
        ExplosionShield.Category category = classify(options);
        if (category == ExplosionShield.Category.NONE) {
            return AsyncOcclusionCuller.shouldCullParticle(x, y, z);
        }

        ExplosionShield.Decision decision =
                ExplosionShield.evaluate(category, x, y, z, System.currentTimeMillis());
        switch (decision) {
            case CULL_REDUNDANT:
                ExplosionShield.recordRedundantCull();
                return true;
            case CULL_OVER_RATE:
                ExplosionShield.recordOverRateCull();
                return true;
            case ADMIT_PRIORITY:
                return culled(x, y, z);
            case ADMIT:
            default:
                ExplosionShield.recordAdmitted();
                return AsyncOcclusionCuller.shouldCullParticle(x, y, z);
        }
    }

    /** Drops a priority particle only when it is out of view; otherwise records it as protected. */
    private static boolean culled(double x, double y, double z) {
        if (AsyncOcclusionCuller.isParticleOutOfView(x, y, z)) {
            return true;
        }
        ThoriumParticleBudget.admitPriority();
        ExplosionShield.recordPriorityAdmitted();
        return false;
    }
}
