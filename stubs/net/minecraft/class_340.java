// Stand-in for Minecraft's debug HUD (F3) under its intermediary name (not served here): never shown.
package net.minecraft;

public class class_340 {
    public boolean method_53536() {
        return false;
    }
}
