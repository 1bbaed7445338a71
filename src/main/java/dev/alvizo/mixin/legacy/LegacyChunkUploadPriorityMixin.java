/*
 * Postpones rebuilds of class_851 sections during fast flight. At the head of method_22777, a
 * section chosen by ElytraFlightSmoother.shouldDefer is handed to
 * ThoriumChunkUploadPacer.deferSection with a callback that reruns method_22777 later. The
 * per-instance thorium$deferred flag keeps one section from being queued twice. The callback
 * issues its rerun through runUndeferred.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.chunk.ElytraFlightSmoother;
import dev.alvizo.chunk.ThoriumChunkUploadPacer;
import dev.alvizo.core.ThoriumFeatureToggles;

import net.minecraft.class_2338;
import net.minecraft.class_6850;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_846.class_851.class)
public abstract class LegacyChunkUploadPriorityMixin {

    /** True while this section's rebuild is deferred. */
    @Unique
    private boolean thorium$deferred;

    @Inject(method = "method_22777", at = @At("HEAD"), cancellable = true, require = 0)
    private void thorium$deferSectionsBehindThePlayer(class_6850 region, CallbackInfo ci) {
        // Calls made while isReplaying is true always run the original body untouched.
        if (ThoriumChunkUploadPacer.isReplaying()) {
            return;
        }
        if (!ThoriumChunkUploadPacer.isEnabled()
                || !ThoriumFeatureToggles.isElytraSmootherEnabled()) {
            return;
        }
        if (!ElytraFlightSmoother.isFastFlight()) {
            return;
        }

        // Casting through Object gives the target instance so the callback can call method_22777
        // on it later.
        class_846.class_851 section = (class_846.class_851) (Object) this;

        // A section already waiting in the pacer drops further rebuild requests until its callback
        // clears the flag, so repeated calls do not queue duplicates.
        if (this.thorium$deferred) {
            ci.cancel();
            return;
        }

        // Without an origin there are no coordinates to test, so the rebuild runs now.
        class_2338 origin = section.method_3670();
        if (origin == null) {
            return;
        }
        int sx = origin.method_10263();
        int sy = origin.method_10264();
        int sz = origin.method_10260();

        if (!ElytraFlightSmoother.shouldDefer(sx, sy, sz)) {
            return;
        }

        // The flag is set only when deferSection accepts; a refusal lets the rebuild proceed
        // immediately. The callback clears the flag before rerunning, so a later request can be
        // deferred again.
        boolean accepted = ThoriumChunkUploadPacer.deferSection(sx, sy, sz, () -> {
            this.thorium$deferred = false;
            ThoriumChunkUploadPacer.runUndeferred(() -> section.method_22777(region));
        });
        if (accepted) {
            this.thorium$deferred = true;
            ci.cancel();
        }
    }
}
