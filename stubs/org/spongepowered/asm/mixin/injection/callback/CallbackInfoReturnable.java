// Stand-in for SpongePowered Mixin (not served here): annotation only, nothing weaves it.
package org.spongepowered.asm.mixin.injection.callback;

/** A {@link CallbackInfo} that keeps the return value an injector sets. */
public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable() {
    }

    public CallbackInfoReturnable(R returnValue) {
        this.returnValue = returnValue;
    }

    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
        cancel();
    }

    public R getReturnValue() {
        return returnValue;
    }
}
