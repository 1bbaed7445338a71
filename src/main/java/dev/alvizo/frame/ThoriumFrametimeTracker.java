package dev.alvizo.frame;

/**
 * Real-time Frametime Analizer és Történet követő.
 * <p>
 * Rögzíti az utolsó 128 frame hosszát (ms), kiszámolja az átlag, min, max értékeket,
 * és azonosítja a <b>Stutter Spike</b> (akadozást) okozó pillanatokat egy heurisztikával.
 */
public final class ThoriumFrametimeTracker {

    /** Mintahossz: 128 egy 2^n érték, a gyors index-masking miatt. */
    public static final int SAMPLE_COUNT = 128;
    private static final int INDEX_MASK = SAMPLE_COUNT - 1;

    // Ring buffer mezők
    private static final float[] FRAME_DURATIONS_MS = new float[SAMPLE_COUNT];
    private static final boolean[] FRAME_IS_STUTTER = new boolean[SAMPLE_COUNT];

    private static int headIndex = 0;
    private static long lastTimestampNanos = System.nanoTime();

    // Cached értékek, hogy a HUD renderelés ne lassítson be
    private static float currentFrametimeMs = 0;
    private static float minFrametimeMs = 1000;
    private static float maxFrametimeMs = 0;
    private static float averageFrametimeMs = 0;
    private static int totalStutterSpikes = 0;
    private static float smoothnessScore = 100;
    private static volatile boolean lastFrameWasStutter = false;

    private ThoriumFrametimeTracker() {}

    /**
     * Hívd meg minden frame-ben pontosan egyszer.
     */
    public static void recordFrame() {
        long now = System.nanoTime();
        long deltaNanos = now - lastTimestampNanos;
        lastTimestampNanos = now;

        // Biztonsági ütközés elleni védelem (ha a klienst pause-olta az OS vagy jött egy óriási kép)
        if (deltaNanos <= 0 || deltaNanos > 500_000_000L) { // nagyobb mint 500ms kép inkább pause lehet (nem stutter)
            lastFrameWasStutter = false;
            return;
        }

        float deltaMs = deltaNanos / 1_000_000.0f;
        currentFrametimeMs = deltaMs;

        // Stutter logika: a frametime meghaladja a 30 ms-t és az átlag 2,5-szörösét is,
        // és legalább 12 ms-mal nagyobb az előző képkockánál.
        float prevMs = FRAME_DURATIONS_MS[(headIndex - 1) & INDEX_MASK];
        float jitter = Math.abs(deltaMs - prevMs);
        
        float threshold = Math.max(30.0f, averageFrametimeMs * 2.5f);
        boolean isStutter = (deltaMs > threshold) && (jitter > 12.0f);

        // Bufferbe mentés
        FRAME_DURATIONS_MS[headIndex] = deltaMs;
        FRAME_IS_STUTTER[headIndex] = isStutter;
        headIndex = (headIndex + 1) & INDEX_MASK;
        lastFrameWasStutter = isStutter;

        // Statisztikák frissítése 
        float sum = 0;
        float min = 999;
        float max = 0;
        int stuttersInWindow = 0;
        int filled = 0;

        for (int i = 0; i < SAMPLE_COUNT; i++) {
            float val = FRAME_DURATIONS_MS[i];
            if (val > 0) { // Ha van érvényes képkocka-adat
                sum += val;
                filled++;
                if (val < min) min = val;
                if (val > max) max = val;
                if (FRAME_IS_STUTTER[i]) stuttersInWindow++;
            }
        }

        averageFrametimeMs = sum / Math.max(1, filled);
        minFrametimeMs = min;
        maxFrametimeMs = max;
        totalStutterSpikes = stuttersInWindow;

        // Smoothness Score kalkuláció (100 tökéletes, 0 ha a képernyő folyamatosan stutterel)
        float ratio = 1.0f - ((float) stuttersInWindow / SAMPLE_COUNT);
        smoothnessScore = Math.max(0, Math.min(100, ratio * 100.0f));
    }

    /**
     * Újraindítja a frame órát. Hívd meg egy várakozás után azonnal,
     * hogy a várakozás ideje ne generáljon hazug stutter spiket!
     */
    public static void resetClock() {
        lastTimestampNanos = System.nanoTime();
    }

    // --- GETTEREK A HUD-NAK ---

    /**
     * Visszaadja az i-edik utolsó képkocka hosszát ms-ben (0 = legfrissebb).
     * Indexek a ring bufferből jönnek, i >= SAMPLE_COUNT esetén visszafut a körbe.
     */
    public static float getSampleMs(int i) {
        return FRAME_DURATIONS_MS[(headIndex - 1 - i) & INDEX_MASK];
    }

    /** Igaz, ha az i-edik utolsó képkocka akadás volt (0 = legfrissebb). */
    public static boolean isSampleStutter(int i) {
        return FRAME_IS_STUTTER[(headIndex - 1 - i) & INDEX_MASK];
    }

    public static float getCurrentFrametimeMs() { return currentFrametimeMs; }
    public static float getAverageFrametimeMs() { return averageFrametimeMs; }
    public static float getMinFrametimeMs() { return minFrametimeMs; }
    public static float getMaxFrametimeMs() { return maxFrametimeMs; }
    public static int getTotalStutterSpikes() { return totalStutterSpikes; }
    public static float getSmoothnessScore() { return smoothnessScore; }
    public static boolean wasLastFrameStutter() { return lastFrameWasStutter; }
}
