package dev.alvizo.core;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single choke point that decides whether a telemetry session may be created.
 */
public final class TelemetryGate {

    private static final Logger LOGGER = LoggerFactory.getLogger("AlviZo/Telemetry");
    private static final AtomicBoolean REPORTED = new AtomicBoolean();

    private TelemetryGate() {
    }

    /**
     * Hard-off: this build never lets a telemetry session be created. The
     * suppression is logged on the first call only.
     *
     * @return always {@code false}
     */
    public static boolean allowed() {
        if (REPORTED.compareAndSet(false, true)) {
            LOGGER.info("Telemetry suppressed: session creation short-circuited "
                    + "to the game's own DISABLED event sender");
        }
        return false;
    }
}
