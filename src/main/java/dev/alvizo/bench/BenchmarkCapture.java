package dev.alvizo.bench;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opt-in benchmark recorder, switched on with {@code -Dhyperionfps.benchmark=true}.
 *
 * <p>Every client frame is counted; frames rendered with a level loaded are
 * recorded as samples (frame time and the phase split). Once
 * {@link #SAMPLE_TARGET} samples are held, one report file
 * {@code thorium-benchmark-<timestamp>.txt} is written to the game directory
 * with the session metadata, the subsystem counters, the frame time
 * percentiles and the mean of each phase, and recording stops.
 *
 * <p>{@link #captureFrame} is called on the render thread; the instance
 * methods are synchronized so the subsystem report may read the counts from
 * another thread.
 */
public final class BenchmarkCapture {
    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/Benchmark");
    private static final String PROPERTY = "hyperionfps.benchmark";
    /** Samples recorded before the report is written: about half a minute at 60 FPS. */
    private static final int SAMPLE_TARGET = 2000;
    private static final double NANOS_PER_MS = 1_000_000.0;
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    private static volatile BenchmarkCapture instance;

    /** Supplies what the report records besides the frame times. */
    public interface SessionProvider {
        /** Adds the session description (versions, hardware, settings) to {@code out}. */
        void collectMetadata(Map<String, String> out);

        /** Returns the subsystem counters, by name. */
        Map<String, Long> collectCounters();
    }

    private final SessionProvider session;
    private final float[] frameMs = new float[SAMPLE_TARGET];
    private int samples;
    private long totalFrames;
    private boolean finished;
    private double tickMsSum;
    private double entitiesMsSum;
    private double chunkUploadMsSum;
    private double swapMsSum;
    private double cameraMovementSum;

    private BenchmarkCapture(SessionProvider session) {
        this.session = session;
    }

    /** Creates the capture when {@code -Dhyperionfps.benchmark=true} is set; otherwise does nothing. */
    public static void installIfRequested() {
        if (!Boolean.getBoolean(PROPERTY) || instance != null) return;
        instance = new BenchmarkCapture(new BenchmarkMetadata());
        LOGGER.info("Benchmark capture on: the report is written after {} frames in a loaded world", SAMPLE_TARGET);
    }

    /** @return the capture, or {@code null} when no benchmark was requested */
    public static BenchmarkCapture get() {
        return instance;
    }

    /** Records one client frame. Returns at once when no benchmark was requested. */
    public static void captureFrame(long frameNanos, long tickNanos, long entitiesNanos, long chunkUploadNanos,
                                    long swapNanos, double cameraMovement, boolean levelLoaded) {
        BenchmarkCapture capture = instance;
        if (capture == null) return;
        capture.record(frameNanos, tickNanos, entitiesNanos, chunkUploadNanos, swapNanos, cameraMovement, levelLoaded);
    }

    /** @return frames recorded as samples so far */
    public synchronized int sampleCount() {
        return samples;
    }

    /** @return client frames seen while recording, with or without a level */
    public synchronized long totalFrames() {
        return totalFrames;
    }

    private synchronized void record(long frameNanos, long tickNanos, long entitiesNanos, long chunkUploadNanos,
                                     long swapNanos, double cameraMovement, boolean levelLoaded) {
        if (finished) return;
        totalFrames++;
        if (!levelLoaded) return;
        if (samples == 0) BenchmarkMetadata.probeGraphics();
        frameMs[samples++] = (float) (frameNanos / NANOS_PER_MS);
        tickMsSum += tickNanos / NANOS_PER_MS;
        entitiesMsSum += entitiesNanos / NANOS_PER_MS;
        chunkUploadMsSum += chunkUploadNanos / NANOS_PER_MS;
        swapMsSum += swapNanos / NANOS_PER_MS;
        cameraMovementSum += cameraMovement;
        if (samples == SAMPLE_TARGET) {
            finished = true;
            writeReport();
        }
    }

    private void writeReport() {
        try {
            FrameTimePercentiles.Summary summary = FrameTimePercentiles.summarize(frameMs, samples);
            Map<String, String> metadata = new LinkedHashMap<>();
            session.collectMetadata(metadata);
            Map<String, Long> counters = session.collectCounters();

            StringBuilder out = new StringBuilder();
            out.append("# Thorium benchmark report, ").append(LocalDateTime.now()).append('\n');
            out.append("\n[metadata]\n");
            metadata.forEach((key, value) -> out.append(key).append('=').append(value).append('\n'));
            out.append("\n[counters]\n");
            if (counters != null) counters.forEach((key, value) -> out.append(key).append('=').append(value).append('\n'));
            out.append("\n[frame time ms]\n");
            out.append("samples=").append(summary.count()).append('\n');
            out.append("framesSeen=").append(totalFrames).append('\n');
            line(out, "min", summary.minMs());
            line(out, "max", summary.maxMs());
            line(out, "mean", summary.meanMs());
            line(out, "p50", summary.p50Ms());
            line(out, "p95", summary.p95Ms());
            line(out, "p99", summary.p99Ms());
            line(out, "p99.9", summary.p999Ms());
            out.append("\n[phase mean ms]\n");
            line(out, "tick", tickMsSum / samples);
            line(out, "entities", entitiesMsSum / samples);
            line(out, "chunkUpload", chunkUploadMsSum / samples);
            line(out, "swap", swapMsSum / samples);
            line(out, "cameraMovement", cameraMovementSum / samples);

            Path file = FabricLoader.getInstance().getGameDir().resolve("thorium-benchmark-" + LocalDateTime.now().format(FILE_STAMP) + ".txt");
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
            LOGGER.info(String.format(Locale.ROOT,
                    "Benchmark done: %d frames, mean %.2f ms, p50 %.2f ms, p99 %.2f ms, p99.9 %.2f ms - report %s",
                    summary.count(), summary.meanMs(), summary.p50Ms(), summary.p99Ms(), summary.p999Ms(),
                    file.toAbsolutePath()));
        } catch (IOException | RuntimeException failure) {
            LOGGER.warn("Benchmark report could not be written: {}", failure.toString());
        }
    }

    private static void line(StringBuilder out, String key, double value) {
        out.append(key).append('=').append(String.format(Locale.ROOT, "%.3f", value)).append('\n');
    }
}
