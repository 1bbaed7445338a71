/*
 * Counts each call to method_1601 on class_312 as activity for ThoriumAfkManager, from the head of
 * the method. Because of require = 0, the mixin still applies when that method is absent.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.frame.ThoriumAfkManager;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class LegacyAfkClickMixin {

    @Inject(method = "method_1601", at = @At("HEAD"), require = 0)
    private void alvizo$onMouseButton(CallbackInfo ci) {
        ThoriumAfkManager.onActivity();
    }
}
