package dev.alvizo.core;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Individual feature flags plus the AFK timeout and the weather cull mode.
 */
public final class ThoriumFeatureToggles {

    /**
     * A behaviour toggle. Each entry carries a config key, a report name and
     * an enable flag (default on).
     *
     * <p>{@link #isWired()} reports whether the gated call site has been marked
     * as consulting the flag.
     */
    public enum Feature {
        MOB_FARM("anim.mob_farm.enabled", "mob-farm-optimizer"),
        STORAGE_ITEM_FRAMES("culling.storage_item_frames.enabled", "storage-item-frame-culling"),
        ELYTRA_SMOOTHER("chunk.elytra_smoother.enabled", "elytra-flight-smoother"),
        AFK_ECO("frame.afk_eco.enabled", "afk-eco"),
        STUTTER_ALERT("telemetry.stutter_alert.enabled", "stutter-alert"),
        EXPLOSION_SHIELD("particle.explosion_shield.enabled", "explosion-shield"),
        REFLEX("input.reflex.enabled", "ultra-low-latency-reflex"),
        CLEAN_WATER_FOG("render.clean_water_fog.enabled", "clean-water-fog");

        private final String configKey;
        private final String reportName;
        private final AtomicBoolean enabled = new AtomicBoolean(true);
        private volatile boolean wired;

        Feature(String configKey, String reportName) {
            this.configKey = configKey;
            this.reportName = reportName;
        }

        /**
         * @return the config key for this toggle
         */
        public String configKey() {
            return configKey;
        }

        /**
         * @return the toggle name used in reports
         */
        public String reportName() {
            return reportName;
        }

        /** @return whether this toggle has been marked as wired */
        public boolean isWired() {
            return wired;
        }

        /** @return whether this toggle is currently enabled */
        public boolean isEnabled() {
            return enabled.get();
        }

        void setEnabled(boolean value) {
            enabled.set(value);
        }

        /** Marks this toggle as consulted by its call site. */
        public void markWired() {
            wired = true;
        }
    }

    /** Default AFK timeout (seconds). */
    public static final int DEFAULT_AFK_TIMEOUT_SECONDS = 60;

    /** Minimum accepted AFK timeout (seconds). */
    public static final int MIN_AFK_TIMEOUT_SECONDS = 5;

    /** Maximum accepted AFK timeout (seconds). */
    public static final int MAX_AFK_TIMEOUT_SECONDS = 3600;

    /**
     * The weather cull tier, cycled by {@link #next()}
     * (vanilla -> minimal -> off -> vanilla).
     */
    public enum WeatherMode {
        VANILLA,
        MINIMAL,
        OFF;

        /**
         * Parse a persisted weather mode, defaulting to {@link #MINIMAL} for any
         * unknown or null value.
         *
         * @param raw persisted serialized name
         * @return the matching mode, or {@link #MINIMAL} if unrecognised
         */
        public static WeatherMode parse(String raw) {
            if (raw == null) {
                return MINIMAL;
            }
            String trimmed = raw.trim().toUpperCase(Locale.ROOT);
            for (WeatherMode mode : values()) {
                if (mode.name().equals(trimmed)) {
                    return mode;
                }
            }
            return MINIMAL;
        }

        /** @return the next tier in the cycle (vanilla -> minimal -> off -> vanilla) */
        public WeatherMode next() {
            return switch (this) {
                case VANILLA -> MINIMAL;
                case MINIMAL -> OFF;
                case OFF -> VANILLA;
            };
        }
    }

    // The AFK timeout is an int (not a flag) so it has its own atomic.
    private static final AtomicInteger AFK_TIMEOUT_SECONDS =
            new AtomicInteger(DEFAULT_AFK_TIMEOUT_SECONDS);

    // The weather mode is an enum (not a flag) so it has its own atomic ref.
    private static final AtomicReference<WeatherMode> WEATHER_MODE =
            new AtomicReference<>(WeatherMode.MINIMAL);

    private ThoriumFeatureToggles() {
    }

    /**
     * Whether a single feature is enabled.
     *
     * @param feature the feature to check
     * @return whether the feature is enabled
     */
    public static boolean isEnabled(Feature feature) {
        return feature.isEnabled();
    }

