// Stand-in for Fabric Loader's Version (not served here).
package net.fabricmc.loader.api;

/** A mod version, as written in its metadata. */
public final class Version {
    private final String friendly;

    public Version(String friendly) {
        this.friendly = friendly;
    }

    public String getFriendlyString() {
        return friendly;
    }
}
