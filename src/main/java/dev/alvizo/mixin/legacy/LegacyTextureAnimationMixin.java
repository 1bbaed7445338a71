/*
 * Lets ThoriumTextureThrottler decide, on each call to method_4612 on class_1059, whether the
 * original body runs; a false answer cancels the call at HEAD before any of it happens.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.texture.ThoriumTextureThrottler;

import net.minecraft.class_1059;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1059.class)
public abstract class LegacyTextureAnimationMixin {

    @Inject(method = "method_4612", at = @At("HEAD"), cancellable = true, require = 0)
    private void thorium$throttleAnimatedTextureUploads(CallbackInfo ci) {
        // Every call passes the same literal key "atlas" with the current extreme-mode flag, so
        // the whole decision, and any state behind it, lives in shouldUploadTexture.
        if (!ThoriumTextureThrottler.shouldUploadTexture("atlas", AsyncOcclusionCuller.isExtremeFpsMode())) {
            ci.cancel();
        }
    }

}
