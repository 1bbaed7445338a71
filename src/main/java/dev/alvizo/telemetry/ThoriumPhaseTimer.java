package dev.alvizo.telemetry;

/**
 * Holds the phase split of the frame currently being rendered.
 *
 * <p>A frame total tells you how long the frame took, never why.</p>
 *
 * <p>So we split the client frame into where it actually went. Ticking the
 * world. Rendering entities. Uploading chunks. Drawing the level. Swapping
 * buffers. A five-way split an experiment can compare phase by phase, and a
 * stutter hunter can blame instead of wave at the GPU.</p>
 *
 * <p>The values are volatile so they can be read from another thread; an
 * occasional ragged read costs nothing but one sample that is a phase short.</p>
 */
public final class ThoriumPhaseTimer {

    /** How many phases a frame is split into. */
    public static final int PHASE_COUNT = 5;

    public static final int PHASE_TICK = 0;
    public static final int PHASE_ENTITIES = 1;
    public static final int PHASE_CHUNK_UPLOAD = 2;
    public static final int PHASE_RENDER = 3;
    public static final int PHASE_SWAP = 4;

    private static final String[] PHASE_NAMES = {
            "Tick", "Entities", "Chunk", "Render", "Swap"
    };

    /** When the client frame started. */
    private static volatile long clientStartNanos;

    /** Everything the client spent before the level began to draw. */
    private static volatile long tickNanos;

    /** The buffer swap. */
    private static volatile long swapNanos;

    /** Entity rendering. */
    private static volatile long entitiesNanos;

    /** Chunk section compilation and upload. */
    private static volatile long chunkUploadNanos;

    /**
     * When the world began to draw this frame. Zero means this frame had no
     * world in it, and {@link #hasWorldFrame()} will say so.
     */
    private static volatile long renderStartNanos;

    private static volatile long measuredRenderNanos;

    private ThoriumPhaseTimer() {
    }

    /**
     * Starts a new frame.
     *
     * @param nowNanos when the frame began
     */
    public static void beginFrame(final long nowNanos) {
        clientStartNanos = nowNanos;
        tickNanos = 0L;
        swapNanos = 0L;
        entitiesNanos = 0L;
        chunkUploadNanos = 0L;
        renderStartNanos = 0L;
    }

    /**
     * Marks the moment the level starts drawing, and charges everything before
     * it, minus any swap time already recorded, to the tick phase.
     *
     * @param nowNanos when the world pass began
     */
    public static void markWorldFrameStart(final long nowNanos) {
        renderStartNanos = nowNanos;
        final long tick = nowNanos - clientStartNanos - swapNanos;
        tickNanos = tick > 0L ? tick : 0L;
    }

    /**
     * Whether the current frame actually drew the level.
     *
     * <p>A frame that never enters the world pass has no meaningful render
     * phase, so callers check this before quoting one.</p>
     */
    public static boolean hasWorldFrame() {
        return renderStartNanos > 0L || entitiesNanos > 0L || chunkUploadNanos > 0L;
    }

    /**
     * Adds time spent swapping buffers.
     */
    public static void addSwap(final long nanos) {
        if (nanos > 0L) {
            swapNanos += nanos;
        }
    }

    /**
     * Adds time spent rendering entities.
     */
    public static void addEntities(final long nanos) {
        if (nanos > 0L) {
            entitiesNanos += nanos;
        }
    }

    /**
     * Adds time spent compiling and uploading chunk sections.
     */
    public static void addChunkUpload(final long nanos) {
        if (nanos > 0L) {
            chunkUploadNanos += nanos;
        }
    }

    /** Time spent ticking the client and the world. */
    public static long tickNanos() {
        return tickNanos;
    }

    /** Entity rendering. */
    public static long entitiesNanos() {
        return entitiesNanos;
    }

    /** Chunk upload. */
    public static long chunkUploadNanos() {
        return chunkUploadNanos;
    }

    /** The buffer swap. */
    public static long swapNanos() {
        return swapNanos;
    }

    /**
     * What is left of the frame once the named phases are taken out.
     *
     * <p>Everything that was not ticking, entity rendering, uploading or
     * swapping lands here rather than in a phase of its own, so "Render" means
     * the remainder of the frame. Never negative.</p>
     *
     * @param frameNanos the total frame the split is taken from
     * @return nanoseconds left for the render itself
     */
    public static long renderNanos(final long frameNanos) {
        final long render = frameNanos - tickNanos - swapNanos - entitiesNanos - chunkUploadNanos;
        return render > 0L ? render : 0L;
    }

    /** The display name for a phase, for the breakdown bars. */
    public static String phaseName(final int phase) {
        return phase >= 0 && phase < PHASE_NAMES.length ? PHASE_NAMES[phase] : "Unknown";
    }

    /**
     * The time spent in one phase of the given frame.
     *
     * @param phase      one of the {@code PHASE_*} indices
     * @param frameNanos the total, needed to derive the render phase
     * @return nanoseconds in that phase
     */
    public static long phaseNanos(final int phase, final long frameNanos) {
        switch (phase) {
            case PHASE_TICK:
                return tickNanos;
            case PHASE_ENTITIES:
                return entitiesNanos;
            case PHASE_CHUNK_UPLOAD:
                return chunkUploadNanos;
            case PHASE_RENDER:
                return renderNanos(frameNanos);
            case PHASE_SWAP:
                return swapNanos;
            default:
                return 0L;
        }
    }

    /** Clears the split by starting a fresh frame now. */
    public static void reset() {
        beginFrame(System.nanoTime());
    }
}
