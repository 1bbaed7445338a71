/*
 * Reads each subsystem's activity counter through its static getter and returns them as
 * name-to-value pairs. A new map is built on each call and nothing is kept, so the result shows
 * the counters at the moment of the call. Keys are dotted, with the subsystem first and the
 * counter second.
 */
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

/**
 * Snapshot of the activity counters the subsystems already expose, read
 * through the same getters as {@link dev.alvizo.core.ThoriumSubsystemReport}.
 * Used by the benchmark report so a run records what Thorium actually did.
 */
public final class BenchmarkCounters {
    private BenchmarkCounters() {
    }

    /**
     * Reads every counter once.
     *
     * @return counter name to value, in a stable order
     */
    public static Map<String, Long> collect() {
        // LinkedHashMap keeps insertion order, so whoever prints this map lists the counters in
        // the order of the puts below. A new counter appears at the position where it is put.
        Map<String, Long> out = new LinkedHashMap<>();
        out.put("frames.client", ThoriumFrameContext.clientFrameCount());
        out.put("frames.world", ThoriumFrameContext.worldFrameCount());
        out.put("storage.containersCulled", StorageCullingEngine.getContainersCulled());
        out.put("storage.itemFramesCulled", StorageCullingEngine.getItemFramesCulled());
        out.put("storage.openContainersExempt", StorageCullingEngine.getOpenContainersExempt());
        // The explicit cast lets a narrower numeric getter fit here: a value boxed to Integer
        // cannot be stored in a Map<String, Long>.
        out.put("particles.admitted", (long) ThoriumParticleBudget.getAdmitted());
        out.put("particles.rejected", ThoriumParticleBudget.getRejected());
        out.put("bvh.clustersCulled", ThoriumBvhCuller.getClusterCulledCount());
        out.put("occlusionGrid.checks", OcclusionGrid.getOcclusionChecks());
        out.put("occlusionGrid.sectionsOccluded", OcclusionGrid.getSectionsOccludedCount());
        // The governor's counters are AtomicLongs that are never reset, even by setEnabled(false).
        // They therefore include all sounds handled since the class loaded, not only those during
        // the benchmark samples.
        out.put("sound.suppressed", ThoriumSoundGovernor.getSoundsSuppressed());
        out.put("sound.clusterDampened", ThoriumSoundGovernor.getClusterSoundsDampened());
        out.put("texture.skippedUploads", ThoriumTextureThrottler.getSkippedUploads());
        out.put("hud.drawCallsSaved", HudBatcher.getDrawCallsSaved());
        // Unlike the other counters, this one comes from an instance reached through
        // getInstance(). Its value is widened to long for the same boxing reason as the particle
        // count.
        out.put("adaptiveDistance.adjustments", (long) AdaptiveDistanceController.getInstance().getAdjustmentsMade());
        out.put("chunkUpload.totalUploads", ThoriumChunkUploadPacer.getTotalUploads());
        out.put("chunkUpload.releasedSections", ThoriumChunkUploadPacer.getReleasedSections());
        out.put("mobFarm.animationsSkipped", MobFarmOptimizer.getAnimationsSkipped());
        out.put("explosion.culledRedundant", ExplosionShield.getCulledRedundant());
        out.put("explosion.culledOverRate", ExplosionShield.getCulledOverRate());
        out.put("elytra.deferredBehind", ElytraFlightSmoother.getDeferredBehind());
        out.put("reflex.freshInputFrames", ThoriumReflexController.getFreshInputFrames());
        out.put("weather.precipitationPassesSkipped", WeatherFogOptimizer.getPrecipitationPassesSkipped());
        out.put("weather.splashParticlesSuppressed", WeatherFogOptimizer.getSplashParticlesSuppressed());
        out.put("fog.clampsApplied", WeatherFogOptimizer.getFogClampsApplied());
        return out;
    }
}
