package dev.alvizo.mixin.core;

import dev.alvizo.core.TelemetryGate;

import net.minecraft.client.telemetry.ClientTelemetryManager;
import net.minecraft.client.telemetry.TelemetryEventSender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Suppresses vanilla client telemetry: unless {@link TelemetryGate} allows
 * it, {@link ClientTelemetryManager#createEventSender} returns
 * {@link TelemetryEventSender#DISABLED}.
 *
 * <p>{@code require = 0}: a signature change to {@code createEventSender}
 * simply stops applying this injection instead of failing.</p>
 */
@Mixin(ClientTelemetryManager.class)
public abstract class TelemetrySuppressorMixin {

    @Inject(
            method = "createEventSender",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void alvizo$suppressTelemetry(final CallbackInfoReturnable<TelemetryEventSender> callbackInfo) {
        // The gate is checked on each call, so a sender created while the gate allowed it stays
        // unchanged if the gate later changes.
        if (!TelemetryGate.allowed()) {
            // Setting a return value on this cancellable callback cancels the method, so the
            // vanilla sender is never built.
            callbackInfo.setReturnValue(TelemetryEventSender.DISABLED);
        }
    }
}
