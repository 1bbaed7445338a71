/*
 * Exercises the extreme FPS mode of AsyncOcclusionCuller through every switch shown: the key
 * binding handled on the end-of-tick event, setExtremeFpsMode directly, the general settings row
 * and the presets. The client object and player are built once, and ThoriumFabricHooks.init
 * registers the bindings and tick listener. After each test the mode is turned off and the
 * particle budget window reset, so the static culling state does not carry into the next test. The
 * properties file written by settings changes is deleted after all tests.
 */
package dev.alvizo.culling;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.config.ThoriumPresets;
import dev.alvizo.fabric.ThoriumFabricHooks;
import dev.alvizo.gui.ThoriumSettingRows;
import dev.alvizo.particle.ThoriumParticleBudget;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExtremeModeTest {

    private static class_310 client;
    private static class_746 player;

    @BeforeAll
    static void startClient() {
        client = new class_310();
        player = new class_746();
        client.field_1724 = player;
        ThoriumFabricHooks.init();
    }

    @AfterAll
    static void dropSavedSettings() throws Exception {
        Files.deleteIfExists(Path.of("config", "thorium.properties"));
    }

    @AfterEach
    void normalMode() {
        AsyncOcclusionCuller.setExtremeFpsMode(false);
        ThoriumParticleBudget.resetWindow();
    }

    /**
     * Places a zombie at (x, 64, 0) and asks whether it is culled as seen from (0, 64, 0), so x is
     * the distance. For example, 40 is culled only in extreme mode, while 20 stays visible even
     * there.
     */
    private static boolean culledAt(double x) {
        Entity zombie = new Entity("minecraft:zombie");
        zombie.setPos(x, 64, 0);
        return AsyncOcclusionCuller.shouldCullEntity(zombie, 0, 64, 0);
    }

    // Extreme FPS mode - F10 turns it on with an action-bar message, and an entity 40 blocks away
    // that normal mode keeps is culled; F10 again restores normal culling
    @Test
    void f10TogglesExtremeModeAndShortensEntityCullDistance() {
        // The binding is found by key code; orElseThrow fails the test if init registered none. A
        // press has no effect until the end-tick listener runs, which is why every press is
        // followed by an explicit tick.
        class_304 f10 = KeyBindingHelper.bindings().stream()
                .filter(b -> b.keyCode() == 299).findFirst().orElseThrow();
        // Confirms the baseline first: normal mode keeps an entity 40 blocks away.
        assertFalse(culledAt(40));

        f10.press();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        assertTrue(player.takeOverlayMessage().contains("Extreme FPS Mode: ON"));
        assertTrue(culledAt(40));
        assertFalse(culledAt(20));

        f10.press();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        assertTrue(player.takeOverlayMessage().contains("Extreme FPS Mode: OFF"));
        assertFalse(culledAt(40));
    }

    // Particle budget 64 instead of 1500, shorter particle and block-entity distances
    @Test
    void extremeParticleBudgetAndDistances() {
        BlockEntity chest = new BlockEntity(new BlockPos(30, 0, 0));
        AsyncOcclusionCuller.setExtremeFpsMode(true);
        // In extreme mode the first 64 particles are admitted and the 65th is refused. After
        // switching back, the window is reset so the count starts over, and all 65 pass under the
        // larger normal budget.
        for (int i = 0; i < 64; i++) assertFalse(AsyncOcclusionCuller.shouldCullParticle(0, 0, 0));
        assertTrue(AsyncOcclusionCuller.shouldCullParticle(0, 0, 0), "65th particle over budget");
        // A particle 20 blocks off and the chest 30 blocks off count as out of range only in
        // extreme mode, as the second half shows.
        assertTrue(AsyncOcclusionCuller.isParticleOutOfView(20, 0, 0));
        assertTrue(AsyncOcclusionCuller.shouldCullBlockEntity(chest, 0, 0, 0));

        AsyncOcclusionCuller.setExtremeFpsMode(false);
        ThoriumParticleBudget.resetWindow();
        for (int i = 0; i < 65; i++) assertFalse(AsyncOcclusionCuller.shouldCullParticle(0, 0, 0));
        assertFalse(AsyncOcclusionCuller.isParticleOutOfView(20, 0, 0));
        assertFalse(AsyncOcclusionCuller.shouldCullBlockEntity(chest, 0, 0, 0));
    }

    // The settings row flips it; NUCLEAR turns it on, BALANCED off
    @Test
    void rowAndPresetsSwitchExtremeMode() {
        ThoriumSettingRows.Spec row = ThoriumSettingRows.generalRows(() -> { }).stream()
                .filter(r -> r.title().equals("Extreme FPS Mode")).findFirst().orElseThrow();
        // The click ignores status messages; one click turns the mode on from the off state left
        // by normalMode.
        row.onClick().run(s -> { });
        assertEquals("ON", row.status().get());
        ThoriumPresets.apply("BALANCED");
        assertFalse(AsyncOcclusionCuller.isExtremeFpsMode());
        ThoriumPresets.apply("NUCLEAR");
        assertTrue(AsyncOcclusionCuller.isExtremeFpsMode());
    }
}
