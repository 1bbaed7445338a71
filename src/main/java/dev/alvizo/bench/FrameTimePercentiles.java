/*
 * Reduces frame times in milliseconds to a count, min, max, mean and the 50th, 95th, 99th and
 * 99.9th percentiles. summarize copies and sorts the first validCount samples, leaving the
 * caller's array unchanged, then hands the sorted copy to percentile, which interpolates linearly
 * between neighbouring ranks.
 */
package dev.alvizo.bench;

import java.util.Arrays;

public final class FrameTimePercentiles {
    public static final double P50 = 50.0;
    public static final double P95 = 95.0;
    public static final double P99 = 99.0;
    public static final double P999 = 99.9;

    public record Summary(
            int count,
            float minMs,
            float maxMs,
            float meanMs,
            float p50Ms,
            float p95Ms,
            float p99Ms,
            float p999Ms) {
        public static Summary empty() {
            return new Summary(0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        }
    }

    private FrameTimePercentiles() {
    }

    public static Summary summarize(float[] samplesInOrder, int validCount) {
        if (samplesInOrder == null || validCount <= 0) return Summary.empty();
        // A validCount larger than the array is clamped to its length rather than failing.
        int n = Math.min(validCount, samplesInOrder.length);
        if (n <= 0) return Summary.empty();

        float[] sorted = Arrays.copyOf(samplesInOrder, n);
        Arrays.sort(sorted);
        double sum = 0.0;
        // The sum is kept in double to limit rounding error across many float samples.
        for (int i = 0; i < n; i++) sum += sorted[i];
        return new Summary(
                n,
                sorted[0],
                sorted[n - 1],
                (float) (sum / n),
                percentile(sorted, n, P50),
                percentile(sorted, n, P95),
                percentile(sorted, n, P99),
                percentile(sorted, n, P999));
    }

    /**
     * The samples must already be sorted ascending, since the value is read by index without
     * checking order.
     */
    public static float percentile(float[] sortedSamples, int validCount, double percentile) {
        if (sortedSamples == null || validCount <= 0) return 0.0F;
        int n = Math.min(validCount, sortedSamples.length);
        if (n <= 0) return 0.0F;
        if (n == 1) return sortedSamples[0];

        double p = Math.min(100.0, Math.max(0.0, percentile));
        // The percentile is clamped to 0..100 and mapped to a fractional index over 0..n-1. With
        // n=5 and p=95, rank is 3.8, so the result is sorted[3] + 0.8*(sorted[4]-sorted[3]).
        double rank = (p / 100.0) * (n - 1);
        int lower = (int) Math.floor(rank);
        int upper = (int) Math.ceil(rank);
        if (lower < 0) lower = 0;
        if (upper >= n) upper = n - 1;
        // A whole-number rank needs no interpolation: with n=5 and p=50, rank 2 returns sorted[2]
        // directly.
        if (lower == upper) return sortedSamples[lower];

        float lowerValue = sortedSamples[lower];
        float upperValue = sortedSamples[upper];
        return (float) (lowerValue + (upperValue - lowerValue) * (rank - lower));
    }
}
