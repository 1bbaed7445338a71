// Stand-in for SpongePowered Mixin (not served here): annotation only, nothing weaves it.
package org.spongepowered.asm.mixin.injection.callback;

/** Handed to an injector; {@link #cancel()} marks the call as cancelled. */
public class CallbackInfo {
    private boolean cancelled;

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
