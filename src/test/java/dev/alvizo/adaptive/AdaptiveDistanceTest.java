package dev.alvizo.adaptive;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.frame.ThoriumFrameContext;
import dev.alvizo.gui.ThoriumSettingRows;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdaptiveDistanceTest {

    private static final AdaptiveDistanceController CONTROLLER = AdaptiveDistanceController.getInstance();
    private static class_310 client;
    private static class_638 level;

    @BeforeAll
    static void startClient() {
        client = new class_310();
        level = new class_638();
        client.level = level;
        ThoriumFrameContext.beginWorldFrame(0, 64, 0, null, level); // the level's first world frame
    }

    @AfterAll
    static void dropSavedSettings() throws Exception {
        Files.deleteIfExists(Path.of("config", "thorium.properties"));
    }

    /**
     * Every test starts at 12 chunks, with the governor installed and the controller enabled and
     * reset, whatever order the tests run in.
     */
    @BeforeEach
    void seed() {
        client.options.renderDistance().set(12);
        RenderDistanceGovernor.install();
        CONTROLLER.setEnabled(true);
        CONTROLLER.reset();
    }

    // Adaptive render distance - the row switches it on; slow world frames step the game's render
    // distance down one chunk once two evaluations in a row are low
    @Test
    void slowWorldFramesStepRenderDistanceDown() throws Exception {
        // Switched off first, so the row click must be what turns it on.
        CONTROLLER.setEnabled(false);
        ThoriumSettingRows.Spec row = ThoriumSettingRows.advancedRows().stream()
                .filter(r -> r.title().equals("Adaptive Render Distance")).findFirst().orElseThrow();
        row.onClick().run(s -> { });
        assertEquals("ON (12ch)", row.status().get());

        // Frames 30 ms apart give about 33 FPS, which pulls the smoothed value below 55.
        for (int i = 0; i < 6; i++) {
            Thread.sleep(30);
            ThoriumFrameContext.beginWorldFrame(0, 64, 0, null, level);
        }
        assertTrue(CONTROLLER.getSmoothedFps() < 55, "smoothed " + CONTROLLER.getSmoothedFps());
        // The evaluation that world frames run after the level's 10 s warm-up, every 2 s.
        long now = System.currentTimeMillis();
        assertFalse(CONTROLLER.checkAndAdjust(now + 2_000), "one low sample is not enough");
        assertTrue(CONTROLLER.checkAndAdjust(now + 4_000));
        assertEquals(11, client.options.renderDistance().get());
        assertEquals("ON (11ch)", row.status().get());
    }

    // Evaluation cadence, settle window after a step, minimum distance
    @Test
    void stepRules() {
        // Times are passed in directly, so cadence and settle rules are checked without waiting.
        long now = System.currentTimeMillis();
        CONTROLLER.setSmoothedFps(20);
        CONTROLLER.checkAndAdjust(now + 2_000);
        assertFalse(CONTROLLER.checkAndAdjust(now + 3_000), "evaluations are 2 s apart");
        assertTrue(CONTROLLER.checkAndAdjust(now + 4_000));
        // After the step at +4 s, the settle window still blocks at +6 s and +8 s.
        CONTROLLER.checkAndAdjust(now + 6_000);
        assertFalse(CONTROLLER.checkAndAdjust(now + 8_000), "settle window after a step");

        // Placed at the minimum and well past the settle window, two more low samples must not
        // step down.
        CONTROLLER.setCurrentDistance(CONTROLLER.getMinDistance());
        CONTROLLER.checkAndAdjust(now + 40_000);
        assertFalse(CONTROLLER.checkAndAdjust(now + 42_000), "never below the minimum");
        // Still 11 from the single step taken earlier in this test.
        assertEquals(11, client.options.renderDistance().get());
    }

    // The player changing the render distance in vanilla's options makes the governor yield
    @Test
    void userEditSeenByWorldFrameHoldsTheGovernor() {
        // A value set outside the controller is noticed on the next world frame. The controller
        // adopts 8 as its current distance.
        client.options.renderDistance().set(8);
        ThoriumFrameContext.beginWorldFrame(0, 64, 0, null, level);
        assertTrue(RenderDistanceGovernor.isUserOverrideActive());
        assertEquals(8, CONTROLLER.getCurrentDistance());
    }
}
