package dev.alvizo.mixin.legacy;

import dev.alvizo.batch.ThoriumImmediateBatcher;
import dev.alvizo.gui.ThoriumGuiManager;
import dev.alvizo.gui.ThoriumModernHudRenderer;
import dev.alvizo.render.batching.HudBatcher;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class LegacyHudBatchingMixin {

    /**
     * Begin the per-frame HUD batch.
     *
     * Vanilla Gui.method_1753 renders the 2D HUD. We bracket that call
     * with the batcher's begin/end and flush at the tail.
     */
    @Inject(method = "method_1753", at = @At("HEAD"), require = 0)
    private void alvizo$beginBatch(class_332 guiGraphics, class_9779 deltaTracker, CallbackInfo ci) {
        HudBatcher.beginHudBatch();
    }

    /**
     * End the HUD batch + trigger the final flush. Runs at TAIL of
     * the vanilla HUD render.
     *
     * The performance HUD is drawn here, after the rest of the
     * vanilla HUD.
     */
    @Inject(method = "method_1753", at = @At("TAIL"), require = 0)
    private void alvizo$endBatch(class_332 guiGraphics, class_9779 deltaTracker, CallbackInfo ci) {
        HudBatcher.endHudBatch();
        // Drain the batches so every HUD quad + text we queued
        // this frame is submitted together.
        ThoriumImmediateBatcher.flushActiveBatch();
        if (ThoriumGuiManager.isHudEnabled()) {
            ThoriumModernHudRenderer.render(guiGraphics, class_310.method_1551());
        }
    }
}
