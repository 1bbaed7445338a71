package dev.alvizo.config;

import dev.alvizo.adaptive.AdaptiveDistanceController;
import dev.alvizo.anim.ThoriumEntityLodThrottler;
import dev.alvizo.audio.ThoriumSoundGovernor;
import dev.alvizo.batch.ThoriumImmediateBatcher;
import dev.alvizo.chunk.ThoriumChunkUploadPacer;
import dev.alvizo.core.ThoriumCompatibility;
import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.culling.ThoriumBvhCuller;
import dev.alvizo.frame.ThoriumFramePacer;
import dev.alvizo.input.ThoriumInputPacer;
import dev.alvizo.particle.ThoriumParticleBudget;
import dev.alvizo.texture.ThoriumTextureThrottler;

import java.util.Locale;

import org.slf4j.LoggerFactory;

/**
 * The three named aggression presets Thorium ships ({@code POTATO},
 * {@code BALANCED}, {@code NUCLEAR}) plus a {@code CUSTOM} name.
 *
 * <p>Applying a preset pushes the matching {@link ThoriumAggressionProfile}
 * row to the subsystems and persists the preset name. The adaptive-distance
 * controller is never touched by a preset.
 */
public final class ThoriumPresets {

    /**
     * These values must stay upper-case, because normalise compares the upper-cased input against
     * them.
     */
    public static final String POTATO = "POTATO";
    public static final String BALANCED = "BALANCED";
    public static final String NUCLEAR = "NUCLEAR";
    public static final String CUSTOM = "CUSTOM";

    private ThoriumPresets() {
    }

    /**
     * The canonical name for {@code preset}, or {@link #BALANCED} if it is not
     * one of the three shipped presets.
     *
     * @param preset raw preset name, case-insensitive
     * @return one of {@link #POTATO}, {@link #BALANCED}, {@link #NUCLEAR}
     */
    public static String normalise(String preset) {
        // A null name falls back to BALANCED, the same as any unrecognised name.
        if (preset == null) {
            return BALANCED;
        }
        // Upper-casing with Locale.ROOT keeps matching independent of the default locale, so "
        // potato " becomes POTATO everywhere. CUSTOM is not matched and normalises to BALANCED.
        return switch (preset.trim().toUpperCase(Locale.ROOT)) {
            case POTATO -> POTATO;
            case NUCLEAR -> NUCLEAR;
            default -> BALANCED;
        };
    }

    /**
     * Apply {@code preset} to the subsystems and persist it.
     *
     * @param preset raw preset name (case-insensitive); unknown names map to
     *               {@code BALANCED}
     */
    public static void apply(String preset) {
        String canonical = normalise(preset);
        // A failure while applying must not prevent the persistence below.
        try {
            // canonical is always one of the three shipped names, so the default branch only ever
            // handles BALANCED.
            switch (canonical) {
                case POTATO -> applyPotato();
                case NUCLEAR -> applyNuclear();
                default -> applyBalanced();
            }
        } catch (Throwable failure) {
            LoggerFactory.getLogger("Thorium/Presets").warn(
                    "Could not apply the {} preset ({}); keeping the current profile",
                    canonical, failure.toString());
        }
        // The chosen preset is persisted even if applying it failed.
        ThoriumConfig.get().setString("preset", canonical);
        // Runs after setString so that the saved file holds the new preset name.
        ThoriumConfig.get().saveNow();
    }

    /** POTATO: applies the POTATO row of the shared profile table. */
    private static void applyPotato() {
        ThoriumAggressionProfile.Settings s =
                ThoriumAggressionProfile.profile(ThoriumAggressionProfile.Preset.POTATO);
        applyProfile(s);
    }

    /** BALANCED: applies the BALANCED row of the shared profile table. */
    private static void applyBalanced() {
        ThoriumAggressionProfile.Settings s =
                ThoriumAggressionProfile.profile(ThoriumAggressionProfile.Preset.BALANCED);
        applyProfile(s);
    }

    /** NUCLEAR: applies the NUCLEAR row of the shared profile table. */
    private static void applyNuclear() {
        ThoriumAggressionProfile.Settings s =
                ThoriumAggressionProfile.profile(ThoriumAggressionProfile.Preset.NUCLEAR);
        applyProfile(s);
    }

    /**
     * Push one shared {@link ThoriumAggressionProfile.Settings} row to the
     * subsystems. Most subsystems are switched on at every preset; the
     * row-dependent values come from {@code s}.
     */
    private static void applyProfile(ThoriumAggressionProfile.Settings s) {
        // Every row goes through this one method, so the three presets differ only in the values
        // taken from s.
        AsyncOcclusionCuller.setExtremeFpsMode(s.extremeFps());
        ThoriumTextureThrottler.setEnabled(true);
        ThoriumTextureThrottler.setThrottleDivider(s.textureDivider());
        // Switched on at every preset, but a yield to a competing renderer stays.
        ThoriumImmediateBatcher.setEnabled(true);
        ThoriumEntityLodThrottler.setEnabled(true);
        // Only the BVH culler and the particle budget depend on the yield. Every other subsystem
        // here is enabled unconditionally.
        ThoriumBvhCuller.setEnabled(!ThoriumCompatibility.isYieldApplied());
        ThoriumSoundGovernor.setEnabled(true);
        ThoriumParticleBudget.setEnabled(!ThoriumCompatibility.isYieldApplied());
        ThoriumInputPacer.setEnabled(true);
        ThoriumFramePacer.setEnabled(true);
        ThoriumChunkUploadPacer.setEnabled(true);
        ThoriumCompatibility.setFastMathEnabled(s.fastMath());
        // Feature toggles - enable the subsystem, the row supplies its input.
        ThoriumFeatureToggles.setMobFarmEnabled(true);
        ThoriumFeatureToggles.setStorageItemFramesEnabled(true);
        ThoriumFeatureToggles.setElytraSmootherEnabled(true);
        ThoriumFeatureToggles.setAfkEcoEnabled(true);
        ThoriumFeatureToggles.setAfkTimeoutSeconds(s.afkTimeoutSeconds());
        ThoriumFeatureToggles.setStutterAlertEnabled(s.stutterAlert());
        ThoriumFeatureToggles.setExplosionShieldEnabled(true);
        // Row-dependent toggles.
        ThoriumFeatureToggles.setReflexEnabled(s.reflex());
        ThoriumFeatureToggles.setWeatherMode(s.weatherMode());
        ThoriumFeatureToggles.setCleanWaterFogEnabled(s.cleanWaterFog());
    }

    /**
     * Reports whether the adaptive-distance controller is currently enabled.
     * Presets never change it; this is a pure observer.
     *
     * @return {@code true} if the adaptive-distance controller is enabled
     */
    public static boolean isAdaptiveDistanceEnabled() {
        // This only reads the state. No preset writes to this controller, so a preset change
        // leaves the result as it was.
        return AdaptiveDistanceController.getInstance().isEnabled();
    }
}
