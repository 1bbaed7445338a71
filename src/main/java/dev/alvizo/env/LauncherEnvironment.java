package dev.alvizo.env;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Detects the client's launcher, the selected garbage collector and whether
 * an explicit maximum heap was configured.
 *
 * <p>Detection combines evidence from the launch command line, known launcher
 * environment variables and the JVM flags themselves. Every signal is
 * best-effort evidence, not a verdict.
 *
 * <p>The probe only reads {@code ProcessHandle.current().info().commandLine()},
 * {@code System.getenv()} and {@code Runtime.getRuntime()}; it never changes
 * the JVM or the launcher, and returns a fresh snapshot per call.
 */
public final class LauncherEnvironment {

    /**
     * A point-in-time compatibility snapshot. Every field is best-effort
     * evidence.
     *
     * @param launcherGuess     best guess at the launcher, or
     *                          "not identified (official or unknown launcher)"
     * @param signals           the launcher signals that produced the guess,
     *                          command line first, at most {@value #MAX_SIGNALS}
     * @param customHeapConfigured true if a HotSpot JVM runs with an explicit
     *                          {@code -Xmx} or {@code -XX:MaxHeapSize}
     * @param gcHint            garbage collector inferred from the HotSpot
     *                          {@code -XX:Use*GC} switches, e.g. "G1" or
     *                          "JVM default"
     * @param maxHeapMiB        maximum heap the JVM reports right now, in MiB
     */
    public record Probe(String launcherGuess,
                        List<String> signals,
                        boolean customHeapConfigured,
                        String gcHint,
                        long maxHeapMiB) {}

    private static final int MAX_SIGNALS = 8;

    /** Command-line substrings that identify a launcher, checked in order. */
    private static final Map<String, String> COMMAND_LINE_TOKENS = new LinkedHashMap<>();

    /** Environment-variable name fragments that suggest a launcher. */
    private static final List<String> ENV_TOKENS = List.of(
            "MULTIMC", "PRISM", "MMC_", "HMCL", "TLAUNCHER", "SKL", "ATLAUNCHER",
            "GDLAUNCHER", "CURSEFORGE", "MODRINTH", "TECHNIC", "POLYMC", "BCC");

    static {
        // Insertion order is the match order and the first hit wins, so a command line that holds
        // both "prismlauncher" and "multimc" reports Prism Launcher. Keys must stay lowercase
        // because the command line is lowercased before matching.
        COMMAND_LINE_TOKENS.put("hmcl", "HMCL");
        COMMAND_LINE_TOKENS.put("prismlauncher", "Prism Launcher");
        COMMAND_LINE_TOKENS.put("multimc", "MultiMC");
        COMMAND_LINE_TOKENS.put("polymc", "PolyMC");
        COMMAND_LINE_TOKENS.put("tlauncher", "TLauncher");
        COMMAND_LINE_TOKENS.put("sklauncher", "SKLauncher");
        COMMAND_LINE_TOKENS.put("modrinth", "Modrinth App");
        COMMAND_LINE_TOKENS.put("curseforge", "CurseForge App");
        COMMAND_LINE_TOKENS.put("gdlauncher", "GDLauncher");
        COMMAND_LINE_TOKENS.put("atlauncher", "ATLauncher");
        COMMAND_LINE_TOKENS.put("technic", "Technic Launcher");
    }

    /** HotSpot GC switches and the collector they select. */
    private static final String[][] GC_FLAGS = {
            {"usezgc", "ZGC"},
            {"useshenandoahgc", "Shenandoah"},
            {"useg1gc", "G1"},
            {"useparallelgc", "Parallel"},
            {"useserialgc", "Serial"},
            {"useconcmarksweepgc", "CMS"}
    };

    private LauncherEnvironment() {}

    /**
     * Probes the current environment. An unavailable command line or
     * environment map simply removes one signal source.
     */
    public static Probe detect() {
        String commandLine = readCommandLine();

        List<String> signals = new ArrayList<>(MAX_SIGNALS);
        String launcherGuess = null;

        // Strongest signal first: the launch command line names the launcher
        // outright (launcher jar / instance path).
        for (Map.Entry<String, String> token : COMMAND_LINE_TOKENS.entrySet()) {
            if (commandLine.contains(token.getKey())) {
                launcherGuess = token.getValue();
                signals.add("command line contains '" + token.getKey() + "'");
                break;
            }
        }

        // System.getenv() gives no iteration order, so when more variables match than the cap
        // allows, which ones are kept and which token names the guess can differ between runs.
        for (var env : readEnvironment().entrySet()) {
            // The command-line signal counts toward the cap, leaving at most seven environment
            // signals when it matched.
            if (signals.size() >= MAX_SIGNALS) break;
            String key = env.getKey().toUpperCase(Locale.ROOT);
            for (String token : ENV_TOKENS) {
                if (key.contains(token)) {
                    signals.add("environment variable '" + env.getKey() + "'");
                    if (launcherGuess == null) {
                        // The environment never overrides a command-line guess; it only fills the
                        // gap.
                        launcherGuess = "not identified (environment suggests " + token + ")";
                    }
                    // Each variable is reported once, even if its name contains several tokens.
                    break;
                }
            }
        }

        String gcHint = "JVM default";
        for (String[] gc : GC_FLAGS) {
            // The "+" prefix means only an enabled switch counts: "-XX:+UseG1GC" lowercases to
            // contain "+useg1gc", while "-XX:-UseG1GC" does not match. If several are enabled, the
            // first entry in GC_FLAGS wins.
            if (commandLine.contains("+" + gc[0])) {
                gcHint = gc[1];
                break;
            }
        }

        // A HotSpot VM with an explicit maximum heap on its command line.
        boolean customHeap = System.getProperty("java.vm.name", "")
                .toLowerCase(Locale.ROOT).contains("hotspot")
                && (commandLine.contains("-xmx") || commandLine.contains("-xx:maxheapsize"));

        // Integer division truncates, e.g. 4294967296 bytes gives 4096 and 1.5 MiB gives 1. With
        // no inherent limit, maxMemory() returns Long.MAX_VALUE, which yields a huge value here.
        long maxHeapMiB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);

        return new Probe(
                launcherGuess == null ? "not identified (official or unknown launcher)" : launcherGuess,
                List.copyOf(signals),
                customHeap,
                gcHint,
                maxHeapMiB);
    }

    /**
     * The current command line, lowercased for substring matching. Returns an
     * empty string when the JVM does not expose it.
     */
    private static String readCommandLine() {
        try {
            return ProcessHandle.current().info().commandLine()
                    .orElse("").toLowerCase(Locale.ROOT);
        } catch (Throwable unavailable) {
            // Some runtimes may not expose a command line at all.
            return "";
        }
    }

    /** The current environment map, or empty when it cannot be read. */
    private static Map<String, String> readEnvironment() {
        try {
            return System.getenv();
        } catch (Throwable unavailable) {
            // A security manager may deny the environment.
            return Map.of();
        }
    }
}
