/*
 * Checks that the mob-farm optimizer spots a dense cell of one species and that the animation LOD
 * then throttles it. The optimizer's state is static and shared, so each test first clears its
 * metrics and republishes the camera. Tests feed positions with observe and close the frame with
 * beginFrame. The asserts show density is judged from the frame that beginFrame closes, so a
 * cluster only takes effect from the following frame. Distance-tier skipping is counted per frame
 * that ThoriumEntityLodThrottler.onFrame advances.
 */
package dev.alvizo.anim;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.frame.ThoriumFrameContext;
import dev.alvizo.mixin.legacy.LegacyEntityLodMixin;

import java.lang.reflect.Method;

import net.minecraft.class_10042;
import net.minecraft.class_583;
import net.minecraft.class_746;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MobFarmOptimizerTest {
    /**
     * Species are compared as plain keys, so zombie and skeleton counts stay apart even inside one
     * cell.
     */
    private static final Object ZOMBIE = "minecraft:zombie";
    private static final Object SKELETON = "minecraft:skeleton";

    @BeforeEach
    void reset() {
        MobFarmOptimizer.resetMetrics();
        // The camera sits at (12, 64, 2), a short way from the farm cell, so focus-radius checks
        // start from a known point.
        AsyncOcclusionCuller.publishCamera(12, 64, 2, null);
    }

    /** Observes n mobs of one species in the cell (10..15, 10..15), then ends the frame. */
    private static void farmFrame(Object species, int n) {
        // x runs through 10..14 and z rises 0.9 every five mobs; for n = 16 the z rows are 10,
        // 10.9, 11.8 and 12.7, all in the cell that holds (12, 12).
        for (int i = 0; i < n; i++) MobFarmOptimizer.observe(species, 10 + i % 5, 10 + (i / 5) * 0.9, false);
        // Closes the frame, so the cell's density reflects the mobs observed just above.
        MobFarmOptimizer.beginFrame();
    }

    // Mob farm optimizer and entity animation LOD - a dense cluster is detected and its mobs'
    // animations run one frame in three through the legacy model redirect
    @Test
    void denseFarmDetectedAndAnimationsThrottled() throws Exception {
        // An anonymous subclass gives the redirect an instance to be called on.
        LegacyEntityLodMixin hook = new LegacyEntityLodMixin() {};
        // The redirect is reached by reflection and called the way the woven model code would call
        // it.
        Method redirect = LegacyEntityLodMixin.class.getDeclaredMethod(
                "thorium$throttleLivingEntityAnimation", class_583.class, Object.class);
        redirect.setAccessible(true);
        class_583<?> model = new class_583<>();

        LivingEntity[] mobs = new LivingEntity[20];
        class_10042[] states = new class_10042[20];
        for (int i = 0; i < 20; i++) {
            class_10042 st = states[i] = new class_10042();
            (mobs[i] = new LivingEntity(ZOMBIE)).setPos(st.field_53325 = 10 + i % 5, st.field_53326 = 64,
                    st.field_53327 = 10 + (i / 5) * 0.9);
            st.field_58171 = ZOMBIE;
            // The squared distance to the camera is computed once and stored in the render state
            // that is passed to the redirect.
            st.field_53332 = MobFarmOptimizer.distanceSqToCamera(st.field_53325, 64, st.field_53327);
        }
        int[] perFrame = new int[4];
        for (int frame = 0; frame < 4; frame++) {
            int before = model.animated();
            // Each loop pass opens a world frame before the mobs are observed, so the observations
            // of one pass decide throttling in the next.
            ThoriumFrameContext.beginWorldFrame(12, 64, 2, null, null);
            for (int i = 0; i < 20; i++) {
                MobFarmOptimizer.observe(mobs[i].getType(), mobs[i].getX(), mobs[i].getZ(),
                        MobFarmOptimizer.isExemptEntity(mobs[i]));
                redirect.invoke(hook, model, states[i]);
            }
            // model.animated() counts real animation calls, so this difference is the number of
            // mobs animated in this frame.
            perFrame[frame] = model.animated() - before;
        }
        assertEquals(20, perFrame[0], "first frame: no cluster known yet");
        // Over frames 1..3 there are 60 redirect calls; 20 animate, one per mob, and 40 are
        // skipped, which is the count asserted below.
        assertEquals(20, perFrame[1] + perFrame[2] + perFrame[3], "then each mob animates once in three frames");
        assertTrue(MobFarmOptimizer.isDenseCell(12, 12));
        // The counter rises when a cell becomes dense, not on each frame it stays dense.
        assertEquals(1, MobFarmOptimizer.getClustersDetected(), "one crossing, not one per frame");
        assertEquals(40, MobFarmOptimizer.getAnimationsSkipped());
    }

    // Cluster rules - more than 15 of one species, species kept apart, exempt mobs and the focus radius
    // never throttled, feature toggle off
    @Test
    void clusterThresholdSpeciesExemptionFocusAndToggle() {
        // With the camera at z = 9, z = 14 is 5 blocks away, past the focus radius, while z = 11
        // is 2 blocks away and inside it.
        AsyncOcclusionCuller.publishCamera(12, 64, 9, null);
        farmFrame(ZOMBIE, 15);
        // Fifteen of one species stays below the threshold; it takes more than 15.
        assertFalse(MobFarmOptimizer.isDenseCell(12, 12), "15 is not dense");
        for (int i = 0; i < 8; i++) MobFarmOptimizer.observe(SKELETON, 11, 11, false);
        farmFrame(ZOMBIE, 8);
        // Sixteen mobs in total, but no single species passes 15, so the cell is not dense.
        assertFalse(MobFarmOptimizer.isDenseCell(12, 12), "8 + 8 of two species is not dense");
        farmFrame(ZOMBIE, 16);
        assertTrue(MobFarmOptimizer.isDenseCell(12, 12));

        int skipped = 0;
        for (int f = 0; f < 3; f++) {
            // The arguments are the same each pass; only the frame advanced by farmFrame changes,
            // and two of the three frames throttle.
            if (MobFarmOptimizer.shouldThrottle(ZOMBIE, 12, 64, 14, 7)) skipped++;
            assertFalse(MobFarmOptimizer.shouldThrottle(ZOMBIE, 12, 64, 11, 7), "within 4 blocks of the camera");
            farmFrame(ZOMBIE, 16);
        }
        assertEquals(2, skipped);

        // An instance of class_746 counts as exempt.
        assertTrue(MobFarmOptimizer.isExemptEntity(new class_746()));
        // One exempt observation in the cell blocks throttling for every mob in that cell during
        // the following frame.
        MobFarmOptimizer.observe(ZOMBIE, 12, 12, true);
        farmFrame(ZOMBIE, 16);
        for (int f = 0; f < 3; f++) {
            assertFalse(MobFarmOptimizer.shouldThrottle(ZOMBIE, 12, 64, 14, f), "cell holds an exempt mob");
        }

        // The toggle is static, so it is restored in finally to keep other tests unaffected.
        ThoriumFeatureToggles.setMobFarmEnabled(false);
        try {
            assertFalse(MobFarmOptimizer.isDenseCell(12, 12));
        } finally {
            ThoriumFeatureToggles.setMobFarmEnabled(true);
        }
    }

    /**
     * Advances the throttler's frame eight times and counts skips at one distance, passing it
     * squared as shouldSkipAnimation expects.
     */
    private static int skippedOf(double distance, boolean special) {
        int skipped = 0;
        for (int f = 0; f < 8; f++) {
            ThoriumEntityLodThrottler.onFrame();
            if (MobFarmOptimizer.shouldSkipAnimation(null, 0, 0, 0, distance * distance, 5, special)) skipped++;
        }
        return skipped;
    }

    // Distance LOD - beyond 16/32 blocks every 2nd/4th frame, 20+ blocks every 8th in extreme mode,
    // special entities and the off-switch never skip
    @Test
    void distanceLodTiersSpecialAndOffSwitch() {
        assertEquals(0, skippedOf(10, false));
        // At 20 blocks a mob animates every 2nd frame, so 4 of 8 are skipped; at 40 blocks every
        // 4th frame, so 6 of 8.
        assertEquals(4, skippedOf(20, false));
        assertEquals(6, skippedOf(40, false));
        assertEquals(0, skippedOf(40, true));
        AsyncOcclusionCuller.setExtremeFpsMode(true);
        try {
            // Extreme mode skips half the frames even at 10 blocks, and at 25 blocks it animates 1
            // frame in 8, skipping 7.
            assertEquals(4, skippedOf(10, false));
            assertEquals(7, skippedOf(25, false));
        } finally {
            AsyncOcclusionCuller.setExtremeFpsMode(false);
        }
        ThoriumEntityLodThrottler.setEnabled(false);
        try {
            assertEquals(0, skippedOf(40, false));
        } finally {
            ThoriumEntityLodThrottler.setEnabled(true);
        }
    }
}
