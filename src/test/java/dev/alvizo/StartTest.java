/*
 * Starts the host's main class as child JVMs with this test's class path and a scripted standard
 * input, then checks the captured output. A legacy-version run, with two minimal mod directories,
 * runs in parallel with two modern runs. The modern runs share one game directory, so the second
 * must restore what the first saved. Helpers start a process, wait for it, match strings in order
 * and parse the routing counts.
 */
package dev.alvizo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host start (net.minecraft.client.main.Main) run as a subprocess, the way the README runs it. */
class StartTest {
    static final String CP = System.getProperty("java.class.path");
    static String run1, run2, legacyRun, stored;

    @BeforeAll
    static void runHost(@TempDir Path tmp) throws Exception {
        // Legacy game version, with a competing renderer and a shader pack installed; runs alongside.
        Path legacyDir = Files.createDirectories(tmp.resolve("legacy"));
        // Each mod is a directory holding only a fabric.mod.json with its id and version 1; these
        // directories are placed ahead of the test class path.
        StringBuilder mods = new StringBuilder();
        for (String id : List.of("sodium", "iris")) {
            Path mod = Files.createDirectories(legacyDir.resolve(id));
            Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\":\"" + id + "\",\"version\":\"1\"}");
            mods.append(mod).append(File.pathSeparator);
        }
        // The legacy process is started without waiting, runs while the two modern runs go one
        // after the other, and is collected last.
        Process legacy = start(legacyDir, mods + CP, "quit\n", "-Dalvizo.gameVersion=1.21.10");

        Path game = Files.createDirectories(tmp.resolve("game"));
        // The script joins a world, presses F6, F10 and F8 with ticks between them, clicks the
        // settings screen twice, presses Escape, unloads a chunk, sends an unknown line and quits.
        run1 = finish(start(game, CP, "join\ntick 3\nkey F6\ntick 1\nkey F10\ntick 1\nkey F8\ntick 1\n"
                + "click 100 240\nclick 780 22\nkey ESCAPE\nunload 0 0\nbogus line\nquit\n"), game);
        stored = Files.readString(game.resolve("config/thorium.properties"));
        // This run uses the same directory, so it sees the config file that the first run wrote.
        run2 = finish(start(game, CP, "key F8\ntick 1\nquit\n"), game);
        legacyRun = finish(legacy, legacyDir);
    }

    static Process start(Path dir, String cp, String input, String... props) throws Exception {
        // The child uses the same java executable as this JVM; the system properties must come
        // before -cp and the main class to count as JVM options.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        cmd.addAll(List.of(props));
        cmd.addAll(List.of("-cp", cp, "net.minecraft.client.main.Main"));
        // Output and errors are merged into out.txt in the working directory, which finish reads
        // back.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile()).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return p;
    }

    static String finish(Process p, Path dir) throws Exception {
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("host did not quit");
        }
        return Files.readString(dir.resolve("out.txt"));
    }

    static void assertInOrder(String out, String... parts) {
        // Each part is searched for from just after the previous match, so the parts must appear
        // in order without overlapping: with "ab" found at 0, the next search starts at 2.
        int at = 0;
        for (String part : parts) {
            int found = out.indexOf(part, at);
            assertTrue(found >= 0, "missing '" + part + "' after index " + at + " in:\n" + out);
            at = found + part.length();
        }
    }

    static int[] routed(String out) {
        // Only the first eligible/skipped pair in the output is read.
        Matcher m = Pattern.compile("eligible=(\\d+) skipped=(\\d+)").matcher(out);
        assertTrue(m.find(), out);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    // Client start (with pre-launch and mixin routing) as the host runs it
    @Test
    void hostRunsPrelaunchRouterAndClientEntrypoint() {
        assertInOrder(run1, "Nuclear Optimization Engine",
                "Mixin router online | minecraft=26.1 | era=unobfuscated | names=mojmap",
                "Mixin router status: minecraft=26.1 era=unobfuscated safeMode=false",
                "Restored persisted settings (0 keys)", "Fabric API hooks: integrated", "Subsystem states:");
    }

    // The started client takes the host's input: HUD, F6/F10/F8, settings screen clicks
    @Test
    void inputReachesHudHotkeysAndSettingsScreen() {
        assertInOrder(run1, "[hud]", "THORIUM", " FPS",
                "[action bar] [Thorium] Nuclear Performance HUD: OFF",
                "[action bar] [Thorium] Extreme FPS Mode: ON",
                "[screen ThoriumVideoSettingsScreen]", "General", "Performance", "Advanced", "★ BALANCED",
                "Target FPS Cap", "UNCAPPED",
                "Target FPS Cap", "30 FPS",
                "★ NUCLEAR",
                "? skipped 'bogus line'");
    }

    // Persisted settings written, then restored by a second start in the same directory
    @Test
    void settingsWrittenThenRestoredAtNextStart() {
        assertTrue(stored.contains("frame.pacer.targetFps=30") && stored.contains("preset=NUCLEAR"), stored);
        assertInOrder(run2, "Restored persisted settings (2 keys)", "ACTIVE - 30 FPS target",
                "[screen ThoriumVideoSettingsScreen]", "★ NUCLEAR", "Target FPS Cap", "30 FPS");
    }

    // Mixin routing by era: -Dalvizo.gameVersion=1.21.10 routes the legacy family
    @Test
    void legacyVersionRoutesLegacyFamily() {
        assertTrue(legacyRun.contains("Mixin router online | minecraft=1.21.10 | era=legacy | names=intermediary"),
                legacyRun);
        int[] modern = routed(run1), legacy = routed(legacyRun);
        // Both eras route the same total of mixins, but a different number of them are eligible.
        assertEquals(modern[0] + modern[1], legacy[0] + legacy[1]);
        assertNotEquals(modern[0], legacy[0]);
    }

    // A competing renderer and a shader pack found at client start
    @Test
    void competingRendererYieldsCulling() {
        assertInOrder(legacyRun, "Shader pack detected: fast-math overrides are off.",
                "Competing renderer detected", "Yielded entity/block-entity/particle culling", "Subsystem states:");
        // The culling feature must be DISABLED when a competing renderer is present and IDLE
        // otherwise; " +" allows any column padding.
        assertTrue(Pattern.compile("bvh-cluster-culling +DISABLED").matcher(legacyRun).find(), legacyRun);
        assertTrue(Pattern.compile("bvh-cluster-culling +IDLE").matcher(run1).find());
    }
}
