/*
 * Builds one shared VersionBridge through a holder class, so the JVM detects the version only on
 * the first get() and only once.
 */
package dev.alvizo.version;

public final class VersionBridgeRegistry {
    private VersionBridgeRegistry() {
    }

    public static VersionBridge get() {
        return Holder.BRIDGE;
    }

    private static final class Holder {
        private static final VersionBridge BRIDGE = new DefaultVersionBridge(GameVersionDetector.detect());
    }
}
