/*
 * Checks the AFK eco mode of ThoriumAfkManager. After the idle timeout, or as soon as focus is
 * lost, client frames slow to about 10 per second and the HUD shows an Eco badge; activity or
 * regained focus ends it. The first test uses real time through
 * ThoriumFrameContext.beginClientFrame. The second passes explicit nanoTime values to update, so
 * each threshold can be placed exactly. Toggles and manager state are reset after each test.
 */
package dev.alvizo.frame;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.fabric.ThoriumFabricHooks;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThoriumAfkManagerTest {

    @BeforeAll
    static void startClient() {
        class_310 client = new class_310();
        client.field_1724 = new class_746();
        ThoriumFabricHooks.init();
    }

    @AfterEach
    void reset() {
        ThoriumFeatureToggles.resetToDefaults();
        ThoriumAfkManager.reset();
    }

    private static String hudText() {
        class_332 graphics = new class_332();
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, new class_9779());
        StringBuilder all = new StringBuilder();
        // Formatting codes, a section sign plus one character, are stripped so the badge can be
        // matched as plain text.
        graphics.texts.forEach(t -> all.append(t.text().replaceAll("\u00a7.", "")).append('\n'));
        return all.toString();
    }

    // AFK power saver - no input for the timeout: eco mode at ~10 FPS with the HUD badge,
    // woken by input
    @Test
    void idleForTimeoutEntersEcoAtTenFpsAndWakesOnActivity() throws Exception {
        ThoriumFeatureToggles.setAfkTimeoutSeconds(5); // the shortest timeout allowed
        ThoriumAfkManager.onActivity();
        // Sleeps just past the five-second timeout, so the next client frame finds the player idle
        // and switches eco on.
        Thread.sleep(5_050);

        ThoriumFrameContext.beginClientFrame(true, true);
        assertTrue(ThoriumAfkManager.isEcoActive());
        long start = System.nanoTime();
        for (int i = 0; i < 3; i++) ThoriumFrameContext.beginClientFrame(true, true);
        double perFrameMs = (System.nanoTime() - start) / 1e6 / 3;
        // At 10 FPS a frame takes about 100 ms; the 80 to 160 ms window leaves room for timer
        // slack.
        assertTrue(perFrameMs > 80 && perFrameMs < 160, "eco frame ~100 ms, was " + perFrameMs);
        assertTrue(hudText().contains(" \u2022 Eco: 10 FPS"), hudText());

        ThoriumAfkManager.onActivity();
        start = System.nanoTime();
        ThoriumFrameContext.beginClientFrame(true, true);
        // Right after activity a frame returns in well under 40 ms, showing it is no longer held
        // back.
        assertTrue((System.nanoTime() - start) / 1e6 < 40, "awake frames are not parked");
        assertFalse(ThoriumAfkManager.isEcoActive());
        assertFalse(hudText().contains("Eco:"));
    }

    // Idle threshold, focus loss and regain, feature off-switch, timeout clamp
    @Test
    void ecoRules() {
        ThoriumFeatureToggles.setAfkTimeoutSeconds(1);
        // A timeout below the minimum is raised to MIN_AFK_TIMEOUT_SECONDS rather than kept.
        assertEquals(ThoriumFeatureToggles.MIN_AFK_TIMEOUT_SECONDS, ThoriumFeatureToggles.getAfkTimeoutSeconds());
        ThoriumFeatureToggles.setAfkTimeoutSeconds(60);
        ThoriumAfkManager.reset();
        long t = System.nanoTime();
        // With a 60 s timeout and idle time counted from reset, a time stamp 59 s on stays awake
        // and one 60 s on turns eco on.
        ThoriumAfkManager.update(t + 59_000_000_000L, true);
        assertFalse(ThoriumAfkManager.isEcoActive());
        ThoriumAfkManager.update(t + 60_000_000_000L, true);
        assertTrue(ThoriumAfkManager.isEcoActive());

        ThoriumAfkManager.reset();
        ThoriumAfkManager.update(System.nanoTime(), false);
        assertTrue(ThoriumAfkManager.isEcoActive(), "window lost focus");
        ThoriumAfkManager.update(System.nanoTime(), true);
        assertFalse(ThoriumAfkManager.isEcoActive(), "focus regained is activity");

        ThoriumFeatureToggles.setAfkEcoEnabled(false);
        ThoriumAfkManager.update(System.nanoTime(), false);
        assertFalse(ThoriumAfkManager.isEcoActive(), "feature off: never eco");
    }
}
