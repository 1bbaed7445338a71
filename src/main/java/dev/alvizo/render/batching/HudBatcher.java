package dev.alvizo.render.batching;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks HUD draw batches during 2D overlay rendering.
 * <p>Groups consecutive HUD draw calls by texture/shader:</p>
 * <ul>
 *   <li>Tracks currently bound texture and shader for the current HUD pass</li>
 *   <li>Counts how many draw calls were issued in each batch</li>
 *   <li>Increments a counter whenever a draw call repeats the previous state</li>
 * </ul>
 * <p>The cumulative total of saved draw calls is retrievable via
 * {@link #getDrawCallsSaved()}.</p>
 */
public final class HudBatcher {

    /** Master toggle — enabled by default. */
    private static final AtomicBoolean ENABLED = new AtomicBoolean(true);

    /** Cumulative redundant (duplicate-state) HUD draw calls across the session. */
    private static final AtomicLong DRAW_CALLS_SAVED = new AtomicLong(0);

    /** Whether we are currently inside a HUD pass. */
    private static boolean inHudPass = false;

    /** Last-bound texture ID for the current HUD pass (-1 == none). */
    private static int activeTextureId = -1;

    /** Last-bound shader program for the current HUD pass (-1 == none). */
    private static int activeShaderId = -1;

    /** Number of draw calls grouped under the current texture/shader pair. */
    private static int batchedCount = 0;

    private HudBatcher() {
    }

    /**
     * Starts tracking a new HUD rendering pass and resets per-pass state.
     * Safe to call when disabled (no-op in that case).
     */
    public static void beginHudBatch() {
        if (!ENABLED.get()) {
            return;
        }
        inHudPass = true;
        activeTextureId = -1;
        activeShaderId = -1;
        batchedCount = 0;
    }

    /**
     * Hook called for every HUD draw candidate. Groups sequential draw calls by
     * texture/shader so consecutive state-identical draws are counted as a
     * single batch.
     * <p>A "redundant batched draw" is one whose texture and shader are
     * identical to the previous draw within the same HUD pass.</p>
     *
     * @param textureId GL texture of the candidate
     * @param shaderId  GL shader program of the candidate
     * @return {@code true} if the call was a redundant (batched) draw;
     *         {@code false} otherwise (state changed, not in a HUD pass, or
     *         tracking disabled)
     */
    public static boolean onDrawCandidate(final int textureId, final int shaderId) {
        if (!inHudPass || !ENABLED.get()) {
            return false;
        }

        if (activeTextureId == textureId && activeShaderId == shaderId && batchedCount > 0) {
            // Same texture and shader as the previous HUD draw in this pass.
            batchedCount++;
            DRAW_CALLS_SAVED.incrementAndGet();
            return true;
        }

        // New texture/shader group for this batch.
        activeTextureId = textureId;
        activeShaderId = shaderId;
        batchedCount = 1;
        return false;
    }

    /**
     * Finishes the current HUD pass and clears per-pass state.
     */
    public static void endHudBatch() {
        inHudPass = false;
        activeTextureId = -1;
        activeShaderId = -1;
        batchedCount = 0;
    }

    /** @return {@code true} if redundant HUD-state tracking is active. */
    public static boolean isEnabled() {
        return ENABLED.get();
    }

    /**
     * Enables or disables the tracker. While disabled, new passes are not
     * started and draw candidates are never counted.
     *
     * @param enabled {@code true} to enable redundant-state tracking
     */
    public static void setEnabled(final boolean enabled) {
        ENABLED.set(enabled);
    }

    /**
     * @return cumulative number of HUD draw calls that repeated the previous
     *         state this session (never resets).
     */
    public static long getDrawCallsSaved() {
        return DRAW_CALLS_SAVED.get();
    }
}
