/*
 * Checks how ThoriumCompatibility reacts to competing renderers and shader packs on the class
 * path. The first test runs in the normal test loader, where no competing mod is found, so the
 * culling and particle features stay on. The second builds its own URLClassLoader with
 * fabric.mod.json files for sodium and iris. It loads fresh copies of the classes there and drives
 * them reflectively through call. The order matters: detect drops fast math, and only after
 * auto-yield is switched on does applyYieldToCompetingRenderer turn off BVH culling and the
 * particle budget, which a later preset must not undo.
 */
package dev.alvizo.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.config.ThoriumPresets;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.culling.ThoriumBvhCuller;
import dev.alvizo.particle.ThoriumParticleBudget;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThoriumCompatibilityTest {

    /**
     * Invokes the first public static method of c whose name and parameter count both match, so
     * overloads with the same count cannot be told apart. Results come back boxed, which is why
     * the assertions compare against true and false objects.
     */
    static Object call(Class<?> c, String name, Object... args) throws Exception {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // Nothing competing on the class path: no yield, fast math allowed
    @Test
    void noCompetitorNoYield() {
        ThoriumCompatibility.detect(true);
        ThoriumCompatibility.applyYieldToCompetingRenderer();
        assertFalse(ThoriumCompatibility.hasCompetingRenderer() || ThoriumCompatibility.hasShaderPack());
        assertFalse(ThoriumCompatibility.isYieldApplied());
        assertTrue(ThoriumBvhCuller.isEnabled() && AsyncOcclusionCuller.isEnabled() && ThoriumParticleBudget.isEnabled());
        ThoriumCompatibility.setFastMathEnabled(true);
        assertTrue(ThoriumCompatibility.isFastMathEnabled());
        // Switched back off so the static flag does not carry into other tests that share these
        // classes.
        ThoriumCompatibility.setFastMathEnabled(false);
    }

    // Sodium and iris loaded (own loader: the mod list is read once per class loader)
    @Test
    void yieldNeedsAutoYieldAndShaderPackForcesFastMathOff(@TempDir Path dir) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String id : List.of("sodium", "iris")) {
            Path mod = Files.createDirectories(dir.resolve(id));
            Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\":\"" + id + "\",\"version\":\"1\"}");
            urls.add(mod.toUri().toURL());
        }
        // The class path follows the mod stubs and the parent is the platform loader, not the test
        // loader, so this loader defines its own ThoriumCompatibility and reads the stub mod list
        // instead of reusing the copies already loaded.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            Class<?> compat = loader.loadClass(ThoriumCompatibility.class.getName());
            Class<?> bvh = loader.loadClass(ThoriumBvhCuller.class.getName());
            // Fast math is on before detection so the next assertions show detect itself clearing
            // it once a shader pack is seen.
            call(compat, "setFastMathEnabled", true);
            call(compat, "detect", false);
            assertEquals(true, call(compat, "hasCompetingRenderer"));
            assertEquals(true, call(compat, "hasShaderPack"));
            assertEquals(false, call(compat, "isFastMathEnabled"), "dropped at detection");
            call(compat, "setFastMathEnabled", true);
            assertEquals(false, call(compat, "isFastMathEnabled"), "refused under a shader pack");

            call(compat, "applyYieldToCompetingRenderer");
            assertEquals(false, call(compat, "isYieldApplied"), "auto-yield off");
            assertEquals(true, call(bvh, "isEnabled"));

            call(compat, "setAutoYieldEnabled", true);
            call(compat, "applyYieldToCompetingRenderer");
            assertEquals(true, call(compat, "isYieldApplied"));
            assertEquals(false, call(bvh, "isEnabled"));
            Class<?> budget = loader.loadClass(ThoriumParticleBudget.class.getName());
            assertEquals(false, call(budget, "isEnabled"));
            call(loader.loadClass(ThoriumPresets.class.getName()), "apply", "NUCLEAR");
            assertEquals(false, call(bvh, "isEnabled"), "a preset keeps the yield");
            assertEquals(false, call(budget, "isEnabled"));
        }
    }
}
