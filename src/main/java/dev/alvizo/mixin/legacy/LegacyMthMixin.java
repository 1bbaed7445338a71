/*
 * Three static head injections on class_3532 each check isFastMathEnabled on every call. When it
 * is on, they return the MathBridge result in place of the original body. When it is off, they
 * return without touching the callback, so the original computation runs. The bridge is fetched
 * from VersionBridgeRegistry.get() on each call, not cached, so whichever bridge the registry
 * returns at that moment is used.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.core.ThoriumCompatibility;
import dev.alvizo.version.VersionBridge;
import dev.alvizo.version.VersionBridgeRegistry;

import net.minecraft.class_3532;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Legacy-{@code net.minecraft.util.Mth} fast-math paths. Routes
 * through the {@link VersionBridge} capability interface instead of
 * straight-line {@code java.lang.Math}.
 *
 * <p>Targets:
 * <ul>
 *   <li>{@code method_15374(D)F} → {@code sin}</li>
 *   <li>{@code method_15362(D)F} → {@code cos}</li>
 *   <li>{@code method_48119(F)F} → {@code invSqrt}</li>
 * </ul>
 */
@Mixin(class_3532.class)
public abstract class LegacyMthMixin {

    @Inject(method = "method_15374(D)F", at = @At("HEAD"), cancellable = true, require = 0)
    private static void alvizo$fastSin(double value, CallbackInfoReturnable<Float> cir) {
        if (!ThoriumCompatibility.isFastMathEnabled()) return;
        VersionBridge.MathBridge math = VersionBridgeRegistry.get().mathBridge();
        // The double argument is narrowed to float before the bridge sees it, so precision beyond
        // float is lost. For example, 1e10 + 0.5 rounds to 1e10 as a float.
        cir.setReturnValue(math.sin((float) value));
    }

    @Inject(method = "method_15362(D)F", at = @At("HEAD"), cancellable = true, require = 0)
    private static void alvizo$fastCos(double value, CallbackInfoReturnable<Float> cir) {
        if (!ThoriumCompatibility.isFastMathEnabled()) return;
        VersionBridge.MathBridge math = VersionBridgeRegistry.get().mathBridge();
        // Same narrowing as sin: the cosine is computed on the float-rounded input.
        cir.setReturnValue(math.cos((float) value));
    }

    @Inject(method = "method_48119(F)F", at = @At("HEAD"), cancellable = true, require = 0)
    private static void alvizo$fastInvSqrtFloat(float value, CallbackInfoReturnable<Float> cir) {
        if (!ThoriumCompatibility.isFastMathEnabled()) return;
        VersionBridge.MathBridge math = VersionBridgeRegistry.get().mathBridge();
        // The float overload needs no narrowing, and the bridge result is returned as-is.
        cir.setReturnValue(math.invSqrt(value));
    }
}
