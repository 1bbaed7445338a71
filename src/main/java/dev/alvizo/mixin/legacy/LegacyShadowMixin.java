/*
 * When AsyncOcclusionCuller reports extreme FPS mode, the targeted class_897 method returns 0.0F
 * before its body runs; otherwise the original method runs unchanged.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.culling.AsyncOcclusionCuller;

import net.minecraft.class_10017;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_897.class)
public abstract class LegacyShadowMixin {

    /**
     * With require = 0, the mixin still applies if method_55831 is absent, and cancellable is what
     * lets setReturnValue skip the original body.
     */
    @Inject(method = "method_55831", at = @At("HEAD"), cancellable = true, require = 0)
    private void thorium$suppressEntityShadows(class_10017 state, CallbackInfoReturnable<Float> callbackInfo) {
        if (AsyncOcclusionCuller.isExtremeFpsMode()) {
            callbackInfo.setReturnValue(0.0F);
        }
    }

}
