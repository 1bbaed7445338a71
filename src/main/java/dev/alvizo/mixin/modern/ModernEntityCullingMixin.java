package dev.alvizo.mixin.modern;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entity culling injection into EntityRenderDispatcher.
 *
 * Refreshes the frustum cache and lets the StorageCullingEngine veto
 * rendering of entities it considers occluded.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class ModernEntityCullingMixin {

    @Inject(
        method = "shouldRender",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private <E extends Entity> void alvizo$cullOccludedEntities(E entity, Frustum frustum, double camX, double camY, double camZ, float tickDelta, CallbackInfoReturnable<Boolean> cir) {
        // 1. Update the frustum cache
        dev.alvizo.culling.FrustumCache.update(frustum);

        // 2. Perform the occlusion check
        if (dev.alvizo.culling.StorageCullingEngine.shouldCullEntity(entity, camX, camY, camZ)) {
            cir.setReturnValue(false);
        }
    }
}
