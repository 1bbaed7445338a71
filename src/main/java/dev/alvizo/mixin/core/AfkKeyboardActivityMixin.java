package dev.alvizo.mixin.core;

import dev.alvizo.frame.ThoriumAfkManager;

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keyboard-input tap for AFK detection: every key press is reported as
 * activity. The sibling {@link AfkMouseActivityMixin} covers mouse movement.
 */
@Mixin(KeyboardHandler.class)
public abstract class AfkKeyboardActivityMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), require = 0)
    private void alvizo$onKeyPress(final CallbackInfo ci) {
        ThoriumAfkManager.onActivity();
    }
}
