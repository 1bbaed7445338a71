/*
 * Rewrites the fog distances after setupFog has computed them, working on the returned FogData in
 * place. Extreme FPS mode overrides all four distances. Otherwise, with clean water fog on,
 * underwater fog goes through the underwater clamp and all other fog through the distance clamp,
 * each touching only its own pair of fields. A clamp is counted only when it actually changed a
 * value.
 */
package dev.alvizo.mixin.modern;

import dev.alvizo.render.WeatherFogOptimizer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.level.material.FogType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FogRenderer.class)
public abstract class ModernFogMixin {

    @Inject(
        method = "setupFog",
        at = @At("RETURN"),
        require = 0
    )
    private void thorium$adjustModernFog(
        Camera camera,
        int renderDistanceChunks,
        DeltaTracker deltaTracker,
        float partialTick,
        ClientLevel clientLevel,
        CallbackInfoReturnable<FogData> cir
    ) {
        FogData data = cir.getReturnValue();
        if (data == null) return;

        // Checked before the clean-water toggle, so it applies even when that toggle is off, and
        // it returns before any clamp is recorded.
        if (dev.alvizo.culling.AsyncOcclusionCuller.isExtremeFpsMode()) {
            // Extreme FPS Mode: push all fog out to a massive distance (20,000 blocks)
            data.environmentalStart = 10000.0f;
            data.renderDistanceStart = 10000.0f;
            data.environmentalEnd = 20000.0f;
            data.renderDistanceEnd = 20000.0f;
            return;
        }

        if (!dev.alvizo.core.ThoriumFeatureToggles.isCleanWaterFogEnabled()) {
            return;
        }

        // Underwater only the environmental pair is clamped; the render-distance pair is left as
        // computed.
        if (camera.getFluidInCamera() == FogType.WATER) {
            WeatherFogOptimizer.FogRange range =
                WeatherFogOptimizer.clampUnderwaterFog(data.environmentalStart, data.environmentalEnd);
            // Exact float comparison: if the clamp returns the same start and end, nothing is
            // written and no clamp is recorded.
            if (range.start() != data.environmentalStart || range.end() != data.environmentalEnd) {
                data.environmentalStart = range.start();
                data.environmentalEnd = range.end();
                WeatherFogOptimizer.recordFogClamp();
            }
            return;
        }

        // Any other fog type, including none, clamps the render-distance pair and leaves
        // environmental fog untouched.
        WeatherFogOptimizer.FogRange range =
            WeatherFogOptimizer.clampDistanceFog(data.renderDistanceStart, data.renderDistanceEnd);
        if (range.start() != data.renderDistanceStart || range.end() != data.renderDistanceEnd) {
            data.renderDistanceStart = range.start();
            data.renderDistanceEnd = range.end();
            WeatherFogOptimizer.recordFogClamp();
        }
    }
}
