/*
 * Intercepts Mth.sin, Mth.cos and the float invSqrt at their head; when fast math is on, each sets
 * the bridge's result as the return value, which cancels the vanilla body. When fast math is off,
 * each hook returns without setting a value and the vanilla method runs. The bridge is looked up
 * from the registry on every call rather than held in a field.
 */
package dev.alvizo.mixin.modern;

import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Math interception on the modern generation: when fast math is enabled,
 * sin, cos and invSqrt are answered by the version bridge's math implementation.
 */
@Mixin(Mth.class)
public abstract class ModernMthMixin {

    @Inject(method = "sin(D)F", at = @At("HEAD"), cancellable = true, require = 0)
    private static void alvizo$fastSin(double value, CallbackInfoReturnable<Float> cir) {
        // The toggle is read on every call, so changing it takes effect on the next call.
        if (!dev.alvizo.core.ThoriumCompatibility.isFastMathEnabled()) return;
        dev.alvizo.version.VersionBridge.MathBridge math =
                dev.alvizo.version.VersionBridgeRegistry.get().mathBridge();
        // The double argument is narrowed to float first; for example 1000000001.0 becomes 1.0E9,
        // a shift of one radian before the sine is taken.
        cir.setReturnValue(math.sin((float) value));
    }

    @Inject(method = "cos(D)F", at = @At("HEAD"), cancellable = true, require = 0)
    private static void alvizo$fastCos(double value, CallbackInfoReturnable<Float> cir) {
        if (!dev.alvizo.core.ThoriumCompatibility.isFastMathEnabled()) return;
        dev.alvizo.version.VersionBridge.MathBridge math =
                dev.alvizo.version.VersionBridgeRegistry.get().mathBridge();
        cir.setReturnValue(math.cos((float) value));
    }

    /**
     * The descriptor selects only the float overload; any other invSqrt overloads keep vanilla
     * behaviour.
     */
    @Inject(method = "invSqrt(F)F", at = @At("HEAD"), cancellable = true, require = 0)
    private static void alvizo$fastInvSqrtFloat(float value, CallbackInfoReturnable<Float> cir) {
        if (!dev.alvizo.core.ThoriumCompatibility.isFastMathEnabled()) return;
        dev.alvizo.version.VersionBridge.MathBridge math =
                dev.alvizo.version.VersionBridgeRegistry.get().mathBridge();
        cir.setReturnValue(math.invSqrt(value));
    }
}
