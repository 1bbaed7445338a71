/*
 * Lets StorageCullingEngine veto method_74348 on class_824. At the head, if shouldCullBlockEntity
 * accepts the block entity, the call returns at once and the original body never runs. Otherwise
 * the call continues unchanged.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.culling.StorageCullingEngine;

import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_2586;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_824.class)
public abstract class LegacyBlockEntityCullingMixin {

    @Inject(method = "method_74348", at = @At("HEAD"), cancellable = true, require = 0)
    private <E extends class_2586, S extends class_11954> void alvizo$cullBlockEntities(E blockEntity, float partialTick, class_11683.class_11792 crumblingOverlay, CallbackInfoReturnable<S> cir) {
        if (StorageCullingEngine.shouldCullBlockEntity(blockEntity)) {
            // Setting the return value also cancels the call, so the caller gets null instead of
            // the value the original body would compute.
            cir.setReturnValue(null);
        }
    }
}
