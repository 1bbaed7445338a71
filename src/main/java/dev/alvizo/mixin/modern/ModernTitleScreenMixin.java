/*
 * Extends the title screen with a settings button and a once-only community invite. On every init
 * the button is rebuilt and the invite decision is read again from shouldShow. On a following
 * tick, if the invite is wanted and not yet offered, it is marked shown and its screen opened with
 * the title screen as parent. The reposition hook keeps the button right-aligned when the width
 * changes.
 */
package dev.alvizo.mixin.modern;

import dev.alvizo.gui.ThoriumVideoSettingsScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects the dedicated {@code "Thorium Settings"} button into the
 * Main Menu, in the top-right corner, and offers the community invite once.
 */
@Mixin(TitleScreen.class)
public abstract class ModernTitleScreenMixin extends Screen {
    private Button thorium$btn;
    /**
     * Set from shouldShow on every init.
     */
    private boolean thorium$inviteWanted;
    /**
     * Guards the tick hook so a single init offers the invite at most once.
     */
    private boolean thorium$inviteOffered;

    protected ModernTitleScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init()V", at = @At("RETURN"), require = 0)
    private void thorium$addDedicatedThoriumButton(CallbackInfo ci) {
        int btnW = 124;
        int btnH = 20;
        // Same right-aligned placement as the reposition hook: x = width - 136.
        int btnX = this.width - btnW - 12;
        int btnY = 8;

        this.thorium$btn = Button.builder(Component.literal("§aThorium Settings"), button -> {
            if (this.minecraft != null) {
                this.minecraft.setScreenAndShow(new ThoriumVideoSettingsScreen(this));
            }
        }).bounds(btnX, btnY, btnW, btnH).build();

        this.addRenderableWidget(this.thorium$btn);
    }

    /** Decide whether the community-invite popup should show. */
    @Inject(method = "init()V", at = @At("RETURN"), require = 0)
    private void thorium$prepareCommunityInvite(CallbackInfo ci) {
        this.thorium$inviteWanted = dev.alvizo.discord.ThoriumDiscordInvite.shouldShow();
        // Resetting here means a later init offers the invite again whenever shouldShow returns
        // true again.
        this.thorium$inviteOffered = false;
    }

    /**
     * Show the community-invite popup on a tick after the menu is up,
     * rather than during init.
     */
    @Inject(method = "tick()V", at = @At("HEAD"), require = 0)
    private void thorium$maybeShowCommunityInvite(CallbackInfo ci) {
        if (this.thorium$inviteOffered || !this.thorium$inviteWanted) {
            return;
        }
        // Set before anything else, so later ticks do nothing even if the screen cannot be opened.
        this.thorium$inviteOffered = true;
        // Runs even when minecraft is null and no invite screen is opened.
        dev.alvizo.discord.ThoriumDiscordInvite.markShown();
        if (this.minecraft != null) {
            // The title screen is passed as the parent of the invite screen.
            this.minecraft.setScreenAndShow(
                    new dev.alvizo.gui.ThoriumDiscordScreen(this));
        }
    }

    @Inject(method = "repositionElements()V", at = @At("RETURN"), require = 0)
    private void thorium$onReposition(CallbackInfo ci) {
        if (this.thorium$btn != null) {
            int btnW = 124;
            // Only X depends on width; Y stays fixed at 8, matching init.
            this.thorium$btn.setX(this.width - btnW - 12);
            this.thorium$btn.setY(8);
        }
    }
}
