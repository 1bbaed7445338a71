package dev.alvizo.core;

/**
 * Tracks the client render thread once it has been captured.
 */
public final class RenderThreads {

    private static volatile Thread clientThread;

    private RenderThreads() {
    }

    /** Records and tunes the client thread on the first call. Later calls are no-ops. */
    public static void captureClientThread() {
        if (clientThread == null) {
            clientThread = Thread.currentThread();
            ThreadGovernor.tuneRenderThread(clientThread);
        }
    }

    public static Thread clientThread() {
        return clientThread;
    }

    public static boolean isCaptured() {
        return clientThread != null;
    }

    public static boolean isOnClientThread() {
        Thread owner = clientThread;
        return owner != null && owner == Thread.currentThread();
    }
}
