/*
 * Runs the pre-launch entrypoint once for the whole class while a thread named "Render thread" is
 * running. It then checks the telemetry properties, the boot thread's raised priority, the banner,
 * and a daemon governor thread that raises the render thread's priority to 10. A second call must
 * change nothing.
 */
package dev.alvizo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PrelaunchTest {
    /**
     * The governor is expected to find this thread by its name; it sleeps a minute to stay alive
     * through the tests and is a daemon so it cannot hold up JVM exit.
     */
    static final Thread RENDER = new Thread(() -> {
        try {
            Thread.sleep(60_000);
        } catch (InterruptedException ignored) {
        }
    }, "Render thread");
    static String log;
    static int bootPriority;

    @BeforeAll
    static void preLaunch() {
        RENDER.setDaemon(true);
        RENDER.setPriority(Thread.NORM_PRIORITY);
        RENDER.start();
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            new HyperionPrelaunch().onPreLaunch();
        } finally {
            System.setErr(err);
        }
        log = buf.toString();
        bootPriority = Thread.currentThread().getPriority();
    }

    // Pre-launch
    @Test
    void preLaunchDisablesTelemetryRaisesPriorityAndRunsGovernor() throws InterruptedException {
        assertEquals("false", System.getProperty("fabric.telemetry.enabled"));
        assertEquals("false", System.getProperty("minecraft.telemetry.enabled"));
        assertEquals("true", System.getProperty("fabric.disable_telemetry"));
        assertEquals(10, bootPriority);
        assertTrue(log.contains("Nuclear Optimization Engine") && log.contains("era=unobfuscated"), log);

        Thread governor = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Thorium-ThreadGovernor")).findFirst().orElseThrow();
        assertTrue(governor.isDaemon());
        // The governor works asynchronously, so the priority is polled every 10 ms for up to two
        // seconds instead of being read once.
        long end = System.nanoTime() + 2_000_000_000L;
        while (RENDER.getPriority() != 10 && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        assertEquals(10, RENDER.getPriority(), "governor boosts the render thread");
        governor.interrupt();
        governor.join(2000);
        assertFalse(governor.isAlive());
    }

    // Pre-launch runs once per JVM
    @Test
    void secondPreLaunchIsIgnored() {
        // If the property stays unset after a second call, that call did nothing; it is put back
        // to false so the other test passes in either order.
        System.clearProperty("fabric.telemetry.enabled");
        new HyperionPrelaunch().onPreLaunch();
        assertNull(System.getProperty("fabric.telemetry.enabled"));
        System.setProperty("fabric.telemetry.enabled", "false");
    }
}
