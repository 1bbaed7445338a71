package dev.alvizo;

import dev.alvizo.core.ThoriumSafety;
import dev.alvizo.core.ThreadGovernor;
import dev.alvizo.env.LauncherEnvironment;
import dev.alvizo.memory.IdleJanitor;
import dev.alvizo.version.GameVersion;
import dev.alvizo.version.GameVersionDetector;

import java.util.Locale;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Pre-launch entrypoint of the Thorium Nuclear Optimization Engine.
 *
 * <p>Runs <em>before</em> Minecraft itself launches. It elevates the bootstrap
 * thread's priority, disables telemetry via system properties, logs the hardware
 * and launcher environment, and spawns the background {@code ThreadGovernor}
 * daemon loop that boosts Minecraft's active threads.</p>
 *
 * <p>Safe mode ({@code -Dhyperionfps.safeMode}) short-circuits every optimisation
 * here, leaving the game completely untouched.</p>
 */
public final class HyperionPrelaunch implements PreLaunchEntrypoint {

    /**
     * Captured when the class is initialised, not when onPreLaunch is called, so the elapsed time
     * logged at the end includes any class-loading delay before the call.
     */
    private static final long BOOT_NANOS = System.nanoTime();
    private static volatile boolean executed;

    @Override
    public void onPreLaunch() {
        // Idempotency guard: only ever run once.
        if (executed) return;
        // Set before any work, so a run that fails or returns early in safe mode is never
        // repeated.
        executed = true;

        // Re-read the safe-mode property before checking it.
        ThoriumSafety.refreshPropertySafeMode();

        try {
            if (ThoriumSafety.isSafeMode()) {
                AlviZo.LOGGER.warn("==============================================================");
                AlviZo.LOGGER.warn(" Thorium SAFE MODE - no optimisations are being applied.");
                AlviZo.LOGGER.warn(" Disable safe mode by removing -D{} from the JVM args",
                        "alvizo.safeMode");
                AlviZo.LOGGER.warn("==============================================================");
                return;
            }

            runOptimisations();
        } catch (Throwable t) {
            // Never crash the launch because of an optimisation hiccup.
            AlviZo.LOGGER.warn("Thorium pre-launch handling failed ({}); continuing without Thorium optimisations.", t.toString());
        }
    }

    private void runOptimisations() {
        // Marker property - lets other code detect that pre-launch ran.
        System.setProperty("alvizo.prelaunch", "true");

        // ---- 1. Disable telemetry / snooper modules ------------------------------
        System.setProperty("fabric.telemetry.enabled", "false");
        System.setProperty("minecraft.telemetry.enabled", "false");
        System.setProperty("fabric.disable_telemetry", "true");

        // ---- 2. Thread priority --------------------------------------------------
        // Elevate the bootstrap thread to the top of the JVM's 1-10 priority scale.
        Thread gameThread = Thread.currentThread();
        try {
            // The JVM caps this at the thread group's maximum, so the priority logged later can be
            // below 10.
            gameThread.setPriority(Thread.MAX_PRIORITY); // 10
        } catch (Throwable ignored) {
            // The platform may refuse - fine.
        }

        // Kick off the background ThreadGovernor daemon loop as early as possible.
        // The loop ends on its own after a fixed number of iterations.
        startGovernorDaemon();

        // ---- 3. Hardware + runtime inventory -------------------------------------
        GameVersion version = GameVersionDetector.detect();
        LauncherEnvironment.Probe env = LauncherEnvironment.detect();

        AlviZo.LOGGER.info("==============================================================");
        AlviZo.LOGGER.info(" Thorium (Th-90) {} - Nuclear Optimization Engine",
                AlviZo.modVersion());
        AlviZo.LOGGER.info("--------------------------------------------------------------");
        AlviZo.LOGGER.info(" Minecraft {} | era={} | runtime namespace={}",
                version, version.era().name().toLowerCase(Locale.ROOT), version.era().runtimeNamespace());
        AlviZo.LOGGER.info(" JVM {} ({}) | {}-bit | {} logical cores",
                System.getProperty("java.version"),
                System.getProperty("java.vendor"),
                System.getProperty("sun.arch.data.model", "?"),
                Runtime.getRuntime().availableProcessors());
        AlviZo.LOGGER.info(" OS {} {} ({}) | max heap {} MiB",
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"),
                env.maxHeapMiB());
        AlviZo.LOGGER.info(" Bootstrap thread '{}' elevated to priority {}",
                gameThread.getName(), gameThread.getPriority());
        AlviZo.LOGGER.info(" Launcher: {}", env.launcherGuess());
        for (String signal : env.signals()) {
            AlviZo.LOGGER.info("   launcher signal: {}", signal);
        }
        AlviZo.LOGGER.info(" Telemetry and snooper modules disabled");
        AlviZo.LOGGER.info(" Off-heap automatic janitor initialized: sweep interval {} ms",
                IdleJanitor.SWEEP_INTERVAL_MILLIS);
        // Integer division truncates, e.g. 1_999_999 ns is logged as 1 ms.
        AlviZo.LOGGER.info(" Pre-launch handling finished in {} ms",
                (System.nanoTime() - BOOT_NANOS) / 1_000_000L);
        AlviZo.LOGGER.info("==============================================================");
    }

    /**
     * Starts the engine-wide {@code ThreadGovernor} daemon. It repeatedly boosts
     * the active Minecraft threads for a bounded number of iterations.
     */
    private void startGovernorDaemon() {
        try {
            Thread daemon = new Thread(() -> {
                // Bounded loop: capping iterations guarantees the daemon ends on
                // its own and never leaks a permanent background thread.
                final int maxLoops = 20; // 20 * 500ms = 10s
                int loops = 0;
                // Only completed sleeps advance the counter, so there are at most 20 boosts over
                // about 10 s. Any failure ends the loop early instead.
                while (loops < maxLoops) {
                    try {
                        ThreadGovernor.boostActiveMinecraftThreads();
                        // Sleeping after the boost makes the first boost happen as soon as the
                        // thread starts.
                        Thread.sleep(500L);
                        loops++;
                    } catch (InterruptedException e) {
                        // Restore the interrupt flag that sleep cleared before letting the thread
                        // exit.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable t) {
                        break; // never spin on a persistent failure
                    }
                }
            }, "Thorium-ThreadGovernor");
            // Must be called before start(), which otherwise throws. As a daemon it never keeps
            // the JVM alive at shutdown.
            daemon.setDaemon(true);
            // The governing daemon itself runs at normal priority.
            daemon.setPriority(Thread.NORM_PRIORITY);
            // The governor runs alongside the rest of pre-launch, so its boosts overlap the
            // version and launcher detection below.
            daemon.start();
        } catch (Throwable t) {
            AlviZo.LOGGER.warn("Could not start the Thorium thread governor ({}); continuing.", t.toString());
        }
    }
}
