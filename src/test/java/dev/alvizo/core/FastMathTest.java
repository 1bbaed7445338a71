/*
 * Calls the fast-math injectors of the legacy and modern Mth mixins directly, the way the woven
 * Mth methods would. With the Fast Math row on, sin and cos must match Math within 1e-3, and
 * inverse square root must cancel with a result within 2e-3. With it off, the callbacks leave
 * vanilla Mth to run. The stored config is deleted first and fast math is switched off after each
 * test.
 */
package dev.alvizo.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.gui.ThoriumSettingRows;
import dev.alvizo.mixin.legacy.LegacyMthMixin;
import dev.alvizo.mixin.modern.ModernMthMixin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class FastMathTest {

    /**
     * Both mixins are expected to behave identically, so every check runs against each one.
     */
    private static final List<Class<?>> MTH_MIXINS = List.of(LegacyMthMixin.class, ModernMthMixin.class);

    @BeforeAll
    static void cleanConfig() throws Exception {
        Files.deleteIfExists(Path.of("config", "thorium.properties"));
    }

    @AfterEach
    void fastMathOff() {
        // The flag is static, so it is reset to keep test order from mattering.
        ThoriumCompatibility.setFastMathEnabled(false);
    }

    /** Runs one injector of an Mth mixin as the woven Mth method would. */
    private static CallbackInfoReturnable<Float> mth(Class<?> mixin, String name, Object arg) throws Exception {
        // Takes the first declared method with the name; reflection reaches the private static
        // injector.
        Method m = Arrays.stream(mixin.getDeclaredMethods())
                .filter(x -> x.getName().equals(name)).findFirst().orElseThrow();
        m.setAccessible(true);
        CallbackInfoReturnable<Float> cir = new CallbackInfoReturnable<>();
        // A null receiver works because the injector is static.
        m.invoke(null, arg, cir);
        return cir;
    }

    // Fast math
    @Test
    void fastMathRowRoutesMthThroughLookupBridge() throws Exception {
        ThoriumSettingRows.Spec row = ThoriumSettingRows.advancedRows().stream()
                .filter(r -> r.title().equals("Fast Math Overrides")).findFirst().orElseThrow();
        // With the config deleted, one click turns fast math from its default off to on.
        row.onClick().run(s -> { });
        assertEquals("ON", row.status().get());
        for (Class<?> mixin : MTH_MIXINS) {
            // The inputs include a negative value and 100.0, far beyond one period.
            for (double x : new double[] {-2.5, 0.5, 3.0, 100.0}) {
                assertEquals(Math.sin(x), mth(mixin, "alvizo$fastSin", x).getReturnValue(), 1e-3);
                assertEquals(Math.cos(x), mth(mixin, "alvizo$fastCos", x).getReturnValue(), 1e-3);
            }
            CallbackInfoReturnable<Float> inv = mth(mixin, "alvizo$fastInvSqrtFloat", 2.0f);
            assertTrue(inv.isCancelled());
            assertEquals(1 / Math.sqrt(2), inv.getReturnValue(), 2e-3);
        }
    }

    // Off by default, vanilla Mth runs (refusal under a shader pack: ThoriumCompatibilityTest)
    @Test
    void fastMathOffLeavesVanillaMth() throws Exception {
        for (Class<?> mixin : MTH_MIXINS) {
            assertFalse(mth(mixin, "alvizo$fastSin", 1.0).isCancelled());
            assertFalse(mth(mixin, "alvizo$fastCos", 1.0).isCancelled());
            // A null return value means the injector left the result unset.
            assertNull(mth(mixin, "alvizo$fastInvSqrtFloat", 4.0f).getReturnValue());
        }
    }
}
