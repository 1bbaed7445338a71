// Stand-in for Minecraft's ClientTelemetryManager (not served here): a type the mod only names.
package net.minecraft.client.telemetry;

public class ClientTelemetryManager {
}
