/*
 * After method_72977 of class_898 returns, each class_1309 entity is reported to
 * MobFarmOptimizer.observe. The report carries its method_5864 value, the method_23317 and
 * method_23321 coordinates, and whether isExemptEntity accepts it. The return value is left alone.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.anim.MobFarmOptimizer;

import net.minecraft.class_10017;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public abstract class LegacyMobFarmEntityMixin {

    @Inject(method = "method_72977", at = @At("RETURN"), require = 0)
    private void thorium$observeMobCluster(class_1297 entity, float partialTick,
            CallbackInfoReturnable<class_10017> cir) {
        // Other class_1297 instances return early, so only class_1309 entities reach observe.
        if (!(entity instanceof class_1309)) return;
        MobFarmOptimizer.observe(
                entity.method_5864(),
                entity.method_23317(), entity.method_23321(),
                MobFarmOptimizer.isExemptEntity(entity));
    }
}