    /** Sets a feature's enable flag. */
    public static void setEnabled(Feature feature, boolean enabled) {
        feature.setEnabled(enabled);
    }

    // Thin per-feature accessors.

    public static boolean isMobFarmEnabled() {
        return Feature.MOB_FARM.isEnabled();
    }

    public static void setMobFarmEnabled(boolean enabled) {
        Feature.MOB_FARM.setEnabled(enabled);
    }

    public static boolean isStorageItemFramesEnabled() {
        return Feature.STORAGE_ITEM_FRAMES.isEnabled();
    }

    public static void setStorageItemFramesEnabled(boolean enabled) {
        Feature.STORAGE_ITEM_FRAMES.setEnabled(enabled);
    }

    public static boolean isElytraSmootherEnabled() {
        return Feature.ELYTRA_SMOOTHER.isEnabled();
    }

    public static void setElytraSmootherEnabled(boolean enabled) {
        Feature.ELYTRA_SMOOTHER.setEnabled(enabled);
    }

    public static boolean isAfkEcoEnabled() {
        return Feature.AFK_ECO.isEnabled();
    }

    public static void setAfkEcoEnabled(boolean enabled) {
        Feature.AFK_ECO.setEnabled(enabled);
    }

    public static boolean isStutterAlertEnabled() {
        return Feature.STUTTER_ALERT.isEnabled();
    }

    public static void setStutterAlertEnabled(boolean enabled) {
        Feature.STUTTER_ALERT.setEnabled(enabled);
    }

    // --- Explosion shield ------------------------------------------------

    public static boolean isExplosionShieldEnabled() {
        return Feature.EXPLOSION_SHIELD.isEnabled();
    }

    public static void setExplosionShieldEnabled(boolean enabled) {
        Feature.EXPLOSION_SHIELD.setEnabled(enabled);
    }

    // --- Ultra-low-latency reflex ---------------------------------------

    public static boolean isReflexEnabled() {
        return Feature.REFLEX.isEnabled();
    }

    public static void setReflexEnabled(boolean enabled) {
        Feature.REFLEX.setEnabled(enabled);
    }

    // --- Clean-water fog -------------------------------------------------

    /**
     * @return whether the clean-water-fog feature is enabled
     */
    public static boolean isCleanWaterFogEnabled() {
        return Feature.CLEAN_WATER_FOG.isEnabled();
    }

    public static void setCleanWaterFogEnabled(boolean enabled) {
        Feature.CLEAN_WATER_FOG.setEnabled(enabled);
    }

    // --- AFK idle timeout (not a flag) ----------------------------------

    /** @return the AFK idle timeout in seconds */
    public static int getAfkTimeoutSeconds() {
        return AFK_TIMEOUT_SECONDS.get();
    }

    /**
     * Sets the AFK idle timeout, clamped to {@code [MIN, MAX]} seconds.
     *
     * @param seconds desired timeout in seconds
     */
    public static void setAfkTimeoutSeconds(int seconds) {
        AFK_TIMEOUT_SECONDS.set(Math.min(MAX_AFK_TIMEOUT_SECONDS,
                Math.max(MIN_AFK_TIMEOUT_SECONDS, seconds)));
    }

    // --- Weather cull mode (a behaviour tier, not a flag) ----------------

    /** @return the current weather cull tier */
    public static WeatherMode getWeatherMode() {
        return WEATHER_MODE.get();
    }

    /**
     * Sets the weather cull tier. Null is treated as a no-op.
     *
     * @param mode the tier to apply
     */
    public static void setWeatherMode(WeatherMode mode) {
        if (mode != null) {
            WEATHER_MODE.set(mode);
        }
    }

    /**
     * Resets every toggle, the AFK timeout and the weather mode to their
     * defaults (all enabled, default timeout, minimal weather). {@code wired}
     * state is untouched.
     */
    public static void resetToDefaults() {
        for (Feature feature : Feature.values()) {
            feature.setEnabled(true);
        }
        AFK_TIMEOUT_SECONDS.set(DEFAULT_AFK_TIMEOUT_SECONDS);
        WEATHER_MODE.set(WeatherMode.MINIMAL);
    }

    /**
     * Clears the {@code wired} flag of every toggle. Test aid.
     */
    public static void resetWiredForTests() {
        for (Feature feature : Feature.values()) {
            feature.wired = false;
        }
    }
}
