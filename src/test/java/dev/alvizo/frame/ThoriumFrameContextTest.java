package dev.alvizo.frame;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.gui.ThoriumToastQueue;
import dev.alvizo.telemetry.ThoriumGcWatcher;
import dev.alvizo.telemetry.ThoriumPhaseTimer;
import dev.alvizo.telemetry.ThoriumStutterHunter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThoriumFrameContextTest {

    @AfterEach
    void reset() {
        // Restores the alert switch that the second test turns off, and empties the toasts and the
        // stutter count so each test counts from zero.
        ThoriumFeatureToggles.setStutterAlertEnabled(true);
        ThoriumToastQueue.clear();
        ThoriumStutterHunter.reset();
    }

    private static void frameAfter(long sleepMs) throws InterruptedException {
        Thread.sleep(sleepMs);
        ThoriumFrameContext.beginClientFrame(false, true);
    }

    // Frame clock and frame-time statistics, stutter alert, phase timer
    @Test
    void trackerAveragesFramesAndStutterToastNamesThePhase() throws Exception {
        // The first frames load the classes of the frame path; measure after them.
        frameAfter(0);
        frameAfter(0);
        // Called directly to drop the toasts and counts left by the warm-up frames.
        reset();
        long before = ThoriumFrameContext.clientFrameCount();
        // Sleeps of 16 ms give an average near 16 ms; the 12 to 25 ms range allows for sleep
        // overshoot.
        for (int i = 0; i < 10; i++) frameAfter(16);
        assertEquals(before + 10, ThoriumFrameContext.clientFrameCount());
        float avg = ThoriumFrametimeTracker.getAverageFrametimeMs();
        assertTrue(avg > 12f && avg < 25f, "average ~16 ms, was " + avg);
        assertEquals("", ThoriumToastQueue.activeToast());

        // A hitch in the tick phase: the world pass begins 70 ms into the client frame.
        Thread.sleep(70);
        // The world pass starts 70 ms in, so the time before it is booked to Tick and the frame
        // counts as a stutter.
        ThoriumFrameContext.beginWorldFrame(0, 64, 0, null, null);
        frameAfter(0);
        assertTrue(ThoriumFrametimeTracker.wasLastFrameStutter());
        String toast = ThoriumToastQueue.activeToast();
        assertTrue(toast.contains("Stutter") && toast.contains("[Tick: "), toast);
        assertEquals(1, ThoriumStutterHunter.getStutterCount());
    }

    // Alert off-switch; attribution: GC pause leads only inside its frame, no Render phase
    // without a world pass, "Unattributed" below 1 ms; gaps over 500 ms are no samples
    @Test
    void stutterAttributionRulesAndOffSwitch() throws Exception {
        ThoriumFeatureToggles.setStutterAlertEnabled(false);
        frameAfter(0);
        frameAfter(16);
        // A 70 ms frame is a stutter, but with the alert off no toast is queued and nothing is
        // counted.
        frameAfter(70);
        assertTrue(ThoriumFrametimeTracker.wasLastFrameStutter());
        assertEquals("", ThoriumToastQueue.activeToast());
        assertEquals(0, ThoriumStutterHunter.getStutterCount());

        long start = System.nanoTime();
        ThoriumPhaseTimer.beginFrame(start);
        ThoriumPhaseTimer.addSwap(12_000_000L);
        ThoriumGcWatcher.recordPauseAtForTest(40_000_000L, start + 10_000_000L);
        // The pause at start + 10 ms falls inside a frame begun at start: 60 - 40 - 12 = 48 ms is
        // left as Other.
        assertEquals("GC: 40ms | Swap: 12ms | Other: 48ms", ThoriumStutterHunter.attribute(60_000_000L, start));
        // A frame begun at start + 20 ms starts after the pause, so GC is left out: 60 - 12 = 48.
        assertEquals("Swap: 12ms | Other: 48ms", ThoriumStutterHunter.attribute(60_000_000L, start + 20_000_000L));
        ThoriumPhaseTimer.beginFrame(start);
        // The restarted phase timer drops the swap, and 0.5 ms is under the 1 ms floor.
        assertEquals("Unattributed", ThoriumStutterHunter.attribute(500_000L, start + 20_000_000L));
        ThoriumGcWatcher.reset();

        float current = ThoriumFrametimeTracker.getCurrentFrametimeMs();
        // 520 ms is over the 500 ms gap limit, so it is not recorded as a frame sample.
        frameAfter(520); // a pause, not a frame: no sample, no stutter
        assertEquals(current, ThoriumFrametimeTracker.getCurrentFrametimeMs());
        assertFalse(ThoriumFrametimeTracker.wasLastFrameStutter());
    }
}
