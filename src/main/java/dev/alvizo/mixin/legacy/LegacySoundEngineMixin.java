/*
 * Gives ThoriumSoundGovernor a veto over each call to method_4854 on class_1140: when it asks for
 * suppression, the call is cancelled and the original body never runs for that sound instance.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.audio.ThoriumSoundGovernor;

import net.minecraft.class_1113;
import net.minecraft.class_1140;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1140.class)
public abstract class LegacySoundEngineMixin {

    @Inject(method = "method_4854", at = @At("HEAD"), cancellable = true, require = 0)
    private void thorium$governDuplicateAudio(class_1113 soundInstance, CallbackInfo ci) {
        // Checking at HEAD means a suppressed instance triggers none of the original method's
        // work, and require = 0 keeps loading going if the target is missing.
        if (ThoriumSoundGovernor.shouldSuppressSound(soundInstance)) {
            ci.cancel();
        }
    }

}
