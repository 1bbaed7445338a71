/*
 * Wraps the call to method_2819 on class_583 inside method_4054 of class_922 so MobFarmOptimizer
 * can skip it. For class_10042 states, the optimizer receives the species field, four state
 * fields, an identity hash and whether field_53337 is non-null. Other class_10017 states always
 * pass straight through.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.anim.MobFarmOptimizer;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_922.class)
public abstract class LegacyEntityLodMixin {

    @Redirect(method = "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_583;method_2819(Ljava/lang/Object;)V"), require = 0)
    private void thorium$throttleLivingEntityAnimation(class_583<?> model, Object state) {
        if (state instanceof class_10042 livingState) {
            // identityHashCode ignores any equals or hashCode override and stays fixed for this
            // state object's lifetime.
            int hash = System.identityHashCode(livingState);
            boolean isSpecial = livingState.field_53337 != null;
            Object species = livingState.field_58171;
            // The model call is made only when shouldSkipAnimation returns false.
            if (!MobFarmOptimizer.shouldSkipAnimation(species, livingState.field_53325, livingState.field_53326, livingState.field_53327, livingState.field_53332, hash, isSpecial)) {
                model.method_2819((class_10017) state);
            }
        } else if (state instanceof class_10017 renderState) {
            model.method_2819(renderState);
        }
    }
}
