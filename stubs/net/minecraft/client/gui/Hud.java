// Stand-in for Minecraft's Hud (not served here): a type the mod only names.
package net.minecraft.client.gui;

public class Hud {
}
