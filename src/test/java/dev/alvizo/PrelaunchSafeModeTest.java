/*
 * Runs the pre-launch entrypoint once with the safe-mode property set, then checks its
 * standard-error output and the JVM state: only the safe-mode warning was printed, with no banner,
 * no telemetry property, no raised priority and no governor thread.
 */
package dev.alvizo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class PrelaunchSafeModeTest {

    // Pre-launch with -Dalvizo.safeMode=true
    @Test
    void safeModeLeavesOnlyTheWarning() {
        System.setProperty("alvizo.safeMode", "true");
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard error goes to a buffer so the output can be searched; the finally block
        // restores it and clears the property even if the call throws.
        System.setErr(new PrintStream(buf, true));
        try {
            new HyperionPrelaunch().onPreLaunch();
        } finally {
            System.setErr(err);
            System.clearProperty("alvizo.safeMode");
        }
        String log = buf.toString();
        assertTrue(log.contains("Thorium SAFE MODE - no optimisations are being applied."), log);
        assertFalse(log.contains("Nuclear Optimization Engine"), log);
        assertNull(System.getProperty("fabric.telemetry.enabled"));
        assertNull(System.getProperty("alvizo.prelaunch"));
        assertNotEquals(10, Thread.currentThread().getPriority());
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("Thorium-ThreadGovernor")));
    }
}
