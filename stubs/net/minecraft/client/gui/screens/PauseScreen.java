// Stand-in for Minecraft's PauseScreen (not served here): a mixin target only.
package net.minecraft.client.gui.screens;

public class PauseScreen {
}
