/*
 * After method_42591 of class_11398 fills its class_7285 data, extreme FPS mode overwrites four of
 * its fields with large constants. Outside that mode, or when data is null, the values from the
 * original stay.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.culling.AsyncOcclusionCuller;

import net.minecraft.class_11398;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_7285;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11398.class)
public abstract class LegacyFogMixin {

    @Inject(method = "method_42591", at = @At("RETURN"), require = 0)
    private void thorium$adjustLegacyFog(class_7285 data, class_4184 camera, class_638 level, float partialTick, class_9779 deltaTracker, CallbackInfo ci) {
        if (AsyncOcclusionCuller.isExtremeFpsMode() && data != null) {
            // The first two fields get 10000 and the other two get 20000. Because this runs at
            // RETURN, these values replace the original's results rather than feeding into them.
            data.field_60582 = 10000.0f;
            data.field_60583 = 10000.0f;
            data.field_60584 = 20000.0f;
            data.field_60585 = 20000.0f;
        }
    }
}
