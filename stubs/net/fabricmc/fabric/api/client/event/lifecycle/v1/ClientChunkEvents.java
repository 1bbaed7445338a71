// Stand-in for Fabric API's ClientChunkEvents (not served here).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

/**
 * Only the unload event exists here, unlike Fabric API, which also has a chunk-load event.
 */
public final class ClientChunkEvents {
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(listeners -> (world, chunk) -> {
        for (Unload listener : listeners) {
            listener.onChunkUnload(world, chunk);
        }
    });

    private ClientChunkEvents() {
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(class_638 world, class_2818 chunk);
    }
}
