/*
 * Calls mixin injectors directly through reflection and checks their callbacks. The telemetry
 * sender is replaced by DISABLED, and leaf faces are culled only between two leaves. The vignette
 * pass is cancelled and the window reports itself active on focus loss. FramePacing's boot window
 * is half-open, and its uncap report is written once per process.
 */
package dev.alvizo.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.frame.FramePacing;
import dev.alvizo.mixin.core.MinecraftFramerateUncapperMixin;
import dev.alvizo.mixin.core.SmartLeavesCullingMixin;
import dev.alvizo.mixin.core.TelemetrySuppressorMixin;
import dev.alvizo.mixin.legacy.LegacyVignetteMixin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.class_332;
import net.minecraft.client.telemetry.TelemetryEventSender;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class TelemetryAndPacingTest {

    /** Calls an injector method of a mixin (static when target is null). */
    private static Object inject(Class<?> mixin, Object target, String name, Object... args) throws Exception {
        // Takes the first declared method with the name, so overloads are not told apart.
        Method m = Arrays.stream(mixin.getDeclaredMethods())
                .filter(x -> x.getName().equals(name)).findFirst().orElseThrow();
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    // Telemetry suppression - the event sender is DISABLED
    @Test
    void telemetrySenderIsDisabled() throws Exception {
        CallbackInfoReturnable<TelemetryEventSender> cir = new CallbackInfoReturnable<>();
        // An anonymous subclass supplies an instance to call the injector on.
        inject(TelemetrySuppressorMixin.class, new TelemetrySuppressorMixin() { }, "alvizo$suppressTelemetry", cir);
        assertTrue(cir.isCancelled());
        assertSame(TelemetryEventSender.DISABLED, cir.getReturnValue());
        // Besides the returned sender, TelemetryGate also reports telemetry as not allowed.
        assertFalse(TelemetryGate.allowed());
    }

    // Leaf-face culling skips only faces shared by two leaves
    @Test
    void sharedLeafFacesSkippedOthersLeftToVanilla() throws Exception {
        SmartLeavesCullingMixin mixin = new SmartLeavesCullingMixin() { };
        BlockState leaves = new BlockState(new LeavesBlock(), false);
        BlockState stone = new BlockState("minecraft:stone", true);
        CallbackInfoReturnable<Boolean> shared = new CallbackInfoReturnable<>();
        inject(SmartLeavesCullingMixin.class, mixin, "alvizo$cullInteriorLeafFaces", leaves, leaves, new Direction(), shared);
        // A face between two leaves is answered TRUE, which skips it.
        assertEquals(Boolean.TRUE, shared.getReturnValue());
        for (BlockState[] pair : new BlockState[][] {{leaves, stone}, {stone, leaves}}) {
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>();
            inject(SmartLeavesCullingMixin.class, mixin, "alvizo$cullInteriorLeafFaces", pair[0], pair[1], new Direction(), cir);
            // Where only one side is leaves, the callback is left uncancelled and vanilla decides.
            assertFalse(cir.isCancelled());
        }
    }

    // Vignette pass cancelled; window reported active on focus loss (no throttle property set)
    @Test
    void vignetteCancelledAndFocusLossUncapped() throws Exception {
        CallbackInfo vignette = new CallbackInfo();
        inject(LegacyVignetteMixin.class, new LegacyVignetteMixin() { }, "alvizo$suppressVignette", new class_332(), null, vignette);
        assertTrue(vignette.isCancelled());
        CallbackInfoReturnable<Boolean> active = new CallbackInfoReturnable<>();
        inject(MinecraftFramerateUncapperMixin.class, new MinecraftFramerateUncapperMixin() { },
                "alvizo$bypassFocusLossThrottling", active);
        // TRUE means the window is treated as active even after focus loss.
        assertEquals(Boolean.TRUE, active.getReturnValue());
    }

    // Swap interval - boot window bounds, and the uncap report is logged once per process
    @Test
    void bootWindowAndOneShotUncapReport() throws Exception {
        assertTrue(FramePacing.inBootPhase());
        // The private overload takes elapsed milliseconds; the window is [0, BOOT_WINDOW_MILLIS),
        // so -1 and BOOT_WINDOW_MILLIS fall outside.
        Method at = FramePacing.class.getDeclaredMethod("inBootPhase", long.class);
        at.setAccessible(true);
        assertEquals(false, at.invoke(null, -1L));
        assertEquals(true, at.invoke(null, 0L));
        assertEquals(true, at.invoke(null, FramePacing.BOOT_WINDOW_MILLIS - 1));
        assertEquals(false, at.invoke(null, FramePacing.BOOT_WINDOW_MILLIS));

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is captured as UTF-8 and restored in finally.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            FramePacing.reportUncapped("SDL3 SDL_GL_SetSwapInterval(0)");
            FramePacing.reportUncappedRejected("GLFW glfwSwapInterval(0)");
            FramePacing.reportUncapped("again");
        } finally {
            System.setErr(err);
        }
        String out = log.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("swap interval 0 forced via SDL3 SDL_GL_SetSwapInterval(0)"), out);
        // Only the first report is logged; the rejected call and the second report write nothing.
        assertFalse(out.contains("not applied") || out.contains("again"), out);
    }
}
