// Stand-in for a Minecraft render class under its intermediary name (not served here): holds the crumbling-overlay type.
package net.minecraft;

public class class_11683 {
    public static class class_11792 {
    }
}
