package dev.alvizo.particle;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.mixin.core.WeatherSplashMixin;

import java.lang.reflect.Method;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ParticleShieldTest {
    private static final ParticleType<?> FLAME = new ParticleType<>("flame");
    private static final ParticleOptions EXPLOSION = () -> ParticleTypes.EXPLOSION;
    private static final ParticleOptions FIREWORK = () -> ParticleTypes.FIREWORK;
    private static final ParticleOptions PLAIN = () -> FLAME;

    @BeforeEach
    void reset() {
        ExplosionShield.resetMetrics();
        ThoriumParticleBudget.resetWindow();
        // The camera sits at 0,64,0, so the view and distance checks below are measured from
        // there.
        AsyncOcclusionCuller.publishCamera(0, 64, 0, null);
    }

    /**
     * Counts how many of n identical spawns at one spot the filter culls.
     */
    private static int culledOf(ParticleOptions options, int n, double x, double z) {
        int culled = 0;
        for (int i = 0; i < n; i++) {
            if (ExplosionParticleFilter.shouldCullParticle(options, x, 64, z)) culled++;
        }
        return culled;
    }

    // Explosion shield and particle budget - through the core WeatherSplashMixin hook, an explosion flood
    // at one spot is cancelled once the shield caps it, while a plain particle in view still spawns
    @Test
    void addParticleHookCancelsExplosionFloodButNotPlainParticles() throws Exception {
        // An anonymous subclass gives an instance of the mixin class to call the hook on.
        WeatherSplashMixin hook = new WeatherSplashMixin() {};
        // The handler is private, so it is looked up by its full parameter list and opened with
        // setAccessible.
        Method head = WeatherSplashMixin.class.getDeclaredMethod("thorium$suppressWeatherSplash", ParticleOptions.class,
                double.class, double.class, double.class, double.class, double.class, double.class, CallbackInfo.class);
        head.setAccessible(true);

        int cancelled = 0;
        boolean firstCancelled = false;
        for (int i = 0; i < 200; i++) {
            CallbackInfo ci = new CallbackInfo();
            head.invoke(hook, EXPLOSION, 5.5, 64.5, 5.5, 0.0, 0.1, 0.0, ci);
            if (ci.isCancelled()) cancelled++;
            if (i == 0) firstCancelled = ci.isCancelled();
        }
        assertFalse(firstCancelled, "the first explosion ring is admitted");
        // 200 spawns in one cell against a cap near 48 leave about 152 cancelled; 140 leaves some
        // slack.
        assertTrue(cancelled >= 140, "flood capped near 48 per cell, cancelled " + cancelled);
        // Every cancellation through the hook is counted as a redundant cull, nothing else.
        assertEquals(cancelled, ExplosionShield.getCulledRedundant());

        CallbackInfo plain = new CallbackInfo();
        head.invoke(hook, PLAIN, 5.5, 64.5, 5.5, 0.0, 0.0, 0.0, plain);
        assertFalse(plain.isCancelled());
    }

    // Shield rules - global rate cap across cells, a new category in a flooded cell still gets its
    // first particle, priority particles out of view dropped, shield off leaves floods to the budget
    @Test
    void shieldGlobalCapPriorityOutOfViewAndOffSwitch() {
        int culled = 0;
        // 10 cells times 45 gives 450 explosions; each cell stays under its cap of 48, so only the
        // global cap of about 250 culls, roughly 200.
        for (int cell = 0; cell < 10; cell++) culled += culledOf(EXPLOSION, 45, cell, 3);
        assertTrue(ExplosionShield.getCulledOverRate() > 100, "global cap of ~250 admitted across cells");
        assertEquals(ExplosionShield.getCulledOverRate(), culled);
        // Each of the 10 cells admits exactly one priority particle.
        assertEquals(10, ExplosionShield.getPriorityAdmitted());

        // Cell 0 is flooded with explosions, but a firework is a new category there and its first
        // one passes.
        assertFalse(ExplosionParticleFilter.shouldCullParticle(FIREWORK, 0, 64, 3), "first firework in the flooded cell");
        // 100,100 lies outside the view from the camera at the origin, so even a priority particle
        // is dropped.
        assertTrue(ExplosionParticleFilter.shouldCullParticle(EXPLOSION, 100, 64, 100), "out of view");

        ThoriumFeatureToggles.setExplosionShieldEnabled(false);
        try {
            // With the shield off, 100 explosions in one cell all pass.
            assertEquals(0, culledOf(EXPLOSION, 100, 7, 7));
        } finally {
            ThoriumFeatureToggles.setExplosionShieldEnabled(true);
        }
    }

    // The window budget - plain particles past it rejected (64 in extreme mode), a new window admits
    // again, the budget off-switch admits all, and far plain particles are culled
    @Test
    void particleBudgetRejectsOverflow() {
        AsyncOcclusionCuller.setExtremeFpsMode(true);
        try {
            // The extreme-mode window holds 64, so 100 plain spawns reject 100 - 64 = 36.
            assertEquals(36, culledOf(PLAIN, 100, 2, 2));
            assertEquals(36, ThoriumParticleBudget.getRejected());
            ThoriumParticleBudget.resetWindow();
            // A fresh window has its budget back and admits again.
            assertFalse(ExplosionParticleFilter.shouldCullParticle(PLAIN, 2, 64, 2));
            ThoriumParticleBudget.setEnabled(false);
            assertEquals(0, culledOf(PLAIN, 100, 2, 2));
        } finally {
            ThoriumParticleBudget.setEnabled(true);
            AsyncOcclusionCuller.setExtremeFpsMode(false);
        }
        // 40,0 is 40 blocks from the camera, past the 32-block limit for plain particles.
        assertTrue(ExplosionParticleFilter.shouldCullParticle(PLAIN, 40, 64, 0), "beyond 32 blocks");
    }
}
