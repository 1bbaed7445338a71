/*
 * Hooks the end of method_4497 on class_1041. Unless ThoriumSafety reports safe mode, it forces a
 * GLFW swap interval of zero whenever the passed vsync flag is false or FramePacing is still in
 * its boot phase. It then reports to FramePacing whether that worked.
 */
package dev.alvizo.mixin.legacy;

import dev.alvizo.core.ThoriumSafety;
import dev.alvizo.frame.FramePacing;

import net.minecraft.class_1041;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1041.class)
public abstract class LegacyFramePacingMixin {

    @Inject(method = "method_4497", at = @At("TAIL"), require = 0)
    private void alvizo$enforceUncappedVsync(
            boolean vsyncEnabled, CallbackInfo ci) {
        if (ThoriumSafety.isSafeMode()) {
            return;
        }
        if (!vsyncEnabled || FramePacing.inBootPhase()) {
            if (applySwapIntervalZero()) {
                FramePacing.reportUncapped("GLFW glfwSwapInterval(0)");
            } else {
                FramePacing.reportUncappedRejected("GLFW glfwSwapInterval(0)");
            }
        }
    }

    private static boolean applySwapIntervalZero() {
        try {
            // A zero handle means no GLFW context is current on this thread, so the call is
            // skipped and reported as rejected.
            if (GLFW.glfwGetCurrentContext() == 0L) {
                return false;
            }
            GLFW.glfwSwapInterval(0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
