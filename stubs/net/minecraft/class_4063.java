// Stand-in for Minecraft's CloudStatus under its intermediary name (not served here): a type the mod only names.
package net.minecraft;

public class class_4063 {
}
