/*
 * Skips method_62168 of class_9955 entirely whenever AsyncOcclusionCuller reports extreme FPS
 * mode. Otherwise the original runs unchanged. The mode is read on every call, so a change takes
 * effect at the next call.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.culling.AsyncOcclusionCuller;

import net.minecraft.class_243;
import net.minecraft.class_4063;
import net.minecraft.class_9955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_9955.class)
public abstract class LegacyCloudsMixin {

    @Inject(method = "method_62168", at = @At("HEAD"), cancellable = true, require = 0)
    private void thorium$suppressCloudsInExtremeMode(int chunkDistance, class_4063 cloudStatus, float partialTick, class_243 cameraPos, long gameTime, float cloudHeight, CallbackInfo ci) {
        if (AsyncOcclusionCuller.isExtremeFpsMode()) {
            ci.cancel();
        }
    }
}
