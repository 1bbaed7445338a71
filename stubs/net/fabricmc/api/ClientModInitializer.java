// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer (not served here).
package net.fabricmc.api;

/** A {@code client} entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
