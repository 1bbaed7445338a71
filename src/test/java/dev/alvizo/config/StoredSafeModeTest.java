/*
 * Writes a config file holding safeMode=true before the tests and deletes it afterwards. The tests
 * check that the mixin plugin then refuses every mixin it is asked about, and that client start
 * stops after logging its warning.
 */
package dev.alvizo.config;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.AlviZo;
import dev.alvizo.mixin.HyperionMixinPlugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A launch after the Safe Mode row stored {@code safeMode=true}. */
class StoredSafeModeTest {
    static final Path FILE = Path.of("config", ThoriumConfig.FILE_NAME);

    @BeforeAll
    static void storeSafeMode() throws Exception {
        // The config directory may not exist yet, so it is created before the file is written.
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "safeMode=true\n");
    }

    @AfterAll
    static void removeStoredSafeMode() throws Exception {
        Files.deleteIfExists(FILE);
    }

    // Stored safe mode makes the router refuse every mixin
    @Test
    void storedSafeModeRoutesNoMixin() {
        HyperionMixinPlugin plugin = new HyperionMixinPlugin();
        // onLoad runs first, as the mixin system calls it, before any shouldApplyMixin query.
        plugin.onLoad("dev.alvizo.mixin");
        for (String m : List.of("core.TelemetrySuppressorMixin", "modern.ModernFogMixin", "legacy.LegacyFogMixin")) {
            assertFalse(plugin.shouldApplyMixin("target", "dev.alvizo.mixin." + m), m);
        }
        // Three mixins were asked about, none was eligible and all 3 were skipped.
        assertTrue(HyperionMixinPlugin.status().contains("safeMode=true eligible=0 skipped=3"));
    }

    // Stored safe mode stops the client entrypoint after its warning
    @Test
    void storedSafeModeStopsClientStart() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // stderr is captured to read the warning and is restored in finally.
        System.setErr(new PrintStream(buf, true));
        try {
            new AlviZo().onInitializeClient();
        } finally {
            System.setErr(err);
        }
        String log = buf.toString();
        assertTrue(log.contains("Thorium SAFE MODE active"), log);
        // The hook-registration message is absent and no key binding exists, so startup stopped
        // before registering them.
        assertFalse(log.contains("Fabric API hooks"), log);
        assertTrue(KeyBindingHelper.bindings().isEmpty());
    }
}
