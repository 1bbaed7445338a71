/*
 * Before method_3950 of class_898 decides whether an entity is drawn, the frustum passed in is
 * stored with FrustumCache. StorageCullingEngine may then force the answer to false. Otherwise the
 * original test decides.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.culling.FrustumCache;
import dev.alvizo.culling.StorageCullingEngine;

import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public abstract class LegacyEntityCullingMixin {

    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true, require = 0)
    private <E extends class_1297> void alvizo$cullOccludedEntities(E entity, class_4604 frustum, double camX, double camY, double camZ, CallbackInfoReturnable<Boolean> cir) {
        // This runs on every call, ahead of shouldCullEntity, so the cache already holds this
        // call's frustum when that check runs.
        FrustumCache.update(frustum);
        if (StorageCullingEngine.shouldCullEntity(entity, camX, camY, camZ)) {
            cir.setReturnValue(false);
        }
    }
}
