// Stand-in for Minecraft's RenderSectionRegion under its intermediary name (not served here): a type the mod only names.
package net.minecraft;

public class class_6850 {
}
