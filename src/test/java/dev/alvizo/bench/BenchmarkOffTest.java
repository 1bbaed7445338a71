/*
 * Checks that with the benchmark property cleared, client start installs no capture and 2000
 * captured frames write no report.
 */
package dev.alvizo.bench;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.AlviZo;
import dev.alvizo.frame.ThoriumFrameContext;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

class BenchmarkOffTest {

    // Without -Dhyperionfps.benchmark=true the client start installs no capture and frames
    // write no report
    @Test
    void nothingRecordedWithoutTheProperty() throws Exception {
        Files.deleteIfExists(Path.of("config", "thorium.properties"));
        // Cleared because BenchmarkCaptureTest sets the property for the whole JVM.
        System.clearProperty("hyperionfps.benchmark");
        new class_310();
        new AlviZo().onInitializeClient();
        assertNull(BenchmarkCapture.get());

        int before = BenchmarkCaptureTest.reports().size();
        ThoriumFrameContext.beginClientFrame(true, true);
        // 2000 frames is the sample count at which a running capture would write its report.
        for (int i = 0; i < 2000; i++) BenchmarkCapture.captureFrame(10_000_000L, 0, 0, 0, 0, 0.0, true);
        assertNull(BenchmarkCapture.get());
        assertEquals(before, BenchmarkCaptureTest.reports().size());
    }
}
