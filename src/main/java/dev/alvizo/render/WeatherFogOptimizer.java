package dev.alvizo.render;

import dev.alvizo.core.ThoriumFeatureToggles;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Decides how a frame should treat rain, snow and underwater fog, and keeps
 * score about what those decisions cost or saved.
 *
 * <p>Rain, snow and splash particles are not free, and if you play somewhere
 * wet you can spend a real share of every frame on them. On a weak machine
 * each one is welcome to give its frame time back.</p>
 *
 * <p>This class answers three questions for the rest of the mod. Whether
 * precipitation should be drawn at all. Whether splash particles should be
 * emitted. And what range underwater fog should be allowed to use.</p>
 */
public final class WeatherFogOptimizer {

    /**
     * The furthest a water fog is ever allowed to reach.
     *
     * <p>Capping this stops deep water from collapsing into a blank teal
     * wall.</p>
     */
    public static final float WATER_FOG_END_MAX = 48.0f;

    /**
     * The furthest a distance fog's band may stretch.
     *
     * <p>Distance fog has no fixed ceiling like water does, because fog depth
     * is a view-distance setting. What it has instead is a band, the distance
     * over which the world fades out. Capping that band keeps the fade short
     * and the terrain in front of it sharp.</p>
     */
    public static final float DISTANCE_FOG_BAND_MAX = 24.0f;

    // Every counter this class owns lives here and nowhere else, read back
    // through the accessors below.
    private static final AtomicLong SPLASH_SUPPRESSED = new AtomicLong();
    private static final AtomicLong PRECIPITATION_SKIPPED = new AtomicLong();
    private static final AtomicLong FOG_CLAMPS = new AtomicLong();

    private WeatherFogOptimizer() {
    }

    /**
     * A fog range, after any clamping has been applied.
     *
     * @param start distance at which the fog begins to hide the world
     * @param end   distance at which everything is fully hidden
     */
    public record FogRange(float start, float end) {
    }

    /**
     * Which weather mode the player has chosen.
     *
     * <p>Read from the live toggle, so flipping the setting takes effect on
     * the very next frame.</p>
     */
    public static ThoriumFeatureToggles.WeatherMode mode() {
        return ThoriumFeatureToggles.getWeatherMode();
    }

    /**
     * Whether the level renderer should draw rain and snow this frame.
     *
     * <p>False only when the weather mode is {@code OFF}. {@code REDUCED}
     * still draws rain and snow.</p>
     */
    public static boolean shouldRenderPrecipitation() {
        return mode() != ThoriumFeatureToggles.WeatherMode.OFF;
    }

    /**
     * Whether splash particles should be emitted for precipitation.
     *
     * <p>Impacts are the expensive part. There can be hundreds of them in
     * flight at once, and each one is a particle that has to be simulated and
     * drawn. They are the first thing we mute in {@code REDUCED} mode.</p>
     */
    public static boolean shouldRenderSplashParticles() {
        return mode() == ThoriumFeatureToggles.WeatherMode.VANILLA;
    }

    /**
     * Clamps an underwater fog range so it can never become an opaque wall.
     *
     * <p>Capping the end at {@link #WATER_FOG_END_MAX} keeps the tint but
     * keeps the visibility.</p>
     *
     * <p>When the toggle is off, or the incoming range is not sane, the range
     * is returned untouched and vanilla behaves exactly as it always has.</p>
     *
     * @param start the fog start vanilla asked for
     * @param end   the fog end vanilla asked for
     * @return the range the fog should actually render with
     */
    public static FogRange clampUnderwaterFog(final float start, final float end) {
        if (!ThoriumFeatureToggles.isCleanWaterFogEnabled()) {
            return new FogRange(start, end);
        }
        if (!isUsable(start) || !isUsable(end) || end <= start) {
            return new FogRange(start, end);
        }

        final float clampedStart = Math.max(start, 0.0f);
        final float clampedEnd = Math.min(end, WATER_FOG_END_MAX);

        if (clampedStart >= clampedEnd) {
            // Never invert the range. If clamping would place the fog's start
            // at or past its end, leave vanilla completely alone rather than
            // hand the shader something it cannot render.
            return new FogRange(start, end);
        }
        return new FogRange(clampedStart, clampedEnd);
    }

