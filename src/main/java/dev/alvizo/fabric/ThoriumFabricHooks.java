package dev.alvizo.fabric;

import dev.alvizo.core.ThreadGovernor;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.frame.ThoriumFrametimeTracker;
import dev.alvizo.gui.ThoriumGuiManager;
import dev.alvizo.gui.ThoriumToastQueue;
import dev.alvizo.gui.ThoriumVideoSettingsScreen;
import dev.alvizo.memory.IdleJanitor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized integration hub for all Fabric API event listeners, custom keybindings,
 * dynamic HUD renderers, and global client lifecycle hooks.
 */
public final class ThoriumFabricHooks {

    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/FabricAPI");
    
    // Keybind config translation keys
    private static final String KEY_CATEGORY = "key.category.thorium";
    
    // Registered custom keybindings
    private static class_304 toggleExtremeFpsKey;
    private static class_304 toggleNuclearHudKey;
    private static class_304 openThoriumGuiKey;
    
    private static int tickCounter = 0;

    private ThoriumFabricHooks() {}

    public static void init() {
        LOGGER.info("Initializing Thorium Advanced Fabric API Subsystems...");
        
        // 1. Allocate & Register custom keybindings
        registerKeyBindings();
        
        // 2. Register HUD Overlay Renderer using modern Fabric v1 API
        registerHudOverlay();
        
        // 3. Register Client Lifecycle / Chunk Unload events
        registerLifecycleEvents();

        LOGGER.info("Thorium Fabric API Integration complete: Keybindings, Nuclear HUD & Chunk Lifecycles online!");
    }

