// Stand-in for Minecraft's KeyboardHandler (not served here): a type the mod only names.
package net.minecraft.client;

public class KeyboardHandler {
}
