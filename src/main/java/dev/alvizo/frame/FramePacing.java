package dev.alvizo.frame;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Boot-window frame pacing policy.
 *
 * <p>This class is the single truth about the boot phase: the window timing,
 * and the one-shot report of whether the uncapped swap interval was actually
 * applied, so a broken path shows up in the log instead of failing silently.
 *
 * <p><b>Invariants:</b>
 * <ul>
 * <li>{@code report*} logs at most once per process, through a CAS.</li>
 * <li>{@code report*} is a pure log report - it changes no GL state.</li>
 * <li>{@code inBootPhase} is pure, it touches no game state and holds no field.</li>
 * </ul>
 */
public final class FramePacing {

    private static final Logger LOGGER = LoggerFactory.getLogger("AlviZo/FramePacing");

    /** The boot window is at most this long - past it, frame pacing is normal. */
    public static final long BOOT_WINDOW_MILLIS = 30_000L;

    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private FramePacing() {}

    /**
     * Whether the boot window is still open:
     * {@code [0, {@value #BOOT_WINDOW_MILLIS}) ms} on the JVM uptime clock.
     */
    public static boolean inBootPhase() {
        return inBootPhase(ManagementFactory.getRuntimeMXBean().getUptime());
    }

    static boolean inBootPhase(long uptimeMillis) {
        return uptimeMillis >= 0 && uptimeMillis < BOOT_WINDOW_MILLIS;
    }

    /**
     * Report the one-shot log message: the swap interval was actually set to 0
     * during the boot setup (pure log report, see class doc).
     */
    public static void reportUncapped(String mechanism) {
        if (REPORTED.compareAndSet(false, true)) {
            LOGGER.info("Boot-window frame cap removed: swap interval 0 forced via {}", mechanism);
        }
    }

    /** Reports once that setting swap interval 0 failed, so the frame cap may remain. */
    public static void reportUncappedRejected(String mechanism) {
        if (REPORTED.compareAndSet(false, true)) {
            LOGGER.warn("Swap interval 0 was not applied ({} reported failure); "
                    + "the frame cap may remain", mechanism);
        }
    }
}
