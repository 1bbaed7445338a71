// Stand-in for Minecraft's InputConstants under its intermediary name (InputUtil, not served here).
package net.minecraft;

public class class_3675 {
    /** The kind of input a key code names. */
    public enum class_307 {
        field_1668
    }
}
