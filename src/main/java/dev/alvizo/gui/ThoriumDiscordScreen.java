/*
 * Shows a centred card inviting the player to join a community server, layered over whatever
 * screen was open before it, with two buttons in a row near the card's bottom. Both buttons end in
 * onClose, which records the invite as shown through ThoriumDiscordInvite and then puts the
 * previous screen back. Only the join button also asks the platform to open the invite URI first.
 * Rendering paints a dimmed backdrop, the card with its rim and accent bar, and the text lines,
 * then hands off to Screen so the buttons are drawn on top.
 */
package dev.alvizo.gui;

import com.mojang.blaze3d.Blaze3D;

import dev.alvizo.discord.ThoriumDiscordInvite;

import java.net.URI;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-time "join the community" callout. Closing it marks it as shown
 * (see {@link ThoriumDiscordInvite}); the button only opens the invite
 * when clicked.
 */
public class ThoriumDiscordScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger("Thorium/Discord");
    private static final int CARD_WIDTH = 340;
    private static final int CARD_HEIGHT = 138;
    private static final int PADDING = 16;

    private final Screen previousScreen;

    public ThoriumDiscordScreen(Screen previousScreen) {
        super(Component.literal("Join the Thorium Discord"));
        this.previousScreen = previousScreen;
    }

    // invite button opens the invite. fire-and-forget.
    public static void openInvite() {
        // Any failure to launch the URI is caught and only logged, so the join button still goes
        // on to close the screen.
        try {
            Blaze3D.openUri(URI.create("https://discord.gg/ExampleInvite"));
        } catch (Throwable failure) {
            LOGGER.warn("Could not open the community invite: {}", failure.toString());
        }
    }

    @Override
    protected void init() {
        int buttonW = 152;
        int buttonH = 20;
        int gap = 8;
        // Both buttons plus the gap make a 312px row (152 * 2 + 8), which fits inside the 340px
        // card with 14px to spare on each side.
        int rowW = buttonW * 2 + gap;
        int x = (this.width - rowW) / 2;
        // Puts the button row's bottom 12px above the card's bottom edge; with a height of 240 the
        // card ends at (240 + 138) / 2 = 189, so y = 189 - 20 - 12 = 157.
        int y = (this.height + CARD_HEIGHT) / 2 - buttonH - 12;

        this.addRenderableWidget(Button.builder(Component.literal("Join the Discord"), b -> {
            openInvite();
            this.onClose();
        }).bounds(x, y, buttonW, buttonH).build());

        this.addRenderableWidget(Button.builder(Component.literal("Not now"), b -> {
            this.onClose();
        }).bounds(x + buttonW + gap, y, buttonW, buttonH).build());
    }

    @Override
    public void onClose() {
        // Marking happens before the null check, so the invite counts as shown even if there is no
        // client to switch screens on.
        ThoriumDiscordInvite.markShown();
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(previousScreen);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTicks) {
        // The full-screen translucent fill goes first so the card and its text paint over it.
        extractor.fill(0, 0, this.width, this.height, 0xB0090E14);

        int cardX = (this.width - CARD_WIDTH) / 2;
        int cardY = (this.height - CARD_HEIGHT) / 2;
        extractor.fill(cardX, cardY, cardX + CARD_WIDTH, cardY + CARD_HEIGHT, 0xE60B1218);
        // 1px rim
        extractor.fill(cardX, cardY, cardX + CARD_WIDTH, cardY + 1, 0x33FFFFFF);
        extractor.fill(cardX, cardY + CARD_HEIGHT - 1, cardX + CARD_WIDTH, cardY + CARD_HEIGHT, 0x33FFFFFF);
        extractor.fill(cardX, cardY, cardX + 1, cardY + CARD_HEIGHT, 0x33FFFFFF);
        extractor.fill(cardX + CARD_WIDTH - 1, cardY, cardX + CARD_WIDTH, cardY + CARD_HEIGHT, 0x33FFFFFF);
        // left accent bar
        extractor.fill(cardX + 1, cardY + 1, cardX + 3, cardY + CARD_HEIGHT - 1, 0xFF00E5FF);

        int textX = cardX + PADDING;
        int textY = cardY + PADDING - 2;
        extractor.text(this.font, "§b§lTHORIUM", textX, textY, 0xFF00E5FF, false);
        textY += 14;
        extractor.text(this.font, "Join the community", textX, textY, 0xFFFFFFFF, false);
        textY += 18;
        extractor.text(this.font, "§7Early builds, tuning help and release notes.", textX, textY, 0xFFB0BEC5, false);
        textY += 12;
        extractor.text(this.font, "§bdiscord.gg/ExampleInvite", textX, textY, 0xFF00E5FF, false);
        textY += 16;
        extractor.text(this.font, "§8This is shown once. You can always find the link", textX, textY, 0xFF8899A6, false);
        textY += 10;
        extractor.text(this.font, "§8in the Thorium settings console.", textX, textY, 0xFF8899A6, false);

        // Called last so the buttons added in init are drawn above the card instead of under it.
        super.extractRenderState(extractor, mouseX, mouseY, partialTicks);
    }
}
