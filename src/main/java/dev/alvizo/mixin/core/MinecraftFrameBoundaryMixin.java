/*
 * Hooks the start of Minecraft.runTick so each client main-loop iteration opens a frame in
 * ThoriumFrameContext, passing whether a level is loaded and whether the window is active.
 */
package dev.alvizo.mixin.core;

import dev.alvizo.frame.ThoriumFrameContext;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Anchors the client frame epoch at the start of every main-loop iteration.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftFrameBoundaryMixin {

    /**
     * require = 0 lets the game load without error if runTick cannot be matched, and the frame
     * hook then never fires.
     */
    @Inject(method = "runTick", at = @At("HEAD"), require = 0)
    private void alvizo$openClientFrame(final boolean advanceGameTime, final CallbackInfo ci) {
        final Minecraft client = (Minecraft) (Object) this;
        ThoriumFrameContext.beginClientFrame(
                client.level != null,
                client.isWindowActive());
    }
}
