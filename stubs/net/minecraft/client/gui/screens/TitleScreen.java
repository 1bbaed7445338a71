// Stand-in for Minecraft's TitleScreen (not served here): a mixin target only.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
