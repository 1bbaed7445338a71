package dev.alvizo.config;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.adaptive.AdaptiveDistanceController;
import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.core.ThoriumFeatureToggles.WeatherMode;
import dev.alvizo.core.ThoriumSafety;
import dev.alvizo.frame.ThoriumFramePacer;
import dev.alvizo.gui.ThoriumSettingRows;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThoriumConfigTest {
    static final Path FILE = Path.of("config", ThoriumConfig.FILE_NAME);

    /**
     * Runs before and after, so tests start with no stored file and leave none behind for other
     * classes.
     */
    @BeforeAll
    @AfterAll
    static void noStoredSettings() throws Exception {
        Files.deleteIfExists(FILE);
    }

    /** A second instance reading {@code file}, as a new launch would. */
    static ThoriumConfig freshLoad(Path file) throws Exception {
        // Goes through reflection because the Path constructor is not reachable directly; each
        // call reads the file anew.
        Constructor<ThoriumConfig> c = ThoriumConfig.class.getDeclaredConstructor(Path.class);
        c.setAccessible(true);
        return c.newInstance(file);
    }

    static void click(List<ThoriumSettingRows.Spec> rows, String title) {
        // Fails the test if no row has this title; the click callback's argument is ignored.
        rows.stream().filter(r -> r.title().equals(title)).findFirst().orElseThrow().onClick().run(s -> { });
    }

    static Properties stored() throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(FILE)) {
            p.load(r);
        }
        return p;
    }

    // Persisted settings
    @Test
    void rowsAndPresetSurviveSaveAndFreshLoad() throws Exception {
        // One click on each row moves it off its default; 30 and true below are the stored results
        // of that one click.
        click(ThoriumSettingRows.generalRows(() -> { }), "Target FPS Cap");
        click(ThoriumSettingRows.advancedRows(), "Adaptive Render Distance");
        ThoriumPresets.apply("potato");
        Properties p = stored();
        assertEquals("30", p.getProperty("frame.pacer.targetFps"));
        assertEquals("true", p.getProperty("adaptive.distance.enabled"));
        assertEquals("POTATO", p.getProperty("preset"));

        // Live state is set to values unlike the stored ones, so the assertions only pass if the
        // reload restored them.
        ThoriumFramePacer.setTargetFps(0);
        AdaptiveDistanceController.getInstance().setEnabled(false);
        ThoriumFeatureToggles.setWeatherMode(WeatherMode.MINIMAL);
        freshLoad(FILE).applyToSubsystems();
        assertEquals(30, ThoriumFramePacer.getTargetFps());
        assertTrue(AdaptiveDistanceController.getInstance().isEnabled());
        // No row set the weather here; OFF can only come from the stored POTATO preset.
        assertEquals(WeatherMode.OFF, ThoriumFeatureToggles.getWeatherMode(), "POTATO row restored");
    }

    // A missing or corrupt file, or unreadable values, give the defaults
    @Test
    void missingOrCorruptFileGivesDefaults(@TempDir Path dir) throws Exception {
        assertEquals(7, freshLoad(dir.resolve("missing.properties")).getInt("frame.pacer.targetFps", 7));

        Path corrupt = Files.writeString(dir.resolve("corrupt.properties"),
                "frame.pacer.targetFps=30\nsafeMode=true\nbroken=\\uZZZZ\n");
        ThoriumConfig broken = freshLoad(corrupt);
        assertEquals(7, broken.getInt("frame.pacer.targetFps", 7));
        broken.applyToSubsystems();
        // The safeMode=true line in the rejected file must not switch safe mode on.
        assertFalse(ThoriumSafety.isSafeMode());

        ThoriumConfig odd = freshLoad(Files.writeString(dir.resolve("odd.properties"),
                "frame.pacer.targetFps=fast\nsafeMode=maybe\n"));
        assertEquals(7, odd.getInt("frame.pacer.targetFps", 7));
        assertFalse(odd.getBoolean("safeMode", false));
    }

    // The Safe Mode row is stored for the next launch (see StoredSafeModeTest)
    @Test
    void safeModeRowIsStored() throws Exception {
        List<ThoriumSettingRows.Spec> rows = ThoriumSettingRows.advancedRows();
        click(rows, "Safe Mode (Disable Thorium)");
        assertEquals("true", stored().getProperty("safeMode"));
        // The second click saves again; stored() rereads the file on every call.
        click(rows, "Safe Mode (Disable Thorium)");
        assertEquals("false", stored().getProperty("safeMode"));
        // Both clicks leave the live flag off, so later tests do not run in safe mode.
        assertFalse(ThoriumSafety.isSafeMode());
    }
}
