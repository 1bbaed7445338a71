package dev.alvizo.render.state;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks GL state changes to prevent redundant calls.
 * <p>Maintains a shadow copy of commonly changed GL state:</p>
 * <ul>
 *   <li>Currently bound textures (per texture unit)</li>
 *   <li>Current blend function and enable state</li>
 *   <li>Current depth test / cull state</li>
 *   <li>Current shader program</li>
 *   <li>Current active texture unit</li>
 * </ul>
 * <p>Before each GL call, checks if the requested state matches current.
 * If already applied, the caller is told to skip the call.</p>
 */
public final class GlStateTracker {
    /**
     * Only units 0 to 31 get a shadow slot; every array index and range check below is bounded by
     * this.
     */
    private static final int MAX_TEXTURE_UNITS = 32;

    /** Currently bound texture 2D ID per texture unit. */
    private static final int[] BOUND_TEXTURE_2D = new int[MAX_TEXTURE_UNITS];

    /** Current active texture unit (0-indexed). */
    private static int activeTextureUnit = 0;

    /** Current bound shader program. */
    private static int currentProgram = 0;

    /** Whether blend is currently enabled. */
    private static boolean blendEnabled = false;

    /** Current blend source factor. */
    private static int blendSrc = 0;

    /** Current blend destination factor. */
    private static int blendDst = 0;

    /** Whether depth test is enabled. */
    private static boolean depthEnabled = false;

    /** Whether backface culling is enabled. */
    private static boolean cullEnabled = false;

    // Stats
    private static final AtomicLong REDUNDANT_TEXTURE_BINDS_AVOIDED = new AtomicLong(0);
    private static final AtomicLong REDUNDANT_PROGRAMS_AVOIDED = new AtomicLong(0);
    /**
     * One counter is shared by the blend enable, blend function, depth and cull checks, so it
     * cannot tell them apart.
     */
    private static final AtomicLong REDUNDANT_STATE_CHANGES_AVOIDED = new AtomicLong(0);

    private GlStateTracker() {}

    /**
     * Checks if a texture 2D bind call should be made for the given texture ID.
     * Call this before {@code glBindTexture(GL_TEXTURE_2D, textureId)}.
     *
     * @param textureId the texture ID to bind
     * @return true if the call should be made (state changed), false if redundant (skip)
     */
    public static boolean shouldBindTexture(final int textureId) {
        // The guard keeps the array index valid; with no tracked slot the bind is always reported
        // as needed and nothing is recorded.
        if (activeTextureUnit >= 0 && activeTextureUnit < MAX_TEXTURE_UNITS) {
            if (BOUND_TEXTURE_2D[activeTextureUnit] == textureId) {
                REDUNDANT_TEXTURE_BINDS_AVOIDED.incrementAndGet();
                return false;
            }
            // The shadow is updated before the caller issues the GL call, so a true result obliges
            // the caller to make it; skipping the call leaves the shadow claiming a texture that
            // is not bound.
            BOUND_TEXTURE_2D[activeTextureUnit] = textureId;
        }
        return true;
    }

    /**
     * Checks if a glUseProgram call should be made.
     *
     * @param programId the program ID to use
     * @return true if change needed, false if already active
     */
    public static boolean shouldUseProgram(final int programId) {
        // Every shadow field starts at zero or false, so asking for program 0 before any other
        // program is reported as redundant; the same holds for texture 0 and the other defaults.
        if (currentProgram == programId) {
            REDUNDANT_PROGRAMS_AVOIDED.incrementAndGet();
            return false;
        }
        currentProgram = programId;
        return true;
    }

    /**
     * Checks if a glEnable/glDisable blend call should be made.
     *
     * @param enable true to enable blend, false to disable
     * @return true if change needed
     */
    public static boolean shouldSetBlend(final boolean enable) {
        if (blendEnabled == enable) {
            REDUNDANT_STATE_CHANGES_AVOIDED.incrementAndGet();
            return false;
        }
        blendEnabled = enable;
        return true;
    }

    /**
     * Checks if a glBlendFunc call should be made.
     *
     * @param src blend source factor
     * @param dst blend destination factor
     * @return true if change needed
     */
    public static boolean shouldSetBlendFunc(final int src, final int dst) {
        // Both factors must match to skip; a change to either one re-issues the pair, so an
        // unchanged src with a new dst still returns true.
        if (blendSrc == src && blendDst == dst) {
            REDUNDANT_STATE_CHANGES_AVOIDED.incrementAndGet();
            return false;
        }
        blendSrc = src;
        blendDst = dst;
        return true;
    }

    /**
     * Checks if a glEnable/glDisable depth test call should be made.
     *
     * @param enable true to enable depth test
     * @return true if change needed
     */
    public static boolean shouldSetDepth(final boolean enable) {
        if (depthEnabled == enable) {
            REDUNDANT_STATE_CHANGES_AVOIDED.incrementAndGet();
            return false;
        }
        depthEnabled = enable;
        return true;
    }

    /**
     * Checks if a glEnable/glDisable cull face call should be made.
     *
     * @param enable true to enable face culling
     * @return true if change needed
     */
    public static boolean shouldSetCull(final boolean enable) {
        if (cullEnabled == enable) {
            REDUNDANT_STATE_CHANGES_AVOIDED.incrementAndGet();
            return false;
        }
        cullEnabled = enable;
        return true;
    }

    /**
     * Sets the active texture unit in the tracker (call after glActiveTexture).
     * Units outside the tracked range are ignored.
     *
     * @param unit the texture unit (0-indexed)
     */
    public static void setActiveTextureUnit(final int unit) {
        // Keeps activeTextureUnit a valid index into BOUND_TEXTURE_2D; an out-of-range unit leaves
        // the previous unit as the active one in the shadow.
        if (unit >= 0 && unit < MAX_TEXTURE_UNITS) {
            activeTextureUnit = unit;
        }
    }

    /** @return redundant texture binds avoided count */
    public static long getRedundantTextureBindsAvoided() {
        return REDUNDANT_TEXTURE_BINDS_AVOIDED.get();
    }

    /** @return redundant program switches avoided count */
    public static long getRedundantProgramsAvoided() {
        return REDUNDANT_PROGRAMS_AVOIDED.get();
    }

    /** @return redundant blend, blend func, depth and cull changes avoided count */
    public static long getRedundantStateChangesAvoided() {
        return REDUNDANT_STATE_CHANGES_AVOIDED.get();
    }
}
