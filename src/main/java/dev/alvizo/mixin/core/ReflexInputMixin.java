package dev.alvizo.mixin.core;

import dev.alvizo.input.ThoriumReflexController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Right before accumulated mouse movement is handled: if the reflex
 * controller wants a sample, pump events once more and record how much
 * that late pass added to the accumulated deltas.
 *
 * <p>This only observes the deltas; it never consumes or changes them.</p>
 */
@Mixin(MouseHandler.class)
public abstract class ReflexInputMixin {

    @Inject(method = "handleAccumulatedMovement", at = @At("HEAD"), require = 0)
    private void alvizo$lateInputSample(final CallbackInfo ci) {
        final Minecraft client = Minecraft.getInstance();
        if (client == null || !ThoriumReflexController.shouldSample(client.isWindowActive())) {
            return;
        }
        final MouseHandlerAccessor accessor = (MouseHandlerAccessor) this;
        final double beforeX = accessor.thorium$getAccumulatedDX();
        final double beforeY = accessor.thorium$getAccumulatedDY();
        if (!ThoriumReflexController.pumpEvents()) {
            return;
        }
        final double afterX = accessor.thorium$getAccumulatedDX();
        final double afterY = accessor.thorium$getAccumulatedDY();
        ThoriumReflexController.recordLateSample(afterX - beforeX, afterY - beforeY);
    }
}
