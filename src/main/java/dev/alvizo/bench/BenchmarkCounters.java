package dev.alvizo.bench;

import dev.alvizo.adaptive.AdaptiveDistanceController;
import dev.alvizo.anim.MobFarmOptimizer;
import dev.alvizo.audio.ThoriumSoundGovernor;
import dev.alvizo.chunk.ElytraFlightSmoother;
import dev.alvizo.chunk.ThoriumChunkUploadPacer;
import dev.alvizo.culling.OcclusionGrid;
import dev.alvizo.culling.StorageCullingEngine;
import dev.alvizo.culling.ThoriumBvhCuller;
import dev.alvizo.frame.ThoriumFrameContext;
import dev.alvizo.input.ThoriumReflexController;
import dev.alvizo.particle.ExplosionShield;
import dev.alvizo.particle.ThoriumParticleBudget;
import dev.alvizo.render.WeatherFogOptimizer;
import dev.alvizo.render.batching.HudBatcher;
import dev.alvizo.texture.ThoriumTextureThrottler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshot of the activity counters the subsystems already expose, read
 * through the same getters as {@link dev.alvizo.core.ThoriumSubsystemReport}.
 * Used by the benchmark report so a run records what Thorium actually did.
 */
public final class BenchmarkCounters {
    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/Benchmark");

    private BenchmarkCounters() {
    }

    /**
     * Reads every counter once. A counter whose getter fails is left out
     * rather than failing the whole snapshot.
     *
     * @return counter name to value, in a stable order
     */
    public static Map<String, Long> collect() {
        Map<String, Long> out = new LinkedHashMap<>();
        put(out, "frames.client", () -> ThoriumFrameContext.clientFrameCount());
        put(out, "frames.world", () -> ThoriumFrameContext.worldFrameCount());
        put(out, "storage.containersCulled", () -> StorageCullingEngine.getContainersCulled());
        put(out, "storage.itemFramesCulled", () -> StorageCullingEngine.getItemFramesCulled());
        put(out, "storage.openContainersExempt", () -> StorageCullingEngine.getOpenContainersExempt());
        put(out, "particles.admitted", () -> ThoriumParticleBudget.getAdmitted());
        put(out, "particles.rejected", () -> ThoriumParticleBudget.getRejected());
        put(out, "bvh.clustersCulled", () -> ThoriumBvhCuller.getClusterCulledCount());
        put(out, "occlusionGrid.checks", () -> OcclusionGrid.getOcclusionChecks());
        put(out, "occlusionGrid.sectionsOccluded", () -> OcclusionGrid.getSectionsOccludedCount());
        put(out, "sound.suppressed", () -> ThoriumSoundGovernor.getSoundsSuppressed());
        put(out, "sound.clusterDampened", () -> ThoriumSoundGovernor.getClusterSoundsDampened());
        put(out, "texture.skippedUploads", () -> ThoriumTextureThrottler.getSkippedUploads());
        put(out, "hud.drawCallsSaved", () -> HudBatcher.getDrawCallsSaved());
        put(out, "adaptiveDistance.adjustments",
                () -> AdaptiveDistanceController.getInstance().getAdjustmentsMade());
        put(out, "chunkUpload.totalUploads", () -> ThoriumChunkUploadPacer.getTotalUploads());
        put(out, "chunkUpload.releasedSections", () -> ThoriumChunkUploadPacer.getReleasedSections());
        put(out, "mobFarm.animationsSkipped", () -> MobFarmOptimizer.getAnimationsSkipped());
        put(out, "explosion.culledRedundant", () -> ExplosionShield.getCulledRedundant());
        put(out, "explosion.culledOverRate", () -> ExplosionShield.getCulledOverRate());
        put(out, "elytra.deferredBehind", () -> ElytraFlightSmoother.getDeferredBehind());
        put(out, "reflex.freshInputFrames", () -> ThoriumReflexController.getFreshInputFrames());
        put(out, "weather.precipitationPassesSkipped", () -> WeatherFogOptimizer.getPrecipitationPassesSkipped());
        put(out, "weather.splashParticlesSuppressed", () -> WeatherFogOptimizer.getSplashParticlesSuppressed());
        put(out, "fog.clampsApplied", () -> WeatherFogOptimizer.getFogClampsApplied());
        return out;
    }

    private static void put(Map<String, Long> out, String name, LongSupplier getter) {
        try {
            out.put(name, getter.getAsLong());
        } catch (Throwable failure) {
            LOGGER.debug("Benchmark counter {} unavailable: {}", name, failure.toString());
        }
    }
}
