package dev.alvizo.texture;

import static dev.alvizo.texture.ThoriumTextureThrottler.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.gui.ThoriumSettingRows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThoriumTextureThrottlerTest {

    @BeforeEach
    void reset() {
        // The divider, the switch and the counters are static, so each test starts at 2x with zero
        // counts.
        setEnabled(true);
        setThrottleDivider(2);
        resetStats();
    }

    private static ThoriumSettingRows.Spec row() {
        return ThoriumSettingRows.performanceRows(false).stream()
                .filter(r -> r.title().equals("Animated Texture Throttler")).findFirst().orElseThrow();
    }

    /** Atlas uploads that go ahead out of {@code calls}, as the texture mixin asks. */
    private static int uploads(int calls, boolean extreme) {
        int done = 0;
        for (int i = 0; i < calls; i++) {
            if (shouldUploadTexture("atlas", extreme)) {
                done++;
            }
        }
        return done;
    }

    // Animated texture throttler - row set to 4x lets one atlas upload in four through
    @Test
    void rowDividerThrottlesAtlasUploads() {
        ThoriumSettingRows.Spec row = row();
        // One click from the default 2x moves the row to 4x.
        row.onClick().run(s -> { });
        assertEquals("4x Rate", row.status().get());
        // At 4x, 12 calls give 12 / 4 = 3 uploads; the other 9 count as skipped, and all 12 count
        // as total.
        assertEquals(3, uploads(12, false));
        assertEquals(12, getTotalUploads());
        assertEquals(9, getSkippedUploads());
    }

    // The row cycles 2x -> 4x -> 8x -> OFF -> 2x; OFF passes every upload
    @Test
    void rowCycleAndOff() {
        ThoriumSettingRows.Spec row = row();
        row.onClick().run(s -> { });
        row.onClick().run(s -> { });
        assertEquals("8x Rate", row.status().get());
        row.onClick().run(s -> { });
        assertEquals("OFF", row.status().get());
        assertEquals(5, uploads(5, false));
        assertEquals(0, getSkippedUploads());
        row.onClick().run(s -> { });
        assertEquals("2x Rate", row.status().get());
    }

    // Extreme mode keeps every 4th upload whatever the divider; divider floor is 1
    @Test
    void extremeModeAndDividerFloor() {
        setThrottleDivider(8);
        // Extreme mode keeps every 4th upload, so 8 calls give 2 even with the divider at 8.
        assertEquals(2, uploads(8, true));
        // A divider below 1 is raised to 1, which passes every upload.
        setThrottleDivider(0);
        assertEquals(1, getThrottleDivider());
        assertEquals(5, uploads(5, false));
    }
}
