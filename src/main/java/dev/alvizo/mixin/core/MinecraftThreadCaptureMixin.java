/*
 * Hooks the client constructor so the thread that builds the client is passed to RenderThreads as
 * the client thread.
 */
package dev.alvizo.mixin.core;

import dev.alvizo.core.RenderThreads;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the thread that constructs the client as the render thread.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftThreadCaptureMixin {
    /**
     * At HEAD, the capture runs first in the constructor; require = 0 leaves it unapplied if the
     * target is missing.
     */
    @Inject(method = "<init>", at = @At("HEAD"), require = 0)
    private void alvizo$captureRenderThread(final CallbackInfo callbackInfo) {
        // No argument is passed, so the current constructing thread is what gets captured.
        RenderThreads.captureClientThread();
    }
}
