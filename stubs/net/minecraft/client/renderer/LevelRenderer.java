// Stand-in for Minecraft's LevelRenderer (not served here): a type the mod only names.
package net.minecraft.client.renderer;

public class LevelRenderer {
}
