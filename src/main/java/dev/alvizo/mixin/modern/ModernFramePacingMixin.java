/*
 * Forces an uncapped swap interval through SDL once GlSurface.configure finishes, when the present
 * mode is neither FIFO nor FIFO_RELAXED or FramePacing is in its boot phase, and reports to
 * FramePacing whether SDL accepted it.
 */
package dev.alvizo.mixin.modern;

import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.backend.opengl.GlSurface;

import dev.alvizo.frame.FramePacing;

import org.lwjgl.sdl.SDLVideo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swap-interval enforcement after GlSurface.configure.
 *
 * Any present mode other than {@code FIFO} / {@code FIFO_RELAXED} counts as
 * "VSync Off"; in that case (or during boot) the swap interval is forced to 0.
 */
@Mixin(GlSurface.class)
public abstract class ModernFramePacingMixin {

    /**
     * TAIL runs after configure's own work, so this setting is applied last.
     */
    @Inject(method = "configure", at = @At("TAIL"), require = 0)
    private void alvizo$enforceUncappedVsync(
            GpuSurface.Configuration configuration, CallbackInfo callbackInfo) {
        boolean vsyncDisabled =
                configuration.presentMode() != GpuSurface.PresentMode.FIFO
                        && configuration.presentMode() != GpuSurface.PresentMode.FIFO_RELAXED;
        // In safe mode the interval is left as configure set it.
        if (dev.alvizo.core.ThoriumSafety.isSafeMode()) {
            return;
        }
        // E.g. FIFO outside the boot phase skips this block, while during boot any present mode is
        // forced to 0.
        if (FramePacing.inBootPhase() || vsyncDisabled) {
            boolean applied = false;
            // Throwable also covers native linkage errors, which are counted as a rejection.
            try {
                // 0 = uncapped
                applied = SDLVideo.SDL_GL_SetSwapInterval(0);
            } catch (Throwable any) {
                applied = false;
            }
            if (applied) {
                FramePacing.reportUncapped("SDL3 SDL_GL_SetSwapInterval(0)");
            } else {
                FramePacing.reportUncappedRejected("SDL3 SDL_GL_SetSwapInterval(0)");
            }
        }
    }
}
