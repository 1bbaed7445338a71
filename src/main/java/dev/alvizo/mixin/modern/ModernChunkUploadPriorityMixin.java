/*
 * Cancels compileAsync on a render section during fast flight when the smoother says its origin
 * should wait, and hands the pacer a callback that later reruns the compile. The pacer's replay
 * check at the top lets that rerun reach the real compile. A per-section flag stops a section from
 * being queued twice while its callback is pending.
 */
package dev.alvizo.mixin.modern;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Defers section mesh builds during fast flight and replays them through the upload pacer. */
@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class ModernChunkUploadPriorityMixin {
    /**
     * True from an accepted deferral until its callback runs; while true, further compile requests
     * for this section are cancelled without queuing again.
     */
    @Unique private boolean thorium$deferred;

    @Inject(method = "compileAsync", at = @At("HEAD"), cancellable = true, require = 0)
    private void thorium$deferSectionsBehindThePlayer(RenderSectionRegion region, CallbackInfo ci) {
        if (dev.alvizo.chunk.ThoriumChunkUploadPacer.isReplaying()) {
            return; // queued replay: run the real compile
        }
        if (!dev.alvizo.chunk.ThoriumChunkUploadPacer.isEnabled()
                || !dev.alvizo.core.ThoriumFeatureToggles.isElytraSmootherEnabled()) {
            return;
        }
        // Only defer while actually fast-flying.
        if (!dev.alvizo.chunk.ElytraFlightSmoother.isFastFlight()) {
            return;
        }
        SectionRenderDispatcher.RenderSection section = (SectionRenderDispatcher.RenderSection) (Object) this;
        // Checked only after the fast-flight test, so once flight slows, a still-flagged section
        // compiles normally.
        if (thorium$deferred) {
            ci.cancel();
            return;
        }
        net.minecraft.core.BlockPos origin = section.getRenderOrigin();
        if (origin == null) {
            return;
        }
        int sx = origin.getX(), sy = origin.getY(), sz = origin.getZ();
        if (!dev.alvizo.chunk.ElytraFlightSmoother.shouldDefer(sx, sy, sz)) {
            return;
        }
        // The callback clears the flag, then reruns the compile through runUndeferred, the replay
        // path checked at the top of this method; it reuses the region from this first call.
        boolean accepted = dev.alvizo.chunk.ThoriumChunkUploadPacer.deferSection(sx, sy, sz,
                () -> {
                    thorium$deferred = false;
                    dev.alvizo.chunk.ThoriumChunkUploadPacer.runUndeferred(
                            () -> section.compileAsync(region));
                });
        // If the pacer refuses, the compile proceeds now and the flag stays false.
        if (accepted) {
            thorium$deferred = true;
            ci.cancel();
        }
    }
}
