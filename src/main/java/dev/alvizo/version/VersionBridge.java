/*
 * Declares the single contract for version-dependent behaviour: version and era queries, four
 * accessors returning nested sub-interfaces for window, rendering, entity culling and math
 * concerns, and mod and resource lookups. Only signatures live here, and VersionBridgeRegistry
 * builds a DefaultVersionBridge as its implementation.
 */
package dev.alvizo.version;

public interface VersionBridge {
    GameVersion gameVersion();
    Era era();
    String runtimeNamespace();
    boolean isUnobfuscatedEra();
    /**
     * The version argument is a plain string, so callers compare without building a GameVersion
     * themselves.
     */
    boolean atLeast(String version);

    WindowContext windowContext();
    RenderBridge renderBridge();
    EntityBridge entityBridge();
    MathBridge mathBridge();

    boolean isModLoaded(String modId);
    boolean hasResource(String resourcePath);
    String describe();

    /**
     * The handle, swap interval, framebuffer size and framerate limit each pair a getter with a
     * setter or update method.
     */
    interface WindowContext {
        long getWindowHandle();
        void setWindowHandle(long handle);
        boolean setSwapInterval(int interval);
        int getSwapInterval();
        boolean isVsyncActive();
        int getFramebufferWidth();
        int getFramebufferHeight();
        void updateDimensions(int width, int height);
        void setRawFramerateLimit(int maxFps);
        int getRawFramerateLimit();
    }

    interface RenderBridge {
        boolean isBatchingSupported();
        boolean isModernGpuPipeline();
        int getRenderDistance();
        void setRenderDistance(int chunks);
        boolean isExtremeFpsMode();
        void setExtremeFpsMode(boolean enabled);
        void reloadRenderers();
    }

    interface EntityBridge {
        boolean isCullingEnabled();
        void setCullingEnabled(boolean enabled);
        /**
         * Entities and block entities arrive as Object, keeping these signatures free of game
         * classes, with the camera position as three doubles.
         */
        boolean shouldCullEntity(Object entity, double camX, double camY, double camZ);
        boolean shouldCullBlockEntity(Object blockEntity, double camX, double camY, double camZ);
        boolean shouldCullParticle(double x, double y, double z);
        double getDynamicDistanceScaling();
        void setDynamicDistanceScaling(double scale);
    }

    /**
     * Every method takes and returns float only.
     */
    interface MathBridge {
        float sin(float rad);
        float cos(float rad);
        float atan2(float y, float x);
        float invSqrt(float x);
        float sqrt(float x);
    }
}
