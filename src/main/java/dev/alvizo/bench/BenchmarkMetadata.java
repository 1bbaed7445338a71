/*
 * Gathers environment and configuration facts for a benchmark session as string key/value pairs,
 * and passes counters straight through from BenchmarkCounters. GPU strings and the viewport size
 * come from probeGraphics, which queries OpenGL through reflection and caches the results in
 * volatile static fields. collectMetadata only reads those fields, so it reports "unknown" and
 * "not probed" until the probe has run. Config, culler, JVM and mod lookups each fall back to a
 * default value when they throw, instead of aborting collection.
 */
package dev.alvizo.bench;

import dev.alvizo.AlviZo;
import dev.alvizo.config.ThoriumConfig;
import dev.alvizo.culling.AsyncOcclusionCuller;
import dev.alvizo.version.VersionBridge;
import dev.alvizo.version.VersionBridgeRegistry;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class BenchmarkMetadata implements BenchmarkCapture.SessionProvider {
    private static final int GL_VENDOR = 0x1F00;
    private static final int GL_RENDERER = 0x1F01;
    private static final int GL_VERSION = 0x1F02;
    private static final int GL_VIEWPORT = 0x0BA2;
    /**
     * Probe results are written by probeGraphics and read by collectMetadata, possibly on another
     * thread; volatile makes each write visible to readers.
     */
    private static volatile String gpuRenderer = "unknown";
    private static volatile String gpuVendor = "unknown";
    private static volatile String gpuVersion = "unknown";
    private static volatile String renderResolution = "unknown";
    private static volatile String graphicsProbe = "not probed";
    /**
     * This is set before the probe does any work, so later calls return at once even if the first
     * probe failed; a failed probe is not retried.
     */
    private static volatile boolean graphicsProbed;

    @Override public void collectMetadata(Map<String, String> out) {
        VersionBridge b = VersionBridgeRegistry.get();
        out.put("minecraftVersion", b.gameVersion().raw());
        out.put("era", b.era().name().toLowerCase(Locale.ROOT));
        out.put("namespace", b.runtimeNamespace());
        out.put("thoriumVersion", AlviZo.modVersion());
        // These defaults are reported when config or culler state cannot be read. In the culler
        // block, values assigned before a throw are kept and the rest stay at their defaults.
        String preset = "CUSTOM"; String extreme = "false"; String culling = "true"; String scale = "1.0";
        try { ThoriumConfig cfg = ThoriumConfig.get(); preset = cfg.getString("preset", "CUSTOM"); }
        catch (Throwable ignored) {}
        try {
            extreme = Boolean.toString(AsyncOcclusionCuller.isExtremeFpsMode());
            culling = Boolean.toString(AsyncOcclusionCuller.isEnabled());
            // Locale.ROOT keeps the decimal separator a dot, so a scale of 0.85 is reported as
            // "0.850".
            scale = String.format(Locale.ROOT, "%.3f", AsyncOcclusionCuller.getDynamicDistanceScale());
        } catch (Throwable ignored) {}
        out.put("preset", preset); out.put("extremeFps", extreme); out.put("cullingEnabled", culling); out.put("dynamicDistanceScale", scale);
        out.put("gpuRenderer", gpuRenderer); out.put("gpuVendor", gpuVendor); out.put("gpuVersion", gpuVersion);
        out.put("renderResolution", renderResolution); out.put("graphicsProbe", graphicsProbe);
        out.put("javaVersion", System.getProperty("java.version", "unknown"));
        out.put("os", System.getProperty("os.name", "unknown") + " " + System.getProperty("os.version", ""));
        out.put("arch", System.getProperty("os.arch", "unknown"));
        out.put("cpuCount", Integer.toString(Runtime.getRuntime().availableProcessors()));
        // Integer division rounds down to whole MiB, so 4,294,967,296 bytes gives 4096.
        out.put("maxHeapMiB", Long.toString(Runtime.getRuntime().maxMemory() / (1024L * 1024L)));
        out.put("jvmArgs", commandLine());
        out.put("mods", modList());
    }

    @Override public Map<String, Long> collectCounters() { return BenchmarkCounters.collect(); }

    /**
     * LWJGL's GL calls need a current context on the calling thread. Without one they throw, and
     * the exception text becomes graphicsProbe.
     */
    public static void probeGraphics() {
        if (graphicsProbed) return;
        graphicsProbed = true;
        try {
            // GL11 is loaded reflectively, so this class does not link against LWJGL. If GL11 is
            // absent, the ClassNotFoundException is recorded as the probe status.
            Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11");
            java.lang.reflect.Method getString = gl11.getMethod("glGetString", int.class);
            gpuVendor = string(getString, GL_VENDOR);
            gpuRenderer = string(getString, GL_RENDERER);
            gpuVersion = string(getString, GL_VERSION);
            java.lang.reflect.Method getInt = gl11.getMethod("glGetIntegerv", int.class, IntBuffer.class);
            IntBuffer viewport = directIntBuffer(4);
            if (viewport == null) { graphicsProbe = "no direct IntBuffer (org.lwjgl.BufferUtils unavailable)"; return; }
            getInt.invoke(null, GL_VIEWPORT, viewport);
            // The viewport query fills x, y, width and height, in that order, so indices 2 and 3
            // hold the size.
            int w = viewport.get(2); int h = viewport.get(3);
            // A width of 1920 and a height of 1080 give "1920x1080". A zero or negative size
            // leaves the resolution at "unknown" and records the raw values in the status instead.
            if (w > 0 && h > 0) { renderResolution = w + "x" + h; graphicsProbe = "glGetIntegerv(GL_VIEWPORT)"; }
            else graphicsProbe = "GL_VIEWPORT reported " + w + "x" + h;
        } catch (Throwable failure) {
            // The status becomes the exception's simple name, plus ": message" when a message
            // exists. GPU strings read before the failure keep their values.
            graphicsProbe = failure.getClass().getSimpleName() + (failure.getMessage() == null ? "" : ": " + failure.getMessage());
        }
    }

    private static IntBuffer directIntBuffer(int size) {
        try {
            Class<?> bu = Class.forName("org.lwjgl.BufferUtils");
            java.lang.reflect.Method create = bu.getMethod("createIntBuffer", int.class);
            Object pointer = create.invoke(null, size);
            // Only a direct IntBuffer is accepted. Any other result, or any reflection failure,
            // yields null, which probeGraphics reports as its status.
            if (pointer instanceof IntBuffer buffer && buffer.isDirect()) return buffer;
        } catch (Throwable ignored) {}
        return null;
    }
    private static String string(java.lang.reflect.Method getString, int name) {
        // Non-String or blank results and any invocation failure all map to "unknown".
        try { Object value = getString.invoke(null, name); return value instanceof String s && !s.isBlank() ? s : "unknown"; }
        catch (Throwable ignored) { return "unknown"; }
    }
    /**
     * The JVM input arguments are joined with single spaces, or an empty string is returned if the
     * management bean cannot be read.
     */
    private static String commandLine() { try { return String.join(" ", java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()); } catch (Throwable ignored) { return ""; } }
    private static String modList() {
        // Sorting the ids makes the comma-separated list the same across runs, whatever order the
        // loader returns the mods in.
        try { List<String> ids = new ArrayList<>(); for (ModContainer mod : FabricLoader.getInstance().getAllMods()) ids.add(mod.getMetadata().getId()); ids.sort(String::compareTo); return String.join(",", ids); }
        catch (Throwable ignored) { return "unknown"; }
    }
}