    private static void registerKeyBindings() {
        // Key 1: Toggle Competitive Extreme FPS Mode (default: F10)
        toggleExtremeFpsKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.thorium.extreme_fps",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F10, // Default keybind: F10
            KEY_CATEGORY
        ));

        // Key 2: Toggle Nuclear Performance HUD (default: F6)
        toggleNuclearHudKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.thorium.nuclear_hud",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F6, // Default keybind: F6
            KEY_CATEGORY
        ));

        // Key 3: Open Thorium Settings Dashboard (default: F8)
        openThoriumGuiKey = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.thorium.settings_gui",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_F8, // Default keybind: F8
            KEY_CATEGORY
        ));
    }

    private static void registerHudOverlay() {
        HudRenderCallback.EVENT.register((guiGraphics, deltaTracker) -> {
            // Skip if manually disabled
            if (!ThoriumGuiManager.isHudEnabled()) return;

            class_310 mc = class_310.method_1551();
            // Skip if no player, any screen is open, or debug screen (F3) is open!
            if (mc.field_1724 == null || mc.field_1755 != null) return;
            if (mc.method_53526() != null && mc.method_53526().method_53536()) return;

            renderNuclearHud(guiGraphics, mc);
        });
    }

    private static void renderNuclearHud(class_332 graphics, class_310 mc) {
        class_327 font = mc.field_1772;
        int fps = mc.method_47599();
        float currentMs = ThoriumFrametimeTracker.getCurrentFrametimeMs();
        float avgMs = ThoriumFrametimeTracker.getAverageFrametimeMs();
        float maxMs = ThoriumFrametimeTracker.getMaxFrametimeMs();
        int spikes = ThoriumFrametimeTracker.getTotalStutterSpikes();
        float score = ThoriumFrametimeTracker.getSmoothnessScore();

        // Calculate memory metrics
        Runtime runtime = Runtime.getRuntime();
        long usedMem = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);

        // Position and backdrop style
        int startX = 8;
        int startY = 8;
        int boxWidth = 246;
        int boxHeight = 65;

        // Draw sleek semi-transparent background
        graphics.method_25294(startX, startY, startX + boxWidth, startY + boxHeight, 0x72080E14); // Semi-transparent Dark Charcoal
        
        // Draw subtle border accents
        int accentColor = 0x2AFFFFFF; // Faint white edge highlight
        graphics.method_25294(startX, startY, startX + boxWidth, startY + 1, accentColor); // top
        graphics.method_25294(startX, startY + boxHeight - 1, startX + boxWidth, startY + boxHeight, accentColor); // bottom
        graphics.method_25294(startX, startY + 1, startX + 1, startY + boxHeight, accentColor); // left
        graphics.method_25294(startX + boxWidth - 1, startY, startX + boxWidth, startY + boxHeight, accentColor); // right

        // Draw FPS and dynamic smoothness rating on first line
        String fpsText = "§bTHORIUM §f§l" + fps + " §r§7FPS §8(" + String.format("%.1f", currentMs) + "ms)";
        String smoothText = (score >= 95.0f ? "§a" : (score >= 80.0f ? "§e" : "§c")) + String.format("%.0f%%", score) + " Smooth";
        
        graphics.method_51433(font, fpsText, startX + 6, startY + 4, 0xFFFFFFFF, false);
        
        // Right-align the smoothness rating
        int smoothW = font.method_1727(smoothText);
        graphics.method_51433(font, smoothText, startX + boxWidth - smoothW - 6, startY + 4, 0xFFFFFFFF, false);

        // Draw Real-Time Frametime Histogram Graph (fixed scale, 117 points, height 27)
        int graphX = startX + 6;
        int graphY = startY + 17;
        int graphWidth = 234;
        int graphHeight = 27;

        // Draw graph background box
        graphics.method_25294(graphX, graphY, graphX + graphWidth, graphY + graphHeight, 0x30000000);
        
        // Draw a horizontal line for 16.6ms (60 FPS target threshold)
        int y16ms = graphY + graphHeight - Math.min(graphHeight - 2, 20); // 16.6ms is around 20 pixels high in a 27px frame scale
        graphics.method_25294(graphX, y16ms, graphX + graphWidth, y16ms + 1, 0x12FFFFFF); // Faint white line

        // Plot statistical samples
        for (int i = 0; i < 117; i++) {
            // Get past sample frames
            float sampleMs = ThoriumFrametimeTracker.getSampleMs(116 - i);
            if (sampleMs <= 0.0f) continue;

            // Calculate scale-relative visual height (1px = 0.8ms, capped at 25px)
            int barHeight = Math.clamp((int) (sampleMs * 1.25f), 1, graphHeight - 2);
            
            // Assign color based on this frame's frametime
            int barColor;
            if (sampleMs <= 8.3f) {
                barColor = 0xFF00E5FF; // Sky cyan (120+ FPS)
            } else if (sampleMs <= 16.6f) {
                barColor = 0xFF00E676; // Emerald green (60 FPS)
            } else if (sampleMs <= 33.3f) {
                barColor = 0xFFFFB300; // Gold/amber (30 FPS)
            } else {
                barColor = 0xFFFF1744; // Red (Stutter/Lag spike)
            }

            int barX = graphX + i * 2;
            graphics.method_25294(barX, graphY + graphHeight - barHeight, barX + 2, graphY + graphHeight, barColor);
        }

        // Draw bottom totals & stutter rates
        String statsLine = "§7Avg: §f" + String.format("%.1f", avgMs) + "ms §8• §7Max: " + (maxMs > 16.6f ? "§c" : "§7") + String.format("%.1f", maxMs) + "ms §8• §7Spikes: " + (spikes == 0 ? "§a0" : "§c" + spikes) + " §8• §7RAM: §e" + usedMem + "MB" + ThoriumGuiManager.getEcoBadge();
        graphics.method_51433(font, statsLine, startX + 6, graphY + graphHeight + 5, 0xFFCFD8DC, false);
        
        // Draw active toast if any is playing!
        String toast = ThoriumToastQueue.activeToast();
        if (!toast.isEmpty()) {
            graphics.method_51433(font, toast, startX + 6, graphY + graphHeight + 17, 0xFFFFC107, false);
        }
    }

    private static void registerLifecycleEvents() {
        // Register custom tick events to check keybindings
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Toggle Nuclear HUD overlay
            while (toggleNuclearHudKey != null && toggleNuclearHudKey.method_1436()) {
                boolean newState = !ThoriumGuiManager.isHudEnabled();
                ThoriumGuiManager.setHudEnabled(newState);
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470("§2[§aThorium§2] Nuclear Performance HUD: " + (newState ? "§aON" : "§cOFF")), true);
                }
            }

            // Toggle Extreme FPS competitive mode
            while (toggleExtremeFpsKey != null && toggleExtremeFpsKey.method_1436()) {
                class_2561 notification = ThoriumGuiManager.toggleExtremeFpsMode();
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(notification, true);
                }
            }

            // Open the Thorium Settings GUI!
            while (openThoriumGuiKey != null && openThoriumGuiKey.method_1436()) {
                client.method_1507(new ThoriumVideoSettingsScreen(client.field_1755));
            }

            // Periodically re-boost Minecraft thread priorities (every 100 ticks)
            tickCounter++;
            if (tickCounter % 100 == 0) {
                ThreadGovernor.boostActiveMinecraftThreads();
            }
        });

        // Evict occlusion cache entries for unloaded chunks
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            AsyncOcclusionCuller.evictChunk(chunk.method_12004().field_9181, chunk.method_12004().field_9180);
        });

        // Bind client dimension jumps/join hooks to clear caches completely
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.register((client, world) -> {
            LOGGER.info("Dimension transition detected: executing zero-freeze cache & direct memory cleanup");
            AsyncOcclusionCuller.clearCache();
            IdleJanitor.sweepOnce(0L); // Clean up dead memory cache immediately
        });
    }

    // Static access helpers for Java Mixins and systems
    public static boolean isHudEnabled() {
        return ThoriumGuiManager.isHudEnabled();
    }

    public static void setHudEnabled(boolean enabled) {
        ThoriumGuiManager.setHudEnabled(enabled);
    }
}
