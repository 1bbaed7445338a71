// Stand-in for Minecraft's the water fog environment under its intermediary name (not served here): a type the mod only names.
package net.minecraft;

public class class_11403 {
}
