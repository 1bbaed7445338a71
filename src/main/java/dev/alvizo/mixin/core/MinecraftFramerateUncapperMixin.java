package dev.alvizo.mixin.core;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bypasses the throttling that {@link Minecraft#isWindowActive()} drives
 * while the window is not focused, by always reporting the window as active.
 *
 * <p>Active unless {@code -Dhyperionfps.throttle_on_focus_loss=true} is set;
 * with that property this mixin is a no-op.</p>
 *
 * <p>{@code require = 0}: if {@code isWindowActive} is ever renamed or
 * removed, this injection simply does not apply.</p>
 */
@Mixin(Minecraft.class)
public abstract class MinecraftFramerateUncapperMixin {

    private static final boolean THROTTLE_ON_LOST_FOCUS = Boolean.getBoolean("alvizo.throttle_on_focus_loss");

    @Inject(method = "isWindowActive", at = @At("HEAD"), cancellable = true, require = 0)
    private void alvizo$bypassFocusLossThrottling(final CallbackInfoReturnable<Boolean> cir) {
        if (!THROTTLE_ON_LOST_FOCUS) {
            cir.setReturnValue(true);
        }
    }
}
