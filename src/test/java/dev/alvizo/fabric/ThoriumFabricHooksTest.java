/*
 * Drives the hooks registered by ThoriumFabricHooks.init. Hotkeys are pressed through
 * KeyBindingHelper and consumed when END_CLIENT_TICK fires. The HUD is rendered through
 * HudRenderCallback into a class_332 whose recorded texts and fills are inspected. One client
 * object, player and level are shared by all tests. After each test, reset puts the player back,
 * closes any screen, re-enables the HUD, clears toasts and drains the overlay message, so each
 * test sees only its own output. The saved properties file is deleted first, so settings start
 * from their defaults.
 */
package dev.alvizo.fabric;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.frame.ThoriumAfkManager;
import dev.alvizo.frame.ThoriumFrametimeTracker;
import dev.alvizo.gui.ThoriumGuiManager;
import dev.alvizo.gui.ThoriumModernHudRenderer;
import dev.alvizo.gui.ThoriumToastQueue;
import dev.alvizo.gui.ThoriumVideoSettingsScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThoriumFabricHooksTest {
    static final int F6 = 295, F8 = 297, F10 = 299; // GLFW key codes
    static class_310 client;
    static class_746 player;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(Path.of("config", "thorium.properties"));
        client = new class_310();
        player = new class_746();
        client.level = new class_638();
        ThoriumFabricHooks.init();
    }

    @AfterEach
    void reset() {
        client.player = player;
        client.field_1724 = player;
        client.setScreenAndShow(null);
        ThoriumGuiManager.setHudEnabled(true);
        ThoriumToastQueue.clear();
        // Taking the message discards any leftover, so the next test's first take reads a message
        // it produced itself.
        player.takeOverlayMessage();
    }

    /**
     * Only marks the binding as pressed; nothing reacts until tick runs the end-tick listeners.
     */
    static void press(int key) {
        KeyBindingHelper.bindings().stream().filter(b -> b.keyCode() == key).findFirst().orElseThrow().press();
    }

    static void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    static class_332 hud() {
        class_332 g = new class_332();
        HudRenderCallback.EVENT.invoker().onHudRender(g, new class_9779());
        return g;
    }

    /**
     * Returns just the strings, in draw order: index 0 is the FPS line, 1 the smoothness line, 2
     * the stats line and 3 a toast when one is active, as the HUD assertions rely on.
     */
    static List<String> texts(GuiGraphicsExtractor g) {
        return g.texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
    }

    // Hotkeys
    @Test
    void hotkeysToggleHudAndExtremeModeAndOpenSettings() {
        // Called at the start as well, because the AfterEach only cleans up after a test and the
        // test order is not fixed.
        reset();
        press(F6);
        tick();
        assertFalse(ThoriumGuiManager.isHudEnabled());
        // The status word comes last in the overlay message, after a formatting code, so endsWith
        // checks both the word and its code.
        assertTrue(player.takeOverlayMessage().endsWith("Nuclear Performance HUD: §cOFF"));
        press(F6);
        tick();
        assertTrue(ThoriumGuiManager.isHudEnabled());
        assertTrue(player.takeOverlayMessage().endsWith("Nuclear Performance HUD: §aON"));

        // Another test may have left extreme mode on, so the expected state is the opposite of
        // whatever it is now.
        boolean extreme = !AsyncOcclusionCuller.isExtremeFpsMode();
        press(F10);
        tick();
        assertEquals(extreme, AsyncOcclusionCuller.isExtremeFpsMode());
        assertTrue(player.takeOverlayMessage().contains("Extreme FPS Mode: " + (extreme ? "ON" : "OFF")));

        press(F8);
        tick();
        // F8 opens the video settings screen on the next tick.
        assertInstanceOf(ThoriumVideoSettingsScreen.class, client.field_1755);
    }

    // Without a player the keys still toggle, silently; all presses queued before a tick are consumed;
    // F8 over an open screen opens the settings, whose Escape returns to that screen
    @Test
    void noPlayerQueuedPressesAndF8OverScreen() {
        // With field_1724 null the toggles still apply but no overlay message is sent. Both F6
        // presses queued before the single tick are consumed, so the HUD ends up on again, while
        // the one F10 press flips extreme mode.
        client.field_1724 = null;
        boolean extreme = AsyncOcclusionCuller.isExtremeFpsMode();
        press(F6);
        press(F6);
        press(F10);
        tick();
        assertTrue(ThoriumGuiManager.isHudEnabled());
        assertEquals(!extreme, AsyncOcclusionCuller.isExtremeFpsMode());
        assertNull(player.takeOverlayMessage());

        Screen pause = new Screen(Component.literal("Pause")) { };
        client.setScreenAndShow(pause);
        press(F8);
        tick();
        assertInstanceOf(ThoriumVideoSettingsScreen.class, client.field_1755);
        // Escape from the settings screen goes back to the pause screen that was open when F8 was
        // pressed, rather than closing to no screen.
        client.field_1755.keyPressed(new KeyEvent(256, 0, 0));
        assertSame(pause, client.field_1755);
    }

    // Performance HUD
    @Test
    void hudDrawsFpsGraphStatsEcoBadgeAndToast() {
        reset();
        // Resetting the clock makes the three recorded frames a fresh history for the graph bars
        // counted below.
        ThoriumFrametimeTracker.resetClock();
        for (int i = 0; i < 3; i++) {
            ThoriumFrametimeTracker.recordFrame();
        }
        ThoriumFeatureToggles.setAfkEcoEnabled(true);
        // False for focus puts eco mode on at once, which the stats line reports as an Eco badge
        // at 10 FPS.
        ThoriumAfkManager.update(System.nanoTime(), false); // window lost focus: eco mode
        ThoriumToastQueue.offer("Stutter: GC pause");
        class_332 g = hud();
        List<String> texts = texts(g);
        assertTrue(texts.get(0).startsWith("§bTHORIUM ") && texts.get(0).contains("FPS"));
        assertTrue(texts.get(1).endsWith(" Smooth"));
        String stats = texts.get(2);
        assertTrue(stats.contains("Avg: ") && stats.contains("Max: ") && stats.contains("Spikes: ")
                && stats.contains("RAM: "), stats);
        assertTrue(stats.endsWith(" §8• §7Eco: §a10 FPS"), stats);
        // The toast is drawn as a separate text entry with a fixed position and colour, so the
        // whole record is compared.
        assertTrue(g.texts.contains(new GuiGraphicsExtractor.Text("Stutter: GC pause", 14, 69, 0xFFFFC107)));
        // Graph bars are picked out as fills 2 pixels wide ending at y 52; three recorded frames
        // should give at least three bars.
        long bars = g.fills.stream().filter(f -> f.x2() - f.x1() == 2 && f.y2() == 52).count();
        assertTrue(bars >= 3, "graph bars: " + bars);

        ThoriumAfkManager.update(System.nanoTime(), true); // focus back: awake
        // Regaining focus counts as activity, so the badge is gone on the very next render.
        assertFalse(texts(hud()).get(2).contains("Eco"));
    }

    // Nothing is drawn with the HUD off, a screen open or no player; a blank toast is refused
    @Test
    void offSwitchesAndBlankToast() {
        ThoriumGuiManager.setHudEnabled(false);
        class_332 off = hud();
        assertTrue(off.texts.isEmpty() && off.fills.isEmpty());
        ThoriumGuiManager.setHudEnabled(true);
        client.setScreenAndShow(new Screen(Component.literal("Pause")) { });
        assertTrue(hud().texts.isEmpty());
        client.setScreenAndShow(null);
        client.field_1724 = null;
        assertTrue(hud().texts.isEmpty());
        client.field_1724 = player;

        // A whitespace-only toast is refused: activeToast stays empty and the HUD draws only its
        // three fixed lines.
        ThoriumToastQueue.offer("   ");
        assertEquals("", ThoriumToastQueue.activeToast());
        assertEquals(3, hud().texts.size()); // FPS, smoothness and stats lines, no toast line
    }

    // The HUD mixins' renderer (ThoriumModernHudRenderer) draws the HUD, and nothing while a screen is open
    @Test
    void modernHudRendererFromMixins() {
        ThoriumToastQueue.offer("Chunk upload stall");
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // The mixin path draws into a GuiGraphicsExtractor in the same line order as the callback
        // path, with the pending toast as the fourth text.
        ThoriumModernHudRenderer.render(g, client);
        List<String> texts = texts(g);
        assertTrue(texts.get(0).startsWith("§bTHORIUM ") && texts.get(1).endsWith(" Smooth"));
        assertTrue(texts.get(2).contains("Spikes: ") && texts.get(3).equals("Chunk upload stall"));

        client.setScreenAndShow(new Screen(Component.literal("Pause")) { });
        GuiGraphicsExtractor hidden = new GuiGraphicsExtractor();
        ThoriumModernHudRenderer.render(hidden, client);
        assertTrue(hidden.texts.isEmpty() && hidden.fills.isEmpty());
    }
}
