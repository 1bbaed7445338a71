/*
 * Starts a client with the benchmark property set and checks BenchmarkCapture. Every client frame
 * is counted, but only frames with a level become samples. At 2000 samples it writes a single
 * thorium-benchmark-*.txt report to the working directory and stops recording. Reports are deleted
 * before and after the class runs.
 */
package dev.alvizo.bench;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.AlviZo;
import dev.alvizo.frame.ThoriumFrameContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BenchmarkCaptureTest {

    /**
     * Lists the report files in the working directory; BenchmarkOffTest uses it too.
     */
    static List<Path> reports() throws IOException {
        try (Stream<Path> dir = Files.list(Path.of("").toAbsolutePath())) {
            return dir.filter(p -> p.getFileName().toString().matches("thorium-benchmark-.*\\.txt")).toList();
        }
    }

    @BeforeAll
    static void startClientWithBenchmark() throws IOException {
        Files.deleteIfExists(Path.of("config", "thorium.properties"));
        // Old reports are removed so the report count starts at zero.
        for (Path old : reports()) Files.delete(old);
        // The property is set before onInitializeClient because startup decides there whether to
        // install a capture.
        System.setProperty("hyperionfps.benchmark", "true");
        new class_310();
        new AlviZo().onInitializeClient();
    }

    @AfterAll
    static void dropReports() throws IOException {
        for (Path report : reports()) Files.delete(report);
    }

    // Benchmark capture - client frames counted, frames with a level recorded; at 2000 samples one
    // report with metadata, counters and frame-time percentiles is written and recording stops
    @Test
    void framesRecordedAndReportWritten() throws IOException {
        BenchmarkCapture capture = BenchmarkCapture.get();
        assertNotNull(capture);
        ThoriumFrameContext.beginClientFrame(true, true);
        ThoriumFrameContext.beginClientFrame(true, true);
        // Three frames are counted but only two become samples.
        ThoriumFrameContext.beginClientFrame(false, true); // menu frame: counted, not a sample
        assertEquals(2, capture.sampleCount());
        assertEquals(3, capture.totalFrames());

        // 1958 frames of 10 ms and 40 of 50 ms complete the 2000 samples.
        for (int i = 0; i < 1958; i++) BenchmarkCapture.captureFrame(10_000_000L, 0, 0, 0, 0, 0.0, true);
        // 2 + 1958 = 1960 samples, still short of 2000, so no report exists yet.
        assertTrue(reports().isEmpty());
        for (int i = 0; i < 40; i++) BenchmarkCapture.captureFrame(50_000_000L, 0, 0, 0, 0, 0.0, true);

        // The 40 slow frames bring the total to 2000 samples.
        assertEquals(1, reports().size());
        String report = Files.readString(reports().get(0));
        // 40 of 2000 is 2%, so p50 and p95 fall on 10 ms frames and p99 on 50 ms frames;
        // framesSeen is the 3 client frames plus 1998 captured ones.
        for (String key : new String[] {"minecraftVersion=26.1", "thoriumVersion=", "preset=", "javaVersion=",
                "mods=", "frames.client=", "samples=2000", "framesSeen=2001", "p50=10.000", "p95=10.000",
                "p99=50.000", "mean="}) {
            assertTrue(report.contains(key), key + " in\n" + report);
        }
        String jvmArgs = report.lines().filter(l -> l.startsWith("jvmArgs=")).findFirst().orElseThrow();
        // The jvmArgs line must not include the java command line, which holds the main class and
        // program arguments.
        assertFalse(jvmArgs.contains(System.getProperty("sun.java.command")), "no program arguments: " + jvmArgs);
        // After the report, a further frame adds no sample and writes no second report.
        BenchmarkCapture.captureFrame(10_000_000L, 0, 0, 0, 0, 0.0, true);
        assertEquals(2000, capture.sampleCount());
        assertEquals(1, reports().size());
    }
}
