/*
 * Exercises WeatherFogOptimizer through the Weather Rendering settings row and its fog clamp
 * helpers. Clicking the row advances the weather mode, and the test checks how each mode gates
 * splash particles and precipitation. The clamps are then checked on ordinary, negative, NaN,
 * infinite and inverted ranges, and with Clean Water & Fast Fog off. The toggles are set through
 * static calls, so they are reset to defaults after each test.
 */
package dev.alvizo.render;

import static dev.alvizo.render.WeatherFogOptimizer.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.gui.ThoriumSettingRows;
import dev.alvizo.render.WeatherFogOptimizer.FogRange;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WeatherFogOptimizerTest {

    @AfterEach
    void restoreDefaults() {
        ThoriumFeatureToggles.resetToDefaults();
    }

    // Weather and fog
    @Test
    void weatherRowDropsSplashesThenPrecipitationAndFogIsClamped() {
        ThoriumSettingRows.Spec weather = ThoriumSettingRows.advancedRows().stream()
                .filter(r -> r.title().equals("Weather Rendering")).findFirst().orElseThrow();
        // The default MINIMAL mode drops splashes but keeps precipitation.
        assertEquals("MINIMAL", weather.status().get());
        assertFalse(shouldRenderSplashParticles());
        assertTrue(shouldRenderPrecipitation());

        // onClick is run with a no-op callback; one click moves MINIMAL to OFF.
        weather.onClick().run(s -> { });
        assertEquals("OFF", weather.status().get());
        assertFalse(shouldRenderPrecipitation());

        weather.onClick().run(s -> { });
        assertEquals("VANILLA", weather.status().get());
        assertTrue(shouldRenderPrecipitation());
        assertTrue(shouldRenderSplashParticles());

        // The ranges the fog mixins pass: underwater (environmental) and distance fog.
        assertEquals(new FogRange(0f, WATER_FOG_END_MAX), clampUnderwaterFog(0f, 96f));
        // A start of 100 is raised to 168, leaving a 24-unit band before the unchanged end of 192.
        assertEquals(new FogRange(168f, 192f), clampDistanceFog(100f, 192f));
    }

    // Water fog clamp lifts a negative start, never inverts, ignores unusable ranges
    @Test
    void waterFogClampRules() {
        // A negative start is lifted to 0 and the end of 96 is cut to 48.
        assertEquals(new FogRange(0f, 48f), clampUnderwaterFog(-8f, 96f));
        // The end cap would fall below the start of 50, so the range is left as it is instead of
        // inverted.
        assertEquals(new FogRange(50f, 100f), clampUnderwaterFog(50f, 100f));
        // NaN, infinite and already inverted ranges come back unchanged.
        assertEquals(new FogRange(Float.NaN, 96f), clampUnderwaterFog(Float.NaN, 96f));
        assertEquals(new FogRange(0f, Float.POSITIVE_INFINITY), clampUnderwaterFog(0f, Float.POSITIVE_INFINITY));
        assertEquals(new FogRange(96f, 0f), clampUnderwaterFog(96f, 0f));
    }

    // Distance fog keeps narrow bands and ends inside the band; the legacy band is capped
    @Test
    void distanceFogClampRules() {
        // A band of 10 is narrower than the clamp would make it, so it is kept.
        assertEquals(new FogRange(100f, 110f), clampDistanceFog(100f, 110f));
        assertEquals(new FogRange(-10f, 20f), clampDistanceFog(-10f, 20f));
        // A legacy band of 40 is cut to DISTANCE_FOG_BAND_MAX, while 10 passes through.
        assertEquals(DISTANCE_FOG_BAND_MAX, clampDistanceFogBand(40f));
        assertEquals(10f, clampDistanceFogBand(10f));
    }

    // With Clean Water & Fast Fog off every fog range stays vanilla
    @Test
    void cleanFogToggleOffLeavesVanillaFog() {
        // The AfterEach reset turns this toggle back on for the other tests.
        ThoriumFeatureToggles.setCleanWaterFogEnabled(false);
        assertEquals(new FogRange(0f, 96f), clampUnderwaterFog(0f, 96f));
        assertEquals(new FogRange(100f, 192f), clampDistanceFog(100f, 192f));
        assertEquals(40f, clampDistanceFogBand(40f));
    }
}
