/*
 * Builds a status table of the client's performance subsystems by polling static enabled flags and
 * activity counters on each controller, then renders it as aligned text. collect() produces an
 * ordered list of Entry records: live subsystems classified from their counters, a block of
 * entries fixed at UNWIRED, one entry per toggle Feature through headlineStatus and
 * headlineDetail, and weather last. format() calls collect() on every call, so each report is a
 * fresh snapshot and nothing is kept between calls.
 */
package dev.alvizo.core;

import dev.alvizo.adaptive.AdaptiveDistanceController;
import dev.alvizo.anim.MobFarmOptimizer;
import dev.alvizo.anim.ThoriumEntityLodThrottler;
import dev.alvizo.audio.ThoriumSoundGovernor;
import dev.alvizo.bench.BenchmarkCapture;
import dev.alvizo.chunk.ElytraFlightSmoother;
import dev.alvizo.chunk.ThoriumChunkUploadPacer;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.culling.OcclusionGrid;
import dev.alvizo.culling.StorageCullingEngine;
import dev.alvizo.culling.ThoriumBvhCuller;
import dev.alvizo.frame.ThoriumFrameContext;
import dev.alvizo.frame.ThoriumFramePacer;
import dev.alvizo.input.ThoriumReflexController;
import dev.alvizo.particle.ExplosionShield;
import dev.alvizo.particle.ThoriumParticleBudget;
import dev.alvizo.render.WeatherFogOptimizer;
import dev.alvizo.render.batching.HudBatcher;
import dev.alvizo.texture.ThoriumTextureThrottler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class ThoriumSubsystemReport {

    public enum Status {
        /** The subsystem ran and did real work in the current session. */
        ACTIVE,
        /** The subsystem is installed but had nothing to do yet. */
        IDLE,
        /** Switched off in config. */
        DISABLED,
        /** Code exists but no production call site reaches it. */
        UNWIRED,
        /** The running environment does not provide what the subsystem needs. */
        UNSUPPORTED
    }

    /**
     * One report row; format pads feature to a shared width and prints detail after " - " only
     * when it is non-null and non-empty.
     */
    public record Entry(String feature, Status status, String detail) {}

    private ThoriumSubsystemReport() {}

    /**
     * List order is the printed order, so moving an add call moves its row in the report.
     */
    public static List<Entry> collect() {
        List<Entry> entries = new ArrayList<>();

        // Both frame counts are read once and reused by four rows, so frame-context,
        // camera-context and the two culling rows agree within a single snapshot even while frames
        // keep advancing.
        long clientFrames = ThoriumFrameContext.clientFrameCount();
        long worldFrames = ThoriumFrameContext.worldFrameCount();
        // Zero client frames means no frame hook has run, so this row reports UNWIRED rather than
        // IDLE.
        entries.add(new Entry("frame-context",
                clientFrames > 0 ? Status.ACTIVE : Status.UNWIRED,
                clientFrames + " client frames observed"));

        // get() can return null when capture is off; null is reported as IDLE with a hint naming
        // the system property, and a non-null capture is ACTIVE only after at least one sample.
        BenchmarkCapture capture = BenchmarkCapture.get();
        entries.add(new Entry("benchmark-capture",
                capture == null ? Status.IDLE : capture.sampleCount() > 0 ? Status.ACTIVE : Status.IDLE,
                capture == null ? "off (-Dhyperionfps.benchmark=true turns it on)"
                        : capture.sampleCount() + " frames sampled, " + capture.totalFrames() + " seen"));

        entries.add(new Entry("camera-context",
                worldFrames > 0 ? Status.ACTIVE : Status.IDLE,
                worldFrames + " world frames observed"));

        // Disabled wins first; an enabled pacer with a target of 0 or below is reported as IDLE
        // and described as uncapped, while any positive target such as 144 gives ACTIVE and "144
        // FPS target".
        entries.add(new Entry("frame-pacer",
                !ThoriumFramePacer.isEnabled() ? Status.DISABLED
                        : ThoriumFramePacer.getTargetFps() > 0 ? Status.ACTIVE : Status.IDLE,
                ThoriumFramePacer.getTargetFps() > 0
                        ? ThoriumFramePacer.getTargetFps() + " FPS target"
                        : "enabled, uncapped"));

        // Enabled but no world frames yet gives UNWIRED. The scale is formatted with Locale.ROOT
        // so the separator is always a dot, for example 0.75 prints as "0.75" and never "0,75".
        entries.add(new Entry("entity-culling",
                !AsyncOcclusionCuller.isEnabled() ? Status.DISABLED
                        : worldFrames > 0 ? Status.ACTIVE : Status.UNWIRED,
                "distance + frustum + occlusion, scale "
                        + String.format(Locale.ROOT, "%.2f",
                        AsyncOcclusionCuller.getDynamicDistanceScale())));

        entries.add(new Entry("block-entity-culling",
                !AsyncOcclusionCuller.isEnabled() ? Status.DISABLED
                        : worldFrames > 0 ? Status.ACTIVE : Status.UNWIRED,
                "distance + frustum + raycast"));

        // Addition binds tighter than the comparison, so the two counters are summed first; 0
        // containers and 3 item frames give 3 > 0, which is ACTIVE.
        entries.add(new Entry("storage-culling",
                !StorageCullingEngine.isEnabled() ? Status.DISABLED
                        : StorageCullingEngine.getContainersCulled()
                                      + StorageCullingEngine.getItemFramesCulled() > 0
                                ? Status.ACTIVE : Status.IDLE,
                StorageCullingEngine.describeActivity()
                        + ", " + StorageCullingEngine.getOpenContainersExempt()
                        + " open containers kept"));

        // Rejections count as activity too, so a budget that turned away every particle still
        // reports ACTIVE.
        entries.add(new Entry("particle-budget",
                !ThoriumParticleBudget.isEnabled() ? Status.DISABLED
                        : ThoriumParticleBudget.getAdmitted()
                                      + ThoriumParticleBudget.getRejected() > 0
                                ? Status.ACTIVE : Status.IDLE,
                ThoriumParticleBudget.getAdmitted() + " admitted, "
                        + ThoriumParticleBudget.getRejected() + " rejected"));

        entries.add(new Entry("bvh-cluster-culling",
                !ThoriumBvhCuller.isEnabled() ? Status.DISABLED
                        : ThoriumBvhCuller.getClusterCulledCount() > 0
                                ? Status.ACTIVE : Status.IDLE,
                ThoriumBvhCuller.getClusterCulledCount() + " clusters culled"));
        // ACTIVE depends only on checks performed, so a grid that ran checks but occluded nothing
        // is still ACTIVE.
        entries.add(new Entry("occlusion-grid",
                !OcclusionGrid.isEnabled() ? Status.DISABLED
                        : OcclusionGrid.getOcclusionChecks() > 0
                                ? Status.ACTIVE : Status.IDLE,
                OcclusionGrid.getOcclusionChecks() + " checks, "
                        + OcclusionGrid.getSectionsOccludedCount()
                        + " sections occluded"));
        // No counter is consulted here, so an enabled throttler always reports IDLE.
        entries.add(new Entry("entity-animation-lod",
                !ThoriumEntityLodThrottler.isEnabled() ? Status.DISABLED : Status.IDLE,
                "distance based animation throttling"));
        entries.add(new Entry("sound-governor",
                !ThoriumSoundGovernor.isEnabled() ? Status.DISABLED
                        : ThoriumSoundGovernor.getSoundsSuppressed() > 0
                                ? Status.ACTIVE : Status.IDLE,
                ThoriumSoundGovernor.getSoundsSuppressed() + " sounds suppressed, "
                        + ThoriumSoundGovernor.getClusterSoundsDampened()
                        + " mob farm sounds dampened"));
        // ACTIVE only once an upload has been skipped; the divider alone does not count as
        // activity.
        entries.add(new Entry("texture-throttler",
                !ThoriumTextureThrottler.isEnabled() ? Status.DISABLED
                        : ThoriumTextureThrottler.getSkippedUploads() > 0
                                ? Status.ACTIVE : Status.IDLE,
                "every " + ThoriumTextureThrottler.getThrottleDivider()
                        + " tick, " + ThoriumTextureThrottler.getSkippedUploads()
                        + " uploads skipped"));
        entries.add(new Entry("hud-batching",
                !HudBatcher.isEnabled() ? Status.DISABLED
                        : HudBatcher.getDrawCallsSaved() > 0
                                ? Status.ACTIVE : Status.IDLE,
                HudBatcher.getDrawCallsSaved() + " draw calls saved"));
        // The smoothed FPS is truncated by the int cast, so 59.9 prints as 59.
        entries.add(new Entry("adaptive-render-distance",
                !AdaptiveDistanceController.getInstance().isEnabled() ? Status.DISABLED
                        : AdaptiveDistanceController.getInstance().getAdjustmentsMade() > 0
                                ? Status.ACTIVE : Status.IDLE,
                "target " + AdaptiveDistanceController.getInstance().getCurrentDistance()
                        + " chunks, smoothed "
                        + (int) AdaptiveDistanceController.getInstance().getSmoothedFps()
                        + " FPS"));
        // Either counter being nonzero is enough for ACTIVE, as in the storage row.
        entries.add(new Entry("chunk-upload-pacer",
                !ThoriumChunkUploadPacer.isEnabled() ? Status.DISABLED
                        : ThoriumChunkUploadPacer.getTotalUploads()
                                        + ThoriumChunkUploadPacer.getReleasedSections() > 0
                                ? Status.ACTIVE : Status.IDLE,
                ThoriumChunkUploadPacer.describeActivity()));

        // === Code exists, nothing reaches it ===
        entries.add(new Entry("section-culling", Status.UNWIRED,
                "SectionCullingEngine.shouldRenderSection has no call site"));
        // These rows are fixed strings; their status does not depend on any runtime state.
        entries.add(new Entry("particle-sheet-batching", Status.UNWIRED,
                "ParticleBatchEngine has no call site"));
        entries.add(new Entry("gpu-entity-instancing", Status.UNWIRED,
                "EntityInstancer has no call site"));
        entries.add(new Entry("async-light-propagation", Status.UNWIRED,
                "the worker runs but never receives work"));
        entries.add(new Entry("gl-state-filter", Status.UNWIRED,
                "GlStateTracker.shouldBindTexture has no call site"));
        entries.add(new Entry("immediate-2d-batching", Status.UNWIRED,
                "the flush runs but shouldBatchDraw is never consulted"));
        entries.add(new Entry("input-pacing", Status.UNWIRED,
                "ThoriumInputPacer.recordPacedTurn has no call site"));

        // One row per Feature constant, in the enum's declaration order.
        for (ThoriumFeatureToggles.Feature feature : ThoriumFeatureToggles.Feature.values()) {
            entries.add(new Entry(feature.reportName(),
                    headlineStatus(feature), headlineDetail(feature)));
        }

        // VANILLA mode always yields IDLE, never DISABLED; other modes become ACTIVE once a
        // precipitation pass or a splash particle has been suppressed.
        entries.add(new Entry("weather-rendering",
                ThoriumFeatureToggles.getWeatherMode() == ThoriumFeatureToggles.WeatherMode.VANILLA
                        ? Status.IDLE
                        : WeatherFogOptimizer.getPrecipitationPassesSkipped()
                                  + WeatherFogOptimizer.getSplashParticlesSuppressed() > 0
                                ? Status.ACTIVE : Status.IDLE,
                WeatherFogOptimizer.describeActivity()));

        return entries;
    }

    /**
     * Checks run in a fixed order: an unwired feature reports UNWIRED even when switched off, and
     * only an enabled, wired feature can reach the per-feature counter checks.
     */
    private static Status headlineStatus(ThoriumFeatureToggles.Feature feature) {
        if (!feature.isWired()) return Status.UNWIRED;
        if (!feature.isEnabled()) return Status.DISABLED;
        // Feature-specific observables where the controller exposes them;
        // enabled-and-wired defaults to IDLE otherwise.
        if (feature == ThoriumFeatureToggles.Feature.MOB_FARM
                && MobFarmOptimizer.getAnimationsSkipped() > 0) return Status.ACTIVE;
        if (feature == ThoriumFeatureToggles.Feature.EXPLOSION_SHIELD
                && (ExplosionShield.getCulledRedundant()
                            + ExplosionShield.getCulledOverRate()) > 0) return Status.ACTIVE;
        if (feature == ThoriumFeatureToggles.Feature.ELYTRA_SMOOTHER
                && ElytraFlightSmoother.getDeferredBehind() > 0) return Status.ACTIVE;
        if (feature == ThoriumFeatureToggles.Feature.REFLEX
                && ThoriumReflexController.getFreshInputFrames() > 0) return Status.ACTIVE;
        if (feature == ThoriumFeatureToggles.Feature.CLEAN_WATER_FOG
                && WeatherFogOptimizer.getFogClampsApplied() > 0) return Status.ACTIVE;
        return Status.IDLE;
    }

    /**
     * Unlike headlineStatus, the enabled flag is not checked before the per-feature describers, so
     * a disabled MOB_FARM row still shows the optimizer's own activity text beside its DISABLED
     * status.
     */
    private static String headlineDetail(ThoriumFeatureToggles.Feature feature) {
        if (!feature.isWired()) return "the implementation has not landed yet";
        if (feature == ThoriumFeatureToggles.Feature.MOB_FARM) {
            return MobFarmOptimizer.describeActivity();
        }
        if (feature == ThoriumFeatureToggles.Feature.EXPLOSION_SHIELD) {
            return ExplosionShield.describeActivity();
        }
        if (feature == ThoriumFeatureToggles.Feature.ELYTRA_SMOOTHER) {
            return ElytraFlightSmoother.describeActivity();
        }
        if (feature == ThoriumFeatureToggles.Feature.REFLEX) {
            return ThoriumReflexController.describeActivity();
        }
        if (feature == ThoriumFeatureToggles.Feature.CLEAN_WATER_FOG) {
            return WeatherFogOptimizer.describeFogActivity();
        }
        // Only features without their own describer reach this fallback.
        return feature.isEnabled() ? "enabled" : "disabled by the player";
    }

    /** Column-aligned text block. */
    public static String format() {
        // Two passes over the same snapshot: the first finds the longest feature name, the second
        // pads every name to it; an empty list leaves width at 0 and returns an empty string.
        List<Entry> entries = collect();
        int width = 0;
        for (Entry entry : entries) {
            width = Math.max(width, entry.feature().length());
        }
        StringBuilder out = new StringBuilder();
        for (Entry entry : entries) {
            out.append("  ").append(entry.feature());
            // Padding example: with width 24, "hud-batching" (12 characters) gets 12 spaces, then
            // the two-space gap, so every status starts in the same column.
            for (int i = entry.feature().length(); i < width; i++) out.append(' ');
            out.append("  ").append(entry.status().name());
            if (entry.detail() != null && !entry.detail().isEmpty()) {
                out.append(" - ").append(entry.detail());
            }
            out.append('\n');
        }
        return out.toString();
    }
}
