/*
 * Decides at the head of method_62320 on class_9976 whether the original body runs: extreme FPS
 * mode cancels it outright, and otherwise WeatherFogOptimizer.shouldRenderPrecipitation can cancel
 * it.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.render.WeatherFogOptimizer;

import net.minecraft.class_12077;
import net.minecraft.class_243;
import net.minecraft.class_4597;
import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9976.class)
public abstract class LegacyWeatherMixin {

    @Inject(method = "method_62320", at = @At("HEAD"), cancellable = true, require = 0)
    private void alvizo$suppressWeatherInExtremeMode(class_4597 bufferSource, class_243 cameraPosition, class_12077 state, CallbackInfo ci) {
        if (AsyncOcclusionCuller.isExtremeFpsMode()) {
            ci.cancel();
            // Returning here keeps extreme-mode skips out of recordPrecipitationSkipped, so that
            // counter only counts skips the optimizer itself asked for.
            return;
        }

        if (!WeatherFogOptimizer.shouldRenderPrecipitation()) {
            WeatherFogOptimizer.recordPrecipitationSkipped();
            ci.cancel();
        }
    }

}
