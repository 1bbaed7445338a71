// Stand-in for Fabric Loader's PreLaunchEntrypoint (not served here).
package net.fabricmc.loader.api.entrypoint;

/** A {@code preLaunch} entrypoint. */
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
