// Stand-in for Minecraft's TelemetryEventSender (not served here).
package net.minecraft.client.telemetry;

public interface TelemetryEventSender {
    TelemetryEventSender DISABLED = new TelemetryEventSender() {
    };
}
