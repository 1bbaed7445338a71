/*
 * Intercepts ClientLevel.addParticle before its body runs and cancels the call in two cases: a
 * particle that ExplosionParticleFilter culls at its position, and a rain particle while
 * WeatherFogOptimizer reports that splashes should not render.
 */
package dev.alvizo.mixin.core;

import dev.alvizo.particle.ExplosionParticleFilter;
import dev.alvizo.render.WeatherFogOptimizer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops rain splash particles before the client level adds them, whenever
 * {@link WeatherFogOptimizer} says splashes should not be rendered.
 */
@Mixin(ClientLevel.class)
public abstract class WeatherSplashMixin {

    @Inject(
            method = "addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void thorium$suppressWeatherSplash(
            final ParticleOptions options,
            final double x,
            final double y,
            final double z,
            final double xSpeed,
            final double ySpeed,
            final double zSpeed,
            final CallbackInfo ci) {
        // The explosion check runs first and covers every particle type, so a culled particle
        // never reaches the rain check or the suppression counter.
        if (ExplosionParticleFilter.shouldCullParticle(options, x, y, z)) {
            ci.cancel();
            return;
        }
        // Null options and every non-rain type are let through here, after the explosion filter
        // has already seen them.
        if (options == null || options.getType() != ParticleTypes.RAIN) {
            return;
        }
        // Only cancelled rain particles are counted as suppressed, and the count is recorded
        // before the cancel.
        if (!WeatherFogOptimizer.shouldRenderSplashParticles()) {
            WeatherFogOptimizer.recordSplashSuppressed();
            ci.cancel();
        }
    }
}
