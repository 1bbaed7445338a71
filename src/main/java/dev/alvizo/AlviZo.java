package dev.alvizo;

import dev.alvizo.adaptive.RenderDistanceGovernor;
import dev.alvizo.anim.MobFarmOptimizer;
import dev.alvizo.bench.BenchmarkCapture;
import dev.alvizo.chunk.ThoriumChunkUploadPacer;
import dev.alvizo.config.ThoriumConfig;
import dev.alvizo.core.RenderThreads;
import dev.alvizo.core.ThoriumCompatibility;
import dev.alvizo.core.ThoriumSafety;
import dev.alvizo.core.ThoriumSubsystemReport;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.culling.StorageCullingEngine;
import dev.alvizo.frame.ThoriumAfkManager;
import dev.alvizo.input.ThoriumReflexController;
import dev.alvizo.lighting.AsyncLightEngine;
import dev.alvizo.mixin.HyperionMixinPlugin;
import dev.alvizo.particle.ExplosionShield;
import dev.alvizo.render.WeatherFogOptimizer;
import dev.alvizo.telemetry.ThoriumGcWatcher;
import dev.alvizo.telemetry.ThoriumStutterHunter;
import dev.alvizo.version.VersionBridge;
import dev.alvizo.version.VersionBridgeRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side initializer. Logs the version bridge and mixin status, and wires
 * the Thorium subsystems, Fabric API integration hooks and the background
 * culling engines together.
 */
public final class AlviZo implements ClientModInitializer {
    public static final String MOD_ID = "thorium";
    public static final Logger LOGGER = LoggerFactory.getLogger("Thorium");

    @Override
    public void onInitializeClient() {
        VersionBridge bridge = VersionBridgeRegistry.get();

        LOGGER.info("Thorium (Th-90) {} | {}", modVersion(), bridge.describe());
        LOGGER.info("Mixin router status: {}", HyperionMixinPlugin.status());
        LOGGER.info("Render thread captured: {}", RenderThreads.isCaptured()
                ? "yes -> '" + RenderThreads.clientThread().getName() + "'" : "pending");

        // Safe mode: report and do nothing else.
        ThoriumSafety.setConfigSafeMode(ThoriumConfig.get().getBoolean("safeMode", false));
        if (ThoriumSafety.isSafeMode()) {
            LOGGER.warn("Thorium SAFE MODE active - no optimisations are running.");
            return;
        }

        // Restore the player's persisted Thorium settings. A bad config must
        // never block startup.
        try {
            ThoriumConfig.get().applyToSubsystems();
        } catch (Throwable t) {
            LOGGER.warn("Could not restore persisted Thorium settings ({}); using defaults", t.toString());
        }

        // Initialize the Async Occlusion Culling Engine
        AsyncOcclusionCuller.init();
        LOGGER.info("Async Occlusion Culling Engine online: daemon thread running");

        // Install the per-subsystem integrations. Each is guarded so a failure
        // in one can never take down client start-up.
        try { ThoriumAfkManager.install(); } catch (Throwable t) {
            LOGGER.warn("AFK power saver could not be installed: {}", t.toString());
        }
        try { StorageCullingEngine.install(); } catch (Throwable t) {
            LOGGER.warn("Storage culler could not be installed: {}", t.toString());
        }
        try {
            ThoriumGcWatcher.install();
            ThoriumStutterHunter.install();
        } catch (Throwable t) {
            LOGGER.warn("Stutter hunter could not be installed: {}", t.toString());
        }
        try { MobFarmOptimizer.install(); } catch (Throwable t) {
            LOGGER.warn("Mob farm optimizer could not be installed: {}", t.toString());
        }
        try { ExplosionShield.install(); } catch (Throwable t) {
            LOGGER.warn("Explosion shield could not be installed: {}", t.toString());
        }
        try { ThoriumChunkUploadPacer.install(); } catch (Throwable t) {
            LOGGER.warn("Chunk upload pacer could not be installed: {}", t.toString());
        }
        try { ThoriumReflexController.install(); } catch (Throwable t) {
            LOGGER.warn("Late input sampler could not be installed: {}", t.toString());
        }
        try { WeatherFogOptimizer.install(); } catch (Throwable t) {
            LOGGER.warn("Weather and fog optimiser could not be installed: {}", t.toString());
        }

        // Detect competing renderers and optionally yield to them.
        try {
            ThoriumCompatibility.detect(ThoriumConfig.get().getBoolean("compat.autoYield", true));
            ThoriumCompatibility.applyYieldToCompetingRenderer();
        } catch (Throwable t) {
            LOGGER.warn("Compatibility probe failed: {}", t.toString());
        }

        // Install the benchmark watcher if it was requested.
        try { BenchmarkCapture.installIfRequested(); } catch (Throwable t) {
            LOGGER.warn("Benchmark capture could not be installed: {}", t.toString());
        }

        try {
            RenderDistanceGovernor.install();
        } catch (Throwable t) {
            LOGGER.warn("Adaptive render distance governor could not be attached: {}", t.toString());
        }

        // 1. Initialize the lighting engine
        AsyncLightEngine.getInstance().init();

        // 2. Initialize the optional Fabric API integration hooks. They are
        // invoked reflectively so Thorium still runs when they are absent.
        boolean fabricInit = false;
        try {
            Class<?> fabricHooksClass = Class.forName("dev.alvizo.fabric.ThoriumFabricHooks");
            fabricHooksClass.getMethod("init").invoke(null);
            fabricInit = true;
        } catch (Throwable t) {
            LOGGER.debug("Fabric API advanced hooks not loaded (standalone mode)");
        }

        LOGGER.info("Fabric API hooks: {}", fabricInit ? "integrated" : "standalone");
        LOGGER.info("Subsystem states:\n{}", ThoriumSubsystemReport.format());
    }

    /** Accessor for the version-specific runtime bridge. */
    public static VersionBridge bridge() {
        return VersionBridgeRegistry.get();
    }

    /** Resolved Thorium mod version, or {@code development} when it cannot be read. */
    public static String modVersion() {
        try {
            return FabricLoader.getInstance().getModContainer(MOD_ID)
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .orElse("development");
        } catch (Throwable t) {
            return "development";
        }
    }
}
