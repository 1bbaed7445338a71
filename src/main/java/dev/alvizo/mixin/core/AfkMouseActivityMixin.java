package dev.alvizo.mixin.core;

import dev.alvizo.frame.ThoriumAfkManager;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mouse-input tap for AFK detection: every mouse movement is reported as
 * activity to {@link dev.alvizo.frame.ThoriumAfkManager}.
 *
 * <p>A plain {@code @Inject} at {@code HEAD} that never cancels the method;
 * {@code require = 0} leaves the injection unapplied instead of failing if
 * the target method is missing.</p>
 */
@Mixin(MouseHandler.class)
public abstract class AfkMouseActivityMixin {

    @Inject(method = "onMove", at = @At("HEAD"), require = 0)
    private void alvizo$onMouseMove(final CallbackInfo ci) {
        ThoriumAfkManager.onActivity();
    }
}
