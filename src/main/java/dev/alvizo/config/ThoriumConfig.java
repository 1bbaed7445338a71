package dev.alvizo.config;

import dev.alvizo.adaptive.AdaptiveDistanceController;
import dev.alvizo.core.ThoriumCompatibility;
import dev.alvizo.core.ThoriumFeatureToggles;
import dev.alvizo.core.ThoriumSafety;
import dev.alvizo.frame.ThoriumFramePacer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persisted Thorium settings: a plain {@link Properties} store kept in
 * {@code thorium.properties} inside the Fabric config directory.
 *
 * <p>The file is read once, on the first {@link #get()}. A missing, unreadable
 * or corrupt file yields an empty store, so every caller gets its own default.
 * Neither loading nor saving ever throws.
 */
public final class ThoriumConfig {

    /** File name inside the Fabric config directory. */
    public static final String FILE_NAME = "thorium.properties";

    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/Config");

    private final Properties values = new Properties();
    private final Path file;
    // Set while applyToSubsystems() restores the stored preset: the preset
    // persists itself, which would only rewrite the file it was just read from.
    private volatile boolean restoring;

    /** Lazy holder: the file is read on the first {@link #get()}. */
    private static final class Holder {
        private static final ThoriumConfig INSTANCE = new ThoriumConfig(resolveFile());
    }

    private ThoriumConfig(Path file) {
        this.file = file;
        load();
    }

    /**
     * @return the single settings instance, loaded on first use; never throws
     */
    public static ThoriumConfig get() {
        return Holder.INSTANCE;
    }

    // The config file, or null if the Fabric config directory is unavailable.
    private static Path resolveFile() {
        try {
            return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        } catch (Throwable t) {
            LOGGER.warn("Config directory unavailable ({}); settings will not persist", t.toString());
            return null;
        }
    }

    // Reads the file; a missing or corrupt file leaves the store empty.
    private void load() {
        if (file == null) {
            return;
        }
        Properties loaded = new Properties();
        try {
            if (!Files.isRegularFile(file)) {
                return;
            }
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                loaded.load(reader);
            }
            values.putAll(loaded);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not read {} ({}); using defaults", file, e.toString());
        }
    }

    /**
     * @return the stored boolean, or {@code def} if absent or not true/false
     */
    public boolean getBoolean(String key, boolean def) {
        String raw = values.getProperty(key);
        if (raw == null) {
            return def;
        }
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        return trimmed.equals("true") || (!trimmed.equals("false") && def);
    }

    /** @return the stored string, or {@code def} if absent */
    public String getString(String key, String def) {
        return values.getProperty(key, def);
    }

    /** @return the stored int, or {@code def} if absent or unparsable */
    public int getInt(String key, int def) {
        String raw = values.getProperty(key);
        if (raw == null) {
            return def;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Stores a boolean (in memory; call {@link #saveNow()} to persist). */
    public void setBoolean(String key, boolean value) {
        values.setProperty(key, Boolean.toString(value));
    }

    /** Stores a string (in memory); {@code null} removes the key. */
    public void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }

    /** Stores an int (in memory; call {@link #saveNow()} to persist). */
    public void setInt(String key, int value) {
        values.setProperty(key, Integer.toString(value));
    }

    /** Writes the file; same as {@link #saveNow()}. */
    public void save() {
        saveNow();
    }

    /**
     * Writes the file at once, creating the config directory if needed. An IO
     * failure is logged, never thrown.
     */
    public synchronized void saveNow() {
        if (file == null || restoring) {
            return;
        }
        try {
            Path dir = file.getParent();
            if (dir != null) {
                Files.createDirectories(dir);
            }
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                values.store(writer, "Thorium settings");
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not save {} ({})", file, e.toString());
        }
    }

    /**
     * Restores the persisted settings at client start: the stored preset
     * first, then the individual keys, which override it. Only keys present in
     * the file are applied, so the subsystem defaults stay otherwise.
     */
    public void applyToSubsystems() {
        String preset = values.getProperty("preset");
        if (preset != null) {
            String upper = preset.trim().toUpperCase(Locale.ROOT);
            if (upper.equals(ThoriumPresets.POTATO) || upper.equals(ThoriumPresets.BALANCED)
                    || upper.equals(ThoriumPresets.NUCLEAR)) {
                restoring = true;
                try {
                    ThoriumPresets.apply(upper);
                } finally {
                    restoring = false;
                }
            }
        }
        if (values.containsKey("frame.pacer.targetFps")) {
            ThoriumFramePacer.setTargetFps(getInt("frame.pacer.targetFps", ThoriumFramePacer.getTargetFps()));
        }
        if (values.containsKey("math.fast.enabled")) {
            ThoriumCompatibility.setFastMathEnabled(getBoolean("math.fast.enabled",
                    ThoriumCompatibility.isFastMathEnabled()));
        }
        if (values.containsKey("compat.autoYield")) {
            ThoriumCompatibility.setAutoYieldEnabled(getBoolean("compat.autoYield",
                    ThoriumCompatibility.isAutoYieldEnabled()));
        }
        if (values.containsKey("adaptive.distance.enabled")) {
            AdaptiveDistanceController adaptive = AdaptiveDistanceController.getInstance();
            adaptive.setEnabled(getBoolean("adaptive.distance.enabled", adaptive.isEnabled()));
        }
        if (values.containsKey("safeMode")) {
            ThoriumSafety.setConfigSafeMode(getBoolean("safeMode", false));
        }
        for (ThoriumFeatureToggles.Feature feature : ThoriumFeatureToggles.Feature.values()) {
            if (values.containsKey(feature.configKey())) {
                ThoriumFeatureToggles.setEnabled(feature, getBoolean(feature.configKey(), feature.isEnabled()));
            }
        }
        LOGGER.info("Restored persisted settings ({} keys)", values.size());
    }
}
