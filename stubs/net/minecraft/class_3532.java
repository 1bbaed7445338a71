// Stand-in for Minecraft's Mth under its intermediary name (not served here): a type the mod only names.
package net.minecraft;

public class class_3532 {
}
