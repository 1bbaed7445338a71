package dev.alvizo.mixin.legacy;

import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.render.WeatherFogOptimizer;

import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_758.class)
public abstract class LegacyFogRendererMixin {

    /**
     * Replaces the clamp used for the fog band in {@code method_3211}. Outside extreme mode
     * the clamped band is passed through {@link WeatherFogOptimizer#clampDistanceFogBand(float)}.
     */
    @Redirect(
            method = "method_3211",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3532;method_15363(FFF)F"),
            require = 0
    )
    private float thorium$fastFogBand(float value, float min, float max) {
        // In extreme mode only the plain clamp is applied and the optimizer is skipped.
        if (AsyncOcclusionCuller.isExtremeFpsMode()) {
            return Math.min(Math.max(value, min), max);
        }
        // Same clamp as the replaced call, so the band stays within min and max before the
        // optimizer sees it.
        float band = Math.min(Math.max(value, min), max);
        return WeatherFogOptimizer.clampDistanceFogBand(band);
    }
}
