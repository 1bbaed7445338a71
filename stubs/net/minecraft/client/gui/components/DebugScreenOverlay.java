// Stand-in for Minecraft's debug screen overlay (F3, not served here): never shown.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean showDebugScreen() {
        return false;
    }
}
