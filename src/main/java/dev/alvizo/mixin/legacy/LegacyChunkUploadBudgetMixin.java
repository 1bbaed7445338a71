/*
 * Replaces method_22761 of class_846 entirely. The target's queue of Runnables in field_4443 is
 * passed to ThoriumChunkUploadPacer.runBudgetedUploads.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.chunk.ThoriumChunkUploadPacer;

import java.util.Queue;

import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_846.class)
public abstract class LegacyChunkUploadBudgetMixin {

    @Shadow private Queue<Runnable> field_4443;

    @Inject(method = "method_22761", at = @At("HEAD"), cancellable = true, require = 0)
    private void thorium$onUploadAllPendingUploads(CallbackInfo ci) {
        ThoriumChunkUploadPacer.runBudgetedUploads(this.field_4443);
        // The cancel is unconditional, so the pacer alone decides which queued uploads run during
        // this call.
        ci.cancel();
    }
}
