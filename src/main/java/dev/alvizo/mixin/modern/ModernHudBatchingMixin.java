/*
 * Wraps the HUD's extractRenderState with the HUD batcher: a batch opens at its head and closes at
 * its tail. After closing, the immediate batcher's active batch is flushed, and then Thorium's own
 * HUD is drawn if enabled.
 */
package dev.alvizo.mixin.modern;

import dev.alvizo.batch.ThoriumImmediateBatcher;
import dev.alvizo.gui.ThoriumGuiManager;
import dev.alvizo.gui.ThoriumModernHudRenderer;
import dev.alvizo.render.batching.HudBatcher;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class ModernHudBatchingMixin {

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void alvizo$beginBatch(GuiGraphicsExtractor extractor, DeltaTracker deltaTracker, CallbackInfo ci) {
        HudBatcher.beginHudBatch();
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void alvizo$endBatch(GuiGraphicsExtractor extractor, DeltaTracker deltaTracker, CallbackInfo ci) {
        HudBatcher.endHudBatch();
        // Runs after endHudBatch, so whatever the immediate batcher still holds is flushed once
        // the HUD batch is closed.
        ThoriumImmediateBatcher.flushActiveBatch();
        
        // The flag is read on each extraction, so a hotkey toggle shows on the next frame.
        if (ThoriumGuiManager.isHudEnabled()) {
            ThoriumModernHudRenderer.render(extractor, Minecraft.getInstance());
        }
    }
}
