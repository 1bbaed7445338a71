/*
 * Checks that HyperionMixinPlugin routes mixins by game era and obeys the alvizo.safeMode system
 * property. The first test loads thorium.mixins.json from the test classpath, passes its package
 * to onLoad, and expects each client mixin under legacy. to be refused and every other one
 * accepted, then checks that the eligible and skipped counters in status() grew by those numbers.
 * The second test sets the property only around one onLoad call and clears it, so the next load
 * routes normally.
 */
package dev.alvizo.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HyperionMixinPluginTest {
    static final String PKG = "dev.alvizo.mixin";

    @BeforeAll
    static void noStoredSettings() throws Exception {
        // Deletes stored settings so no saved value can change how mixins are routed.
        Files.deleteIfExists(Path.of("config", "thorium.properties"));
    }

    /**
     * Reads the first key=digits pair from status(); for example "eligible=12" gives 12, and a
     * missing key fails the test.
     */
    static int count(String key) {
        Matcher m = Pattern.compile(key + "=(\\d+)").matcher(HyperionMixinPlugin.status());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    // Mixin routing by era (stand-in game 26.1)
    @Test
    void listedMixinsRoutedForEra26_1() throws Exception {
        JsonObject config;
        try (Reader r = new InputStreamReader(getClass().getClassLoader().getResourceAsStream("thorium.mixins.json"),
                StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(r).getAsJsonObject();
        }
        HyperionMixinPlugin plugin = new HyperionMixinPlugin();
        plugin.onLoad(config.get("package").getAsString());
        // Counters are read before the loop so the final asserts compare only the increase caused
        // by these calls.
        int eligible = count("eligible"), skipped = count("skipped"), legacy = 0, total = 0;
        for (JsonElement e : config.getAsJsonArray("client")) {
            String name = e.getAsString();
            boolean isLegacy = name.startsWith("legacy.");
            legacy += isLegacy ? 1 : 0;
            total++;
            // Each name is checked with its full class name; the name is the failure message.
            assertEquals(!isLegacy, plugin.shouldApplyMixin("target", PKG + "." + name), name);
        }
        // Guards that the config holds both kinds, otherwise the routing check proves nothing.
        assertTrue(legacy > 0 && legacy < total);
        assertTrue(HyperionMixinPlugin.status().startsWith("minecraft=26.1 era=unobfuscated safeMode=false"));
        // With 10 client mixins of which 3 are legacy, eligible must grow by 7 and skipped by 3.
        assertEquals(eligible + total - legacy, count("eligible"));
        assertEquals(skipped + legacy, count("skipped"));
    }

    // -Dalvizo.safeMode skips every mixin; a mixin outside the families always applies
    @Test
    void safeModeSkipsAllAndUnclassifiedApplies() {
        HyperionMixinPlugin plugin = new HyperionMixinPlugin();
        // Set before onLoad, which is when the plugin reads it.
        System.setProperty("alvizo.safeMode", "true");
        try {
            plugin.onLoad(PKG);
            assertFalse(plugin.shouldApplyMixin("target", PKG + ".core.TelemetrySuppressorMixin"));
            assertFalse(plugin.shouldApplyMixin("target", PKG + ".modern.ModernFogMixin"));
            assertTrue(HyperionMixinPlugin.status().contains("safeMode=true"));
        } finally {
            // Cleared in finally so a failing assert cannot leave safe mode on for later tests.
            System.clearProperty("alvizo.safeMode");
        }
        plugin.onLoad(PKG);
        assertTrue(plugin.shouldApplyMixin("target", PKG + ".core.TelemetrySuppressorMixin"));
        // A name outside the known families is applied even without a family rule.
        assertTrue(plugin.shouldApplyMixin("target", PKG + ".SomeOtherMixin"));
    }
}
