// Stand-in for Minecraft's Direction (not served here): a type the mod only names.
package net.minecraft.core;

public class Direction {
}
