package dev.alvizo.memory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deterministic release of direct ByteBuffers: bypasses the reference-processing latency of the
 * Cleaner when a buffer is known to be dead and returns its memory to the operating system
 * immediately, via a reflective call to sun.misc.Unsafe.invokeCleaner. On any runtime where the
 * method is unavailable, available() reports false and callers fall back to normal
 * garbage-collection release.
 */
public final class OffHeap {

    private static final Logger LOGGER = LoggerFactory.getLogger("AlviZo/OffHeap");

    private static final Cleaner CLEANER = resolveCleaner();

    private OffHeap() {}

    private record Cleaner(Object unsafe, Method invokeCleaner) {}

    private static Cleaner resolveCleaner() {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Method invokeCleaner = unsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
            return new Cleaner(unsafe, invokeCleaner);
        } catch (Throwable unavailable) {
            LOGGER.debug("Deterministic off-heap release unavailable on this JVM: {}",
                    unavailable.toString());
            return null;
        }
    }

    public static boolean available() {
        return CLEANER != null;
    }

    /**
     * Releases a dead direct buffer's memory immediately. The buffer becomes invalid the moment
     * this returns and must not be accessed afterwards, so call sites must only target buffers
     * that are no longer in use. Returns whether the memory was freed now; false means release
     * was deferred to the Cleaner (non-direct input, unsupported runtime, or an unexpected JDK
     * refusal) and nothing was touched.
     */
    public static boolean releaseDirect(ByteBuffer buffer) {
        if (buffer == null || !buffer.isDirect()) {
            return false;
        }
        Cleaner cleaner = CLEANER;
        if (cleaner == null) {
            return false;
        }
        try {
            cleaner.invokeCleaner().invoke(cleaner.unsafe(), buffer);
            return true;
        } catch (Throwable failure) {
            // Degrade silently to ordinary GC-driven release.
            LOGGER.debug("Off-heap release deferred to the garbage collector: {}", failure.toString());
            return false;
        }
    }
}
