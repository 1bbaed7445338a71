// Stand-in for Fabric Loader's FabricLoader (not served here): reads fabric.mod.json from the classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;

/**
 * The mods on the classpath (every {@code fabric.mod.json} found) plus the
 * stand-in game itself as {@code minecraft}.
 */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<JsonObject> descriptors = new ArrayList<>();

    private FabricLoader() {
        mods.put("minecraft", new ModContainer("minecraft", Minecraft.VERSION));
        try {
            // Each fabric.mod.json visible to this class loader becomes a mod. A descriptor
            // lacking "id" or "version" fails here with a plain exception, where the real loader
            // reports an invalid mod file.
            Enumeration<URL> found = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    descriptors.add(json);
                    String id = json.get("id").getAsString();
                    mods.put(id, new ModContainer(id, json.get("version").getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader();
        }
        return instance;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    /** {@code config/} under the working directory, created if missing. */
    public Path getConfigDir() {
        Path dir = Path.of("config").toAbsolutePath();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** The working directory. */
    public Path getGameDir() {
        // The working directory stands in for the game directory. The real loader returns the
        // directory the game was launched with, which can differ.
        return Path.of("").toAbsolutePath();
    }

    /** The class names listed under {@code entrypoints.<key>} in every descriptor. */
    public List<String> getEntrypointClassNames(String key) {
        List<String> names = new ArrayList<>();
        for (JsonObject json : descriptors) {
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has(key)) {
                for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                    names.add(e.getAsString());
                }
            }
        }
        return names;
    }

    /** The mixin config files that the descriptors name. */
    public List<String> getMixinConfigs() {
        List<String> names = new ArrayList<>();
        for (JsonObject json : descriptors) {
            if (json.has("mixins")) {
                for (JsonElement e : json.getAsJsonArray("mixins")) {
                    names.add(e.getAsString());
                }
            }
        }
        return names;
    }
}
