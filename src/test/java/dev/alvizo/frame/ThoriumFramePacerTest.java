/*
 * Tests ThoriumFramePacer both through the general settings rows and by direct calls. Frame
 * spacing is measured by timing calls to beginClientFrame or paceFrame. After each test the cap is
 * 0 (uncapped) and pacing is enabled again. The properties file written by row clicks is deleted
 * at the end.
 */
package dev.alvizo.frame;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.gui.ThoriumSettingRows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThoriumFramePacerTest {

    @AfterEach
    void uncap() {
        ThoriumFramePacer.setTargetFps(0);
        ThoriumFramePacer.setEnabled(true);
    }

    @AfterAll
    static void dropSavedCap() throws Exception {
        Files.deleteIfExists(Path.of("config", "thorium.properties"));
    }

    private static ThoriumSettingRows.Spec row(String title) {
        return ThoriumSettingRows.generalRows(() -> { }).stream()
                .filter(r -> r.title().equals(title)).findFirst().orElseThrow();
    }

    /** Mean spacing (ms) of 5 client frames after one anchoring frame. */
    private static double meanSpacingMs(boolean level) {
        // The untimed first call anchors the pacer, so each of the five timed frames waits a full
        // period.
        ThoriumFrameContext.beginClientFrame(level, true);
        long start = System.nanoTime();
        for (int i = 0; i < 5; i++) ThoriumFrameContext.beginClientFrame(level, true);
        return (System.nanoTime() - start) / 1e6 / 5;
    }

    // FPS cap - the Target FPS Cap row spaces client frames at the chosen rate
    @Test
    void targetFpsCapRowSpacesFramesAtTheTarget() {
        ThoriumSettingRows.Spec cap = row("Target FPS Cap");
        assertEquals("UNCAPPED", cap.status().get());
        assertTrue(meanSpacingMs(true) < 5.0);

        cap.onClick().run(s -> { });
        assertEquals("30 FPS", cap.status().get());
        // One click moves the cap from uncapped to 30 FPS, so frames should be about 1000 / 30 =
        // 33.3 ms apart, within 3 ms.
        assertEquals(1000.0 / 30, meanSpacingMs(true), 3.0);
    }

    // <= 0 and >= 260 are uncapped, the cycle wraps; no pacing when the pacing row is off
    // or without a level
    @Test
    void capLimitsCycleAndOffSwitches() {
        ThoriumFramePacer.setTargetFps(240);
        // 240 gives 1_000_000_000 / 240 = 4_166_666 ns per frame, while 260 counts as uncapped and
        // gives 0.
        assertEquals(1_000_000_000L / 240, ThoriumFramePacer.getTargetFrameTimeNanos());
        ThoriumFramePacer.setTargetFps(260);
        assertEquals(0L, ThoriumFramePacer.getTargetFrameTimeNanos());
        ThoriumFramePacer.setTargetFps(-5);
        assertEquals(0, ThoriumFramePacer.getTargetFps());
        // Stepping the cycle on from 240 wraps to 0.
        assertEquals(0, ThoriumFramePacer.nextTargetFps(240));

        ThoriumFramePacer.setTargetFps(30);
        // With level false, frames are not paced even under a 30 FPS cap.
        assertTrue(meanSpacingMs(false) < 5.0, "no level: not paced");
        row("Zero-Jitter Frame Pacing").onClick().run(s -> { });
        assertFalse(ThoriumFramePacer.isEnabled());
        assertTrue(meanSpacingMs(true) < 5.0, "pacing off: not paced");
    }

    // A frame that overran re-anchors to the next period boundary: no burst of unpaced frames
    @Test
    void lateFrameReanchorsWithoutBurst() throws Exception {
        ThoriumFramePacer.setTargetFps(100);
        // At 100 FPS the period is 10 ms. The 35 ms sleep overruns it, so the next call returns at
        // once. The three after it wait for fresh boundaries, taking 18 to 40 ms instead of three
        // instant catch-up frames.
        ThoriumFramePacer.paceFrame();
        Thread.sleep(35);
        long late = System.nanoTime();
        ThoriumFramePacer.paceFrame();
        assertTrue((System.nanoTime() - late) / 1e6 < 8.0, "a late frame does not wait");
        long start = System.nanoTime();
        for (int i = 0; i < 3; i++) ThoriumFramePacer.paceFrame();
        double ms = (System.nanoTime() - start) / 1e6;
        assertTrue(ms > 18.0 && ms < 40.0, "2-3 periods, took " + ms);
    }
}
