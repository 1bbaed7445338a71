// Stand-in for Fabric Loader's ModContainer (not served here).
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod: only its metadata. */
public final class ModContainer {
    private final ModMetadata metadata;

    public ModContainer(String id, String version) {
        this.metadata = new ModMetadata(id, version);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
