/*
 * Works out the running game version in priority order: a non-blank alvizo.gameVersion system
 * property, then the loader's "minecraft" mod version, then the literal "unknown". Every path ends
 * in GameVersion.parse, so callers always get a parsed value and never null from this method.
 */
package dev.alvizo.version;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class GameVersionDetector {
    private static final String OVERRIDE_PROPERTY = "alvizo.gameVersion";
    private static final String MINECRAFT_MOD_ID = "minecraft";

    private GameVersionDetector() {
    }

    public static GameVersion detect() {
        String override = System.getProperty(OVERRIDE_PROPERTY);
        // A whitespace-only override counts as unset and falls through to the loader lookup.
        if (override != null && !override.isBlank()) {
            return GameVersion.parse(override);
        }

        // Any Throwable from the loader lookup is swallowed, so detection still ends at the
        // "unknown" fallback.
        try {
            Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(MINECRAFT_MOD_ID);
            if (container.isPresent()) {
                String friendlyVersion = container.get().getMetadata().getVersion().getFriendlyString();
                return GameVersion.parse(friendlyVersion);
            }
        } catch (Throwable ignored) {
        }

        return GameVersion.parse("unknown");
    }
}
