package dev.alvizo.input;

import static dev.alvizo.input.ThoriumReflexController.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.core.ThoriumFeatureToggles;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThoriumReflexControllerTest {

    @BeforeEach
    void reset() {
        // Controller state and the Reflex toggle are static, and gateAndPumpFailure turns Reflex
        // off, so both are reset before every test.
        resetForTests();
        ThoriumFeatureToggles.setReflexEnabled(true);
    }

    // Reflex late input - install, then the calls ReflexInputMixin makes
    @Test
    void installedReflexRecordsLateSamples() {
        install();
        assertTrue(ThoriumFeatureToggles.Feature.REFLEX.isWired());
        assertTrue(shouldSample(true));
        assertTrue(pumpEvents());
        recordLateSample(3.0, -4.0);
        assertEquals(1, getLateSamples());
        assertEquals(1, getFreshInputFrames());
        // Recovered pixels add the absolute deltas: |3| + |-4| = 7, not the straight-line distance
        // of 5.
        assertEquals(7.0, getRecoveredPixels(), 1e-9);
        assertEquals("1 late samples, 1 with fresh input, 7.0px applied one frame earlier", describeActivity());
    }

    // Sampling needs a backend, focus and the feature; a throwing pump is contained
    @Test
    void gateAndPumpFailure() {
        // Nothing is installed yet, so there is no backend and both sampling and pumping refuse.
        assertFalse(shouldSample(true));
        assertFalse(pumpEvents());

        installPump(() -> { throw new IllegalStateException("no events"); });
        assertTrue(shouldSample(true));
        assertFalse(shouldSample(false));
        // The pump throws; pumpEvents reports false instead of letting the exception escape.
        assertFalse(pumpEvents());

        ThoriumFeatureToggles.setReflexEnabled(false);
        assertFalse(shouldSample(true));
        installPump(null);
        assertFalse(isPumpInstalled());
    }

    // Motion at or below the epsilon is a late sample but not fresh input
    @Test
    void tinyMotionIsNotFreshInput() {
        recordLateSample(0.004, -0.005);
        assertEquals(1, getLateSamples());
        assertEquals(0, getFreshInputFrames());
        assertEquals(0.0, getRecoveredPixels());
    }
}
