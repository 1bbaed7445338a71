package dev.alvizo.input;

/**
 * Ultra Low-Latency Reflex backend: pulls pending input events so the mouse turn that follows can
 * read a fresher sample.
 *
 * <p>After installing a backend, call {@code ThoriumReflexController.recordLateSample(dx, dy)} from
 * the mouse handler so the mod menu and logs can show what the feature recovered.
 */
public interface ReflexEventPump {
    /** Inert fallback: while this is installed the controller never reports a backend as installed. */
    ReflexEventPump NONE = () -> {
    };

    void pump();
}
