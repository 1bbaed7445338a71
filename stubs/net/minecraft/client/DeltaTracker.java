// Stand-in for Minecraft's DeltaTracker (not served here): a type the mod only names.
package net.minecraft.client;

public class DeltaTracker {
}
