/*
 * Cancels class_329's method_1735 at its head on every call, so none of that method's body runs.
 */
package dev.alvizo.mixin.legacy;

import net.minecraft.class_1297;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the in-game HUD vignette pass.
 */
@Mixin(class_329.class)
public abstract class LegacyVignetteMixin {

    /**
     * With require = 0, Mixin skips this injection without error if the target method isn't found.
     */
    @Inject(method = "method_1735", at = @At("HEAD"), cancellable = true, require = 0)
    private void alvizo$suppressVignette(class_332 guiGraphics, class_1297 entity,
                                              CallbackInfo ci) {
        // A plain CallbackInfo means the target returns void, so cancelling needs no return value.
        ci.cancel();
    }
}
