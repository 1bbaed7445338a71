// Stand-in for Minecraft's OptionsScreen (not served here): a mixin target only.
package net.minecraft.client.gui.screens.options;

public class OptionsScreen {
}
