/*
 * Static entry point for the overlay layer: it keeps the HUD visibility flag, toggles extreme FPS
 * mode, and builds status strings from counters kept by other subsystems. The flag sits in an
 * AtomicBoolean, so a write on one thread is seen by reads on any other. The remaining methods
 * keep no state of their own and only read or forward state owned by the culling, frame, input,
 * particle and render classes.
 */
package dev.alvizo.gui;

import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.culling.StorageCullingEngine;
import dev.alvizo.frame.ThoriumAfkManager;
import dev.alvizo.input.ThoriumReflexController;
import dev.alvizo.particle.ExplosionShield;
import dev.alvizo.render.batching.HudBatcher;
import dev.alvizo.render.state.GlStateTracker;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;

// Thread-safe state for the Thorium UI layer.
public final class ThoriumGuiManager {
    private static final AtomicBoolean HUD_ENABLED = new AtomicBoolean(true);

    private ThoriumGuiManager() {}

    public static boolean isHudEnabled() {
        return HUD_ENABLED.get();
    }

    public static void setHudEnabled(boolean enabled) {
        HUD_ENABLED.set(enabled);
    }

    public static Component toggleExtremeFpsMode() {
        // The new state is the inverse of the current one, and the returned chat line describes
        // that new state.
        boolean newState = !AsyncOcclusionCuller.isExtremeFpsMode();
        AsyncOcclusionCuller.setExtremeFpsMode(newState);
        if (newState) {
            return Component.literal("§2[§aThorium§2] §aExtreme FPS Mode: ON §7(Fog OFF, Weather OFF, Max Culling)");
        } else {
            return Component.literal("§2[§aThorium§2] §cExtreme FPS Mode: OFF §7(Vanilla Visuals Restored)");
        }
    }

    public static String getEcoBadge() {
        return ThoriumAfkManager.getEcoBadge();
    }

    public static String getTelemetrySummary() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the allocated heap minus its free part, and integer division truncates to
        // whole MiB; for example, 1,610,612,736 bytes becomes 1536.
        long usedMemMiB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxMemMiB = runtime.maxMemory() / (1024 * 1024);

        // Several fields are sums of two counters: GL Skips adds avoided texture binds and avoided
        // program binds, Storage Cull adds containers and item frames, and Particle Shield adds
        // redundant and over-rate culls.
        return String.format(
            "Thorium (Th-90) | Memory: %d/%d MiB | Extreme Mode: %s | Culling: %s (Scale: %.2fx) | GL Skips: %d | HUD Batched: %d | Storage Cull: %d | Particle Shield: %d | Reflex: %d",
            usedMemMiB, maxMemMiB,
            AsyncOcclusionCuller.isExtremeFpsMode() ? "ON" : "OFF",
            AsyncOcclusionCuller.isEnabled() ? "ACTIVE" : "OFF",
            AsyncOcclusionCuller.getDynamicDistanceScale(),
            GlStateTracker.getRedundantTextureBindsAvoided() + GlStateTracker.getRedundantProgramsAvoided(),
            HudBatcher.getDrawCallsSaved(),
            StorageCullingEngine.getContainersCulled() + StorageCullingEngine.getItemFramesCulled(),
            ExplosionShield.getCulledRedundant() + ExplosionShield.getCulledOverRate(),
            ThoriumReflexController.getFreshInputFrames()
        );
    }
}
