package dev.alvizo.gui;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.adaptive.AdaptiveDistanceController;
import dev.alvizo.config.ThoriumConfig;
import dev.alvizo.config.ThoriumPresets;
import dev.alvizo.core.ThoriumCompatibility;
import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.core.ThoriumFeatureToggles.WeatherMode;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.frame.ThoriumFramePacer;
import dev.alvizo.texture.ThoriumTextureThrottler;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThoriumVideoSettingsScreenTest {
    static final Path CONFIG = Path.of("config", "thorium.properties");
    /**
     * 256 is the GLFW key code for Escape.
     */
    static final KeyEvent ESCAPE = new KeyEvent(256, 0, 0);
    static class_310 client;
    final Screen previous = new Screen(Component.literal("Previous")) { };

    @BeforeAll
    static void start() throws Exception {
        // Deleted first so that file checks see only what these tests write.
        Files.deleteIfExists(CONFIG);
        client = new class_310();
    }

    /** Opens the screen through the client (854x480) on the General tab. */
    ThoriumVideoSettingsScreen open() {
        ThoriumVideoSettingsScreen screen = new ThoriumVideoSettingsScreen(previous);
        client.setScreenAndShow(screen);
        // x 50, y 20 is the General tab header.
        screen.mouseClicked(50, 20);
        return screen;
    }

    static GuiGraphicsExtractor draw(Screen screen, int mouseX, int mouseY) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        screen.extractRenderState(g, mouseX, mouseY, 0f);
        return g;
    }

    /** Y of the first drawn text equal to {@code text}, or -1. */
    static int y(GuiGraphicsExtractor g, String text) {
        return g.texts.stream().filter(t -> t.text().equals(text)).mapToInt(Text::y).findFirst().orElse(-1);
    }

    // Presets POTATO / BALANCED / NUCLEAR
    @Test
    void presetButtonsPushProfileSaveAndStar() throws Exception {
        ThoriumVideoSettingsScreen screen = open();
        // The NUCLEAR header at x 790 sets extreme culling, divider 1, fast math, reflex, weather
        // off and a 120 s AFK timeout, and saves preset=NUCLEAR.
        screen.mouseClicked(790, 20); // NUCLEAR
        assertTrue(AsyncOcclusionCuller.isExtremeFpsMode());
        assertEquals(1, ThoriumTextureThrottler.getThrottleDivider());
        assertTrue(ThoriumCompatibility.isFastMathEnabled());
        assertTrue(ThoriumFeatureToggles.isReflexEnabled());
        assertEquals(WeatherMode.OFF, ThoriumFeatureToggles.getWeatherMode());
        assertEquals(120, ThoriumFeatureToggles.getAfkTimeoutSeconds());
        assertTrue(Files.readString(CONFIG).contains("preset=NUCLEAR"));
        GuiGraphicsExtractor g = draw(screen, 0, 0);
        // The active preset is drawn with a star, the others plain.
        assertTrue(y(g, "★ NUCLEAR") >= 0 && y(g, "BALANCED") >= 0 && y(g, "POTATO") >= 0);

        // POTATO sets divider 4, no fast math and a 30 s timeout, and the star moves off NUCLEAR.
        screen.mouseClicked(620, 20); // POTATO
        assertEquals(4, ThoriumTextureThrottler.getThrottleDivider());
        assertFalse(ThoriumCompatibility.isFastMathEnabled());
        assertEquals(30, ThoriumFeatureToggles.getAfkTimeoutSeconds());
        assertTrue(Files.readString(CONFIG).contains("preset=POTATO"));
        g = draw(screen, 0, 0);
        assertTrue(y(g, "★ POTATO") >= 0 && y(g, "NUCLEAR") >= 0 && y(g, "★ NUCLEAR") < 0);
    }

    // An unknown name is applied and saved as BALANCED (names are trimmed, case-insensitive);
    // presets never touch adaptive distance; a manual row change makes the preset CUSTOM (no star)
    @Test
    void unknownPresetAdaptiveDistanceAndCustom() {
        AdaptiveDistanceController adaptive = AdaptiveDistanceController.getInstance();
        boolean adaptiveBefore = adaptive.isEnabled();
        // Padding and case are ignored: " nuclear " is saved as NUCLEAR.
        ThoriumPresets.apply(" nuclear ");
        assertEquals("NUCLEAR", ThoriumConfig.get().getString("preset", null));
        assertEquals(adaptiveBefore, adaptive.isEnabled());
        // An unknown name falls back to BALANCED: no extreme mode, divider 2, minimal weather, 60
        // s.
        ThoriumPresets.apply("warp-speed");
        assertEquals("BALANCED", ThoriumConfig.get().getString("preset", null));
        assertFalse(AsyncOcclusionCuller.isExtremeFpsMode());
        assertEquals(2, ThoriumTextureThrottler.getThrottleDivider());
        assertEquals(WeatherMode.MINIMAL, ThoriumFeatureToggles.getWeatherMode());
        assertEquals(60, ThoriumFeatureToggles.getAfkTimeoutSeconds());

        ThoriumVideoSettingsScreen screen = open();
        assertTrue(y(draw(screen, 0, 0), "★ BALANCED") >= 0);
        // Any manual row change marks the preset CUSTOM, so no header carries the star.
        screen.mouseClicked(100, 80); // Extreme FPS Mode row
        assertTrue(AsyncOcclusionCuller.isExtremeFpsMode());
        assertEquals("CUSTOM", ThoriumConfig.get().getString("preset", null));
        assertTrue(draw(screen, 0, 0).texts.stream().noneMatch(t -> t.text().startsWith("★ ")));
    }

    // Settings screen
    @Test
    void tabsRowClickDetailPanelAndDone() throws Exception {
        ThoriumVideoSettingsScreen screen = open();
        GuiGraphicsExtractor g = draw(screen, 0, 0);
        for (String label : new String[] {"General", "Performance", "Advanced", "Nuclear Performance HUD",
                "Thorium Engine Telemetry"}) {
            assertTrue(y(g, label) >= 0, label);
        }
        // Drawn twice; the assertions use the second render, with the pointer already over the
        // first row.
        draw(screen, 100, 50); // the pointer rests on the first row
        g = draw(screen, 100, 50);
        // Hovering puts the row's detail panel, titled at x 414, y 56, where the "Thorium Engine
        // Telemetry" text was.
        assertTrue(g.texts.contains(new Text("Nuclear Performance HUD", 414, 56, 0xFF00E5FF)));
        assertTrue(y(g, "★ Real-Time Telemetry") >= 0);
        assertEquals(-1, y(g, "Thorium Engine Telemetry"));

        screen.mouseClicked(120, 20); // Performance tab
        assertTrue(y(draw(screen, 0, 0), "Entity Animation LOD") >= 0);
        screen.mouseClicked(200, 20); // Advanced tab
        assertTrue(y(draw(screen, 0, 0), "Fast Math Overrides") >= 0);
        WeatherMode next = ThoriumFeatureToggles.getWeatherMode().next();
        // The click advances the weather mode one step, and the new name is drawn at y 132 in the
        // same row.
        screen.mouseClicked(100, 135); // Weather Rendering row
        assertEquals(next, ThoriumFeatureToggles.getWeatherMode());
        assertEquals(132, y(draw(screen, 0, 0), next.name()));

        // Deleted so the Done click is shown to write the config again.
        Files.deleteIfExists(CONFIG);
        screen.mouseClicked(780, 460); // Done
        assertSame(previous, client.field_1755);
        assertTrue(Files.exists(CONFIG));
    }

    // Rows taller than the window scroll; a negative amount shows the rows below, a positive one
    // the rows above again; the offset is clamped; clicks land on the scrolled rows; outside the list nothing moves
    @Test
    void scrolling() {
        ThoriumVideoSettingsScreen screen = open();
        // At height 240 the General rows overflow, so the list can scroll.
        screen.init(client, 854, 240); // a smaller window: the General rows no longer fit
        assertEquals(51, y(draw(screen, 0, 0), "Nuclear Performance HUD"));
        // x 600 is outside the list, so the scroll returns false and nothing moves.
        assertFalse(screen.mouseScrolled(600, 100, 0, -1));
        assertEquals(51, y(draw(screen, 0, 0), "Nuclear Performance HUD"));
        assertTrue(screen.mouseScrolled(100, 100, 0, -1));
        // One notch of -1 moves the rows up 20 px, from 51 to 31.
        assertEquals(31, y(draw(screen, 0, 0), "Nuclear Performance HUD"));
        // The offset is clamped so the last row, Input Turn Counter, sits at y 190 and the first
        // row is scrolled off.
        screen.mouseScrolled(100, 100, 0, -100); // clamped to the last row
        GuiGraphicsExtractor g = draw(screen, 0, 0);
        assertEquals(-1, y(g, "Nuclear Performance HUD"));
        assertEquals(190, y(g, "Input Turn Counter"));

        int expected = ThoriumFramePacer.nextTargetFps(ThoriumFramePacer.getTargetFps());
        // Clicks follow the scroll: the Target FPS Cap row is now at y 102, so y 110 hits it and
        // the cap steps once.
        screen.mouseClicked(100, 110); // Target FPS Cap row, scrolled to y 102
        assertEquals(expected, ThoriumFramePacer.getTargetFps());

        // A large positive scroll clamps at the top, which puts the first row back at y 51.
        screen.mouseScrolled(100, 100, 0, 100);
        assertEquals(51, y(draw(screen, 0, 0), "Nuclear Performance HUD"));
    }

    // A row of a feature that is not wired refuses the click; once wired, the click flips it and its check mark
    @Test
    void unwiredFeatureRowRefusesClick() {
        // Set on first, so the refused click shows up as the value staying true.
        ThoriumFeatureToggles.setAfkEcoEnabled(true);
        ThoriumVideoSettingsScreen screen = open();
        Text check = new Text("✔", 367, 105, 0xFF00E5FF); // AFK Battery & Power Saver row
        screen.mouseClicked(100, 105);
        assertTrue(ThoriumFeatureToggles.isAfkEcoEnabled());
        // While unwired, no check is drawn even though the feature is on.
        assertFalse(draw(screen, 0, 0).texts.contains(check));
        // Wiring is global state and is undone in finally, so other tests see the row unwired.
        ThoriumFeatureToggles.Feature.AFK_ECO.markWired();
        try {
            assertTrue(draw(screen, 0, 0).texts.contains(check));
            screen.mouseClicked(100, 105);
            assertFalse(ThoriumFeatureToggles.isAfkEcoEnabled());
            // Saved under frame.afk_eco.enabled as the string "false".
            assertEquals("false", ThoriumConfig.get().getString("frame.afk_eco.enabled", null));
            assertFalse(draw(screen, 0, 0).texts.contains(check));
        } finally {
            ThoriumFeatureToggles.resetWiredForTests();
            ThoriumFeatureToggles.setAfkEcoEnabled(true);
        }
    }

    // "Vanilla Video Settings..." opens the vanilla screen, which returns here; Escape saves and returns
    @Test
    void vanillaSettingsAndEscape() throws Exception {
        ThoriumVideoSettingsScreen screen = open();
        // The button at x 50, y 460 opens the vanilla video settings.
        screen.mouseClicked(50, 460);
        assertInstanceOf(VideoSettingsScreen.class, client.field_1755);
        // Escape in the vanilla screen returns to this screen, not to previous.
        client.field_1755.keyPressed(ESCAPE);
        assertSame(screen, client.field_1755);
        // Deleted so that Escape is shown to save the config.
        Files.deleteIfExists(CONFIG);
        screen.keyPressed(ESCAPE);
        assertSame(previous, client.field_1755);
        assertTrue(Files.exists(CONFIG));
    }
}
