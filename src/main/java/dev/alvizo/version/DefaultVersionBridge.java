/*
 * Answers version, era and environment questions for the rest of the mod from one parsed
 * GameVersion, and hands out four helper objects that the constructor builds once and the bridge
 * keeps for its lifetime. The window and render helpers are thread-safe holders of settings that
 * callers write. The entity helper checks an on/off flag before passing culling requests to
 * AsyncOcclusionCuller. The math helper supplies table- and approximation-based trig and
 * square-root functions. Mod and resource checks go to the Fabric loader and the class loader, and
 * both answer false rather than throw when those lookups fail.
 */
package dev.alvizo.version;

import dev.alvizo.culling.AsyncOcclusionCuller;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class DefaultVersionBridge implements VersionBridge {
    private final GameVersion gameVersion;
    private final WindowContext windowContext;
    private final RenderBridge renderBridge;
    private final EntityBridge entityBridge;
    private final MathBridge mathBridge;

    public DefaultVersionBridge(GameVersion gameVersion) {
        this.gameVersion = gameVersion;
        this.windowContext = new DefaultWindowContext();
        this.renderBridge = new DefaultRenderBridge(gameVersion.era() == Era.UNOBFUSCATED);
        this.entityBridge = new DefaultEntityBridge();
        this.mathBridge = new FastMathBridge();
    }

    @Override public GameVersion gameVersion() { return gameVersion; }
    @Override public Era era() { return gameVersion.era(); }
    @Override public String runtimeNamespace() { return era().runtimeNamespace(); }
    @Override public boolean isUnobfuscatedEra() { return era() == Era.UNOBFUSCATED; }
    @Override public boolean atLeast(String version) { return gameVersion.isAtLeast(version); }

    @Override public WindowContext windowContext() { return windowContext; }
    @Override public RenderBridge renderBridge() { return renderBridge; }
    @Override public EntityBridge entityBridge() { return entityBridge; }
    @Override public MathBridge mathBridge() { return mathBridge; }

    @Override
    public boolean isModLoaded(String modId) {
        try {
            // Any Throwable from the loader lookup yields false rather than propagating to the
            // caller.
            return FabricLoader.getInstance().isModLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public boolean hasResource(String resourcePath) {
        // Only one leading slash is stripped, because ClassLoader.getResource expects a name
        // without it; "/assets/x.json" becomes "assets/x.json".
        String normalized = resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's own loader when the thread has no context loader; if both are
        // null the resource counts as absent.
        if (loader == null) loader = DefaultVersionBridge.class.getClassLoader();
        return loader != null && loader.getResource(normalized) != null;
    }

    @Override
    public String describe() {
        // The era name is lowercased with the ROOT locale, so the text does not change with the
        // default locale, for example "era=legacy".
        return "minecraft=" + gameVersion
                + " era=" + era().name().toLowerCase(Locale.ROOT)
                + " namespace=" + runtimeNamespace();
    }

    // ---- WindowContext ----
    private static final class DefaultWindowContext implements WindowContext {
        /**
         * All values start at zero until a caller stores them, so a zero handle or size means
         * nothing has been set yet.
         */
        private final AtomicLong windowHandle = new AtomicLong(0);
        private final AtomicInteger swapInterval = new AtomicInteger(0);
        private final AtomicInteger fbWidth = new AtomicInteger(0);
        private final AtomicInteger fbHeight = new AtomicInteger(0);
        private final AtomicInteger rawFramerateLimit = new AtomicInteger(0);

        @Override public long getWindowHandle() { return windowHandle.get(); }
        @Override public void setWindowHandle(long handle) { windowHandle.set(handle); }

        @Override
        public boolean setSwapInterval(int interval) {
            // The requested interval is stored before the GLFW call, so getSwapInterval and
            // isVsyncActive report it even when the reflective call fails and this method returns
            // false, for example when LWJGL is not on the classpath.
            swapInterval.set(interval);
            try {
                Class<?> glfwClass = Class.forName("org.lwjgl.glfw.GLFW");
                Method m = glfwClass.getMethod("glfwSwapInterval", int.class);
                m.invoke(null, interval);
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }

        @Override public int getSwapInterval() { return swapInterval.get(); }
        @Override public boolean isVsyncActive() { return swapInterval.get() > 0; }
        @Override public int getFramebufferWidth() { return fbWidth.get(); }
        @Override public int getFramebufferHeight() { return fbHeight.get(); }

        @Override
        public void updateDimensions(int width, int height) {
            // Non-positive sizes, such as a 0x0 framebuffer, are ignored and the previous value is
            // kept; each dimension is checked on its own.
            if (width > 0) fbWidth.set(width);
            if (height > 0) fbHeight.set(height);
        }

        /**
         * Negative limits are clamped to 0, so setRawFramerateLimit(-5) stores 0.
         */
        @Override public void setRawFramerateLimit(int maxFps) { rawFramerateLimit.set(Math.max(0, maxFps)); }
        @Override public int getRawFramerateLimit() { return rawFramerateLimit.get(); }
    }

    // ---- RenderBridge ----
    private static final class DefaultRenderBridge implements RenderBridge {
        private final boolean isModernGpu;
        /**
         * Starts at 12 chunks; setRenderDistance raises anything below 2 to 2, so
         * setRenderDistance(0) stores 2.
         */
        private final AtomicInteger renderDistance = new AtomicInteger(12);
        private final AtomicBoolean extremeMode = new AtomicBoolean(false);

        DefaultRenderBridge(boolean isModernGpu) {
            this.isModernGpu = isModernGpu;
        }

        @Override public boolean isBatchingSupported() { return true; }
        @Override public boolean isModernGpuPipeline() { return isModernGpu; }
        @Override public int getRenderDistance() { return renderDistance.get(); }
        @Override public void setRenderDistance(int chunks) { renderDistance.set(Math.max(2, chunks)); }
        @Override public boolean isExtremeFpsMode() { return extremeMode.get(); }
        @Override public void setExtremeFpsMode(boolean enabled) { extremeMode.set(enabled); }
        @Override public void reloadRenderers() { }
    }

    // ---- EntityBridge ----
    private static final class DefaultEntityBridge implements EntityBridge {
        private final AtomicBoolean cullingEnabled = new AtomicBoolean(true);
        private volatile double dynamicDistanceScaling = 1.0;

        @Override public boolean isCullingEnabled() { return cullingEnabled.get(); }
        @Override public void setCullingEnabled(boolean enabled) { cullingEnabled.set(enabled); }

        @Override
        public boolean shouldCullEntity(Object entity, double camX, double camY, double camZ) {
            // Returning false means the object is drawn: with culling disabled, or for an object
            // of another type, nothing is culled, and only Entity instances reach the culler.
            if (!cullingEnabled.get() || !(entity instanceof Entity)) return false;
            return AsyncOcclusionCuller.shouldCullEntity(
                    (Entity) entity, camX, camY, camZ);
        }

        @Override
        public boolean shouldCullBlockEntity(Object blockEntity, double camX, double camY, double camZ) {
            if (!cullingEnabled.get() || !(blockEntity instanceof BlockEntity)) return false;
            return AsyncOcclusionCuller.shouldCullBlockEntity(
                    (BlockEntity) blockEntity, camX, camY, camZ);
        }

        @Override
        public boolean shouldCullParticle(double x, double y, double z) {
            if (!cullingEnabled.get()) return false;
            return AsyncOcclusionCuller.shouldCullParticle(x, y, z);
        }

        @Override public double getDynamicDistanceScaling() { return dynamicDistanceScaling; }
        @Override public void setDynamicDistanceScaling(double scale) {
            // Clamped to the range 0.25 to 2.0, so 3.0 stores 2.0 and 0.1 stores 0.25.
            dynamicDistanceScaling = Math.max(0.25, Math.min(2.0, scale));
        }
    }

    // ---- MathBridge ----
    public static final class FastMathBridge implements MathBridge {
        private static final int TABLE_BITS = 16;
        private static final int TABLE_SIZE = 1 << TABLE_BITS;
        private static final int TABLE_MASK = TABLE_SIZE - 1;
        // Table entries per radian: TABLE_SIZE / (2 * PI)
        private static final float RAD_TO_INDEX = 10430.378f;
        private static final float HALF_PI = (float) (Math.PI * 0.5);

        private static final float[] SIN_TABLE = new float[TABLE_SIZE];

        static {
            // Fills one full turn of sine, entry i holding sin(2πi/65536), so index 16384 is a
            // quarter turn and 32768 a half turn.
            for (int i = 0; i < TABLE_SIZE; i++) {
                SIN_TABLE[i] = (float) Math.sin(i * Math.PI * 2.0 / TABLE_SIZE);
            }
            // The quarter-turn points are overwritten with exact values, because Math.sin at
            // multiples of π/2 leaves small rounding errors once cast to float.
            SIN_TABLE[0] = 0.0f;
            SIN_TABLE[TABLE_SIZE / 4] = 1.0f;
            SIN_TABLE[TABLE_SIZE / 2] = 0.0f;
            SIN_TABLE[TABLE_SIZE * 3 / 4] = -1.0f;
        }

        @Override
        public float sin(float rad) {
            // The cast truncates toward zero and the mask wraps any int into 0..65535, so negative
            // and large angles still index the table: rad = -0.0001 gives (int)(-1.04) = -1,
            // masked to 65535, the last entry, which is close to the sine of a tiny negative
            // angle.
            int index = (int) (rad * RAD_TO_INDEX) & TABLE_MASK;
            return SIN_TABLE[index];
        }

        @Override
        public float cos(float rad) {
            // Uses cos(x) = sin(x + π/2), reading the same table a quarter turn ahead.
            int index = (int) ((rad + HALF_PI) * RAD_TO_INDEX) & TABLE_MASK;
            return SIN_TABLE[index];
        }

        @Override
        public float atan2(float y, float x) {
            // On the y axis the result is +π/2 or -π/2, and the origin returns 0.
            if (x == 0) {
                if (y > 0) return HALF_PI;
                if (y == 0) return 0;
                return -HALF_PI;
            }
            float z = y / x;
            float atan;
            float absZ = Math.abs(z);
            // For |z| < 1 the rational form z / (1 + 0.28 z²) is used: y=1, x=2 gives z=0.5 and
            // 0.5/1.07 ≈ 0.467, against the exact 0.464. When x < 0 the result is shifted by π
            // toward the half-plane of y.
            if (absZ < 1.0f) {
                atan = z / (1.0f + 0.28f * z * z);
                if (x < 0) {
                    return y < 0 ? atan - (float) Math.PI : atan + (float) Math.PI;
                }
            } else {
                // For |z| >= 1 the form π/2 - z/(z² + 0.28) is used, and π is subtracted when y <
                // 0: y=-2, x=1 gives z=-2, 1.571 + 0.467 = 2.038, minus π ≈ -1.104, against the
                // exact -1.107.
                atan = HALF_PI - z / (z * z + 0.28f);
                if (y < 0) return atan - (float) Math.PI;
            }
            return atan;
        }

        @Override
        public float invSqrt(float x) {
            // Builds a first estimate from the float's bit pattern, then refines it with one
            // Newton-Raphson step, so the result is approximate.
            float xhalf = 0.5f * x;
            int i = Float.floatToIntBits(x);
            i = 0x5f3759df - (i >> 1);
            x = Float.intBitsToFloat(i);
            x *= 1.5f - xhalf * x * x;
            return x;
        }

        @Override
        public float sqrt(float x) {
            // Zero and negative inputs return 0 without reaching invSqrt; otherwise the root is
            // the reciprocal of the inverse-root estimate.
            if (x <= 0) return 0;
            return 1.0f / invSqrt(x);
        }
    }
}
