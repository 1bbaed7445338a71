/*
 * Reports activity to ThoriumAfkManager at the start of each MouseHandler.onButton call, so mouse
 * buttons count toward AFK tracking.
 */
package dev.alvizo.mixin.modern;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Counts mouse button presses as player activity for the AFK manager. */
@Mixin(MouseHandler.class)
public abstract class ModernAfkClickMixin {
    /**
     * require = 0 lets the mixin load even if onButton is not found.
     */
    @Inject(method = "onButton", at = @At("HEAD"), require = 0)
    private void alvizo$onMouseButton(CallbackInfo ci) {
        dev.alvizo.frame.ThoriumAfkManager.onActivity();
    }
}
