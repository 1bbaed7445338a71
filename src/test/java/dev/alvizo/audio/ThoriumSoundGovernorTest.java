/*
 * Tests the sound governor's shouldSuppressSound, which can refuse a sound or lower its volume. A
 * repeat of the same sound id in the same block within a short window is suppressed. A sound
 * placed in a dense mob-farm cell plays at reduced volume. Relative sounds, and all sounds while
 * the governor is off, pass untouched. The suppression and dampening counters are static and
 * cumulative, so each test records them first and checks the change.
 */
package dev.alvizo.audio;

import static dev.alvizo.audio.ThoriumSoundGovernor.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.anim.MobFarmOptimizer;
import dev.alvizo.gui.ThoriumSettingRows;
import dev.alvizo.mixin.core.AbstractSoundInstanceAccessor;

import net.minecraft.class_1113;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThoriumSoundGovernorTest {

    /** A positioned sound whose volume the governor can write, as the accessor mixin allows. */
    static final class TestSound extends AbstractSoundInstance implements class_1113, AbstractSoundInstanceAccessor {
        private final Object id;
        private final boolean relative;
        private final double x, y, z;

        TestSound(Object id, boolean relative, double x, double y, double z) {
            this.id = id;
            this.relative = relative;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override public Object method_4775() { return id; }
        @Override public boolean method_4787() { return relative; }
        @Override public double method_4784() { return x; }
        @Override public double method_4779() { return y; }
        @Override public double method_4778() { return z; }
        /**
         * Writes the inherited volume field that getVolume reads, so a dampened volume can be
         * seen; an untouched sound reads 1.0.
         */
        @Override public void thorium$setVolume(float volume) { this.volume = volume; }
    }

    /** A dense zombie farm in the cell of (100..105, 100..105), fed as the mob-farm mixins feed it. */
    @BeforeAll
    static void buildMobFarm() {
        // Using <= observes one mob more than CLUSTER_THRESHOLD, the least count that exceeds it;
        // they sit 0.2 blocks apart from x = 101.
        for (int i = 0; i <= MobFarmOptimizer.CLUSTER_THRESHOLD; i++) {
            LivingEntity mob = new LivingEntity("minecraft:zombie");
            mob.setPos(101 + i * 0.2, 64, 101);
            MobFarmOptimizer.observe(mob.getType(), mob.getX(), mob.getZ(), MobFarmOptimizer.isExemptEntity(mob));
        }
        // Closing the frame makes the cell count as dense for every test in the class.
        MobFarmOptimizer.beginFrame();
    }

    // Sound engine governor - duplicate suppressed, farm sound dampened, both counted
    @Test
    void duplicateSuppressedAndFarmSoundDampened() {
        long suppressed = getSoundsSuppressed();
        long dampened = getClusterSoundsDampened();
        TestSound first = new TestSound("block.stone.break", false, 10.2, 64, 10.7);
        assertFalse(shouldSuppressSound(first));
        // (10.8, 64.5, 10.1) falls in the same block, (10, 64, 10), as the first break, so this
        // second break is suppressed.
        assertTrue(shouldSuppressSound(new TestSound("block.stone.break", false, 10.8, 64.5, 10.1)));
        assertEquals(suppressed + 1, getSoundsSuppressed());
        // Suppressing the duplicate leaves the first sound at full volume.
        assertEquals(1.0f, first.getVolume());

        TestSound moan = new TestSound("entity.zombie.ambient", false, 102, 65, 103);
        assertFalse(shouldSuppressSound(moan));
        // (102, 65, 103) lies in the farm cell, so the moan still plays but at volume 0.3 and is
        // counted once.
        assertEquals(0.3f, moan.getVolume());
        assertEquals(dampened + 1, getClusterSoundsDampened());
    }

    // Other id, other block, a neighbouring cell and a repeat after the window play unchanged
    @Test
    void otherSoundsLeftAlone() throws InterruptedException {
        long suppressed = getSoundsSuppressed();
        long dampened = getClusterSoundsDampened();
        assertFalse(shouldSuppressSound(new TestSound("entity.cow.ambient", false, 300.5, 64, 300.5)));
        // A different id at the same block and the same id one block over at x = 301 are separate
        // sounds.
        assertFalse(shouldSuppressSound(new TestSound("entity.cow.hurt", false, 300.5, 64, 300.5)));
        assertFalse(shouldSuppressSound(new TestSound("entity.cow.ambient", false, 301.5, 64, 300.5)));
        // x = 106 lies past the farm cell's 100..105 range, so this zombie sound keeps full
        // volume.
        TestSound nextCell = new TestSound("entity.zombie.ambient", false, 106, 65, 103);
        assertFalse(shouldSuppressSound(nextCell));
        assertEquals(1.0f, nextCell.getVolume());
        // The repeat below plays again only because the duplicate window is shorter than this 60
        // ms wait.
        Thread.sleep(60);
        assertFalse(shouldSuppressSound(new TestSound("entity.cow.ambient", false, 300.5, 64, 300.5)));
        assertEquals(suppressed, getSoundsSuppressed());
        assertEquals(dampened, getClusterSoundsDampened());
    }

    // Relative sounds and a governor switched off by its row pass untouched
    @Test
    void relativeSoundsAndDisabledGovernorPassEverything() {
        long suppressed = getSoundsSuppressed();
        long dampened = getClusterSoundsDampened();
        TestSound click = new TestSound("ui.button.click", true, 102, 65, 102);
        assertFalse(shouldSuppressSound(click));
        // A relative sound is neither suppressed as a repeat nor dampened, even at farm-cell
        // coordinates.
        assertFalse(shouldSuppressSound(click));
        assertEquals(1.0f, click.getVolume());

        ThoriumSettingRows.Spec row = ThoriumSettingRows.advancedRows().stream()
                .filter(r -> r.title().equals("Sound Engine Governor")).findFirst().orElseThrow();
        row.onClick().run(s -> { });
        assertEquals("OFF", row.status().get());
        try {
            // The pop is inside the farm cell and is played twice, yet with the governor off it is
            // neither suppressed nor dampened.
            TestSound pop = new TestSound("block.lava.pop", false, 102, 64, 104);
            assertFalse(shouldSuppressSound(pop));
            assertFalse(shouldSuppressSound(pop));
            assertEquals(1.0f, pop.getVolume());
        } finally {
            row.onClick().run(s -> { });
        }
        assertTrue(isEnabled());
        assertEquals(suppressed, getSoundsSuppressed());
        assertEquals(dampened, getClusterSoundsDampened());
    }
}