    /**
     * Clamps a distance fog range by shortening its band.
     *
     * <p>We keep the {@code end} and pull the {@code start} in, so the band
     * is never wider than {@link #DISTANCE_FOG_BAND_MAX}.</p>
     *
     * @param start the fog start vanilla asked for
     * @param end   the fog end vanilla asked for
     * @return the range the fog should actually render with
     */
    public static FogRange clampDistanceFog(final float start, final float end) {
        if (!ThoriumFeatureToggles.isCleanWaterFogEnabled()) {
            return new FogRange(start, end);
        }
        if (!isUsable(start) || !isUsable(end) || end <= start) {
            return new FogRange(start, end);
        }

        final float band = end - start;
        if (band <= DISTANCE_FOG_BAND_MAX) {
            return new FogRange(start, end);
        }

        // An end inside the band would push the new start to zero or below,
        // so leave such a range alone.
        if (end <= DISTANCE_FOG_BAND_MAX) {
            return new FogRange(start, end);
        }
        return new FogRange(end - DISTANCE_FOG_BAND_MAX, end);
    }

    /**
     * Clamps a distance fog band on its own.
     *
     * @param band the fog distance vanilla asked for
     * @return the band the fog should actually use
     */
    public static float clampDistanceFogBand(final float band) {
        if (!ThoriumFeatureToggles.isCleanWaterFogEnabled()) {
            return band;
        }
        if (!isUsable(band) || band <= DISTANCE_FOG_BAND_MAX) {
            return band;
        }
        return DISTANCE_FOG_BAND_MAX;
    }

    private static boolean isUsable(final float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * Marks the clean water fog feature as wired.
     */
    public static void install() {
        ThoriumFeatureToggles.Feature.CLEAN_WATER_FOG.markWired();
    }

    /**
     * Called when a splash impact is dropped because of the weather mode.
     */
    public static void recordSplashSuppressed() {
        SPLASH_SUPPRESSED.incrementAndGet();
    }

    /**
     * Called when the level renderer skips a precipitation pass.
     */
    public static void recordPrecipitationSkipped() {
        PRECIPITATION_SKIPPED.incrementAndGet();
    }

    /**
     * Called when a fog range is clamped. Counted as calls, not distinct
     * frames.
     */
    public static void recordFogClamp() {
        FOG_CLAMPS.incrementAndGet();
    }

    /**
     * The number of splash particles this run kept out of the particle engine.
     *
     * <p>Each one is a particle that was never simulated and never drawn.</p>
     */
    public static long getSplashParticlesSuppressed() {
        return SPLASH_SUPPRESSED.get();
    }

    /**
     * The number of precipitation passes the level renderer skipped.
     *
     * <p>Counted once per pass rather than once per frame.</p>
     */
    public static long getPrecipitationPassesSkipped() {
        return PRECIPITATION_SKIPPED.get();
    }

    /**
     * The number of times a fog range was clamped.
     *
     * <p>See {@link #recordFogClamp()} for what counts as a call here. This is
     * the number to cite when asking whether the fog is actually running, as
     * opposed to merely installed.</p>
     */
    public static long getFogClampsApplied() {
        return FOG_CLAMPS.get();
    }

    /**
     * One line describing what weather activity the mod has avoided, for the
     * metrics command.
     *
     * <p>Each counter is reported separately, so no number quietly double
     * counts another.</p>
     *
     * @return a player facing description of eliminated weather and fog cost
     */
    public static String describeActivity() {
        return mode()
                + " weather, "
                + SPLASH_SUPPRESSED.get() + " splash particles dropped, "
                + PRECIPITATION_SKIPPED.get() + " precipitation passes skipped, "
                + FOG_CLAMPS.get() + " fog ranges clamped";
    }

    /**
     * One line describing the water and distance fog interventions.
     *
     * @return a compact fog status summary
     */
    public static String describeFogActivity() {
        return FOG_CLAMPS.get() + " fog ranges clamped, "
                + (ThoriumFeatureToggles.isCleanWaterFogEnabled()
                        ? "enabled" : "disabled by the player");
    }

    /**
     * Clears the counters. Test harness only.
     */
    public static void resetForTests() {
        SPLASH_SUPPRESSED.set(0L);
        PRECIPITATION_SKIPPED.set(0L);
        FOG_CLAMPS.set(0L);
    }
}
