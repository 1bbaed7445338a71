/*
 * Feeds each living entity passing through EntityRenderDispatcher.extractEntity into
 * MobFarmOptimizer, with its type, X/Z position and exemption flag.
 */
package dev.alvizo.mixin.modern;

import dev.alvizo.anim.MobFarmOptimizer;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

/// Entity extraction enumerates every nearby entity each frame; this hook feeds
/// living entities into the mob-farm cluster counter.
@Mixin(EntityRenderDispatcher.class)
public abstract class ModernMobFarmEntityMixin {

    /**
     * Runs at RETURN, after extraction; the returned render state is ignored.
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "extractEntity", at = @org.spongepowered.asm.mixin.injection.At("RETURN"),
            require = 0)
    private void thorium$observeMobCluster(Entity entity, float partialTick,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<
                    net.minecraft.client.renderer.entity.state.EntityRenderState> cir) {
        // Non-living entities never reach the cluster counter.
        if (!(entity instanceof LivingEntity)) return;
        // Only X and Z are passed, so height plays no part in what is observed.
        MobFarmOptimizer.observe(
                entity.getType(), entity.getX(), entity.getZ(),
                MobFarmOptimizer.isExemptEntity(entity));
    }
}
