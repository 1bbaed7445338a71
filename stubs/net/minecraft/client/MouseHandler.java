// Stand-in for Minecraft's MouseHandler (not served here): a type the mod only names.
package net.minecraft.client;

public class MouseHandler {
}
