// Stand-in for Minecraft's video settings screen (not served here): shows its title, returns to the last screen.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Ignores its minecraft and options arguments and draws only the title, unlike Minecraft's screen,
 * which lists video options.
 */
public class VideoSettingsScreen extends Screen {
    private final Screen lastScreen;

    public VideoSettingsScreen(Screen lastScreen, Minecraft minecraft, Options options) {
        super(Component.literal("Video Settings"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTicks) {
        extractor.text(font, title.getString(), width / 2 - font.width(title.getString()) / 2, 15, 0xFFFFFFFF, true);
        super.extractRenderState(extractor, mouseX, mouseY, partialTicks);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(lastScreen);
    }
}
