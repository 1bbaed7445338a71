/*
 * Drives the community invite popup and the settings screen's General tab through one shared
 * client, checking that closing or accepting the invite goes back to the previous screen and saves
 * discord.invite.shown, and that the Invite On First Launch row saves discord.invite.enabled. The
 * config file is deleted once before all tests, and both invite flags are reset before each test
 * so the outcome does not depend on test order. Opening the invite is observed only through the
 * log output captured while the click runs.
 */
package dev.alvizo.gui;

import static org.junit.jupiter.api.Assertions.*;

import dev.alvizo.config.ThoriumConfig;
import dev.alvizo.discord.ThoriumDiscordInvite;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.GuiGraphicsExtractor.Text;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThoriumDiscordScreenTest {
    /**
     * Relative to the working directory; the tests read this file to confirm that a setting was
     * written to disk.
     */
    static final Path CONFIG = Path.of("config", "thorium.properties");
    static class_310 client;
    /**
     * A plain anonymous screen whose identity is compared with assertSame once a popup closes.
     */
    final Screen previous = new Screen(Component.literal("Title")) { };

    @BeforeAll
    static void start() throws Exception {
        // Removing the stored properties first means the file only holds what these tests write.
        Files.deleteIfExists(CONFIG);
        client = new class_310();
    }

    @BeforeEach
    void notShownYet() {
        // Enabled and not yet shown is the state in which shouldShow is true, as the first test
        // asserts before opening the popup.
        ThoriumConfig.get().setBoolean("discord.invite.enabled", true);
        ThoriumConfig.get().setBoolean("discord.invite.shown", false);
    }

    /** The log output (slf4j-simple writes to System.err) while {@code action} runs. */
    static String log(Runnable action) {
        // Kept so the real error stream is put back whatever the action does.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes sure logged lines have reached the buffer before it is read.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            // Restored in finally so a throwing action cannot leave later output going to the
            // buffer.
            System.setErr(err);
        }
        return out.toString();
    }

    ThoriumDiscordScreen openInvite() {
        ThoriumDiscordScreen invite = new ThoriumDiscordScreen(previous);
        // Shown through the client, whose field_1755 the tests later compare with previous.
        client.setScreenAndShow(invite);
        return invite;
    }

    // Community invite
    @Test
    void notNowClosesInviteMarksItShownAndReturns() throws Exception {
        assertTrue(ThoriumDiscordInvite.shouldShow());
        ThoriumDiscordScreen invite = openInvite();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Rendering fills g.texts with every drawn label, which the asserts below search by exact
        // text.
        invite.extractRenderState(g, 0, 0, 0f);
        assertTrue(g.texts.stream().anyMatch(t -> t.text().equals("Join the community")));
        assertTrue(g.texts.stream().anyMatch(t -> t.text().equals("Not now")));

        // This point falls on the Not now button in the layout the client gives the screen.
        invite.mouseClicked(500, 285); // Not now
        assertSame(previous, client.field_1755);
        assertTrue(ThoriumDiscordInvite.isShown());
        assertFalse(ThoriumDiscordInvite.shouldShow());
        // Reading the file proves the shown flag was saved, not only held in memory.
        assertTrue(Files.readString(CONFIG).contains("discord.invite.shown=true"));
    }

    // "Join the Discord" opens the invite address, closes the popup and marks it shown
    @Test
    void joinOpensInviteClosesAndMarksShown() {
        ThoriumDiscordScreen invite = openInvite();
        // The Join button sits left of Not now on the same row.
        String log = log(() -> invite.mouseClicked(300, 285));
        assertTrue(log.contains("https://discord.gg/"), log);
        assertSame(previous, client.field_1755);
        assertFalse(ThoriumDiscordInvite.shouldShow());
    }

    // General-tab rows: Community Discord opens the invite; Invite On First Launch off means the
    // invite is not shown although it never was, and the setting is saved
    @Test
    void generalTabRowsAndDisabledInvite() throws Exception {
        ThoriumVideoSettingsScreen settings = new ThoriumVideoSettingsScreen(previous);
        client.setScreenAndShow(settings);
        // Switches to the General tab before clicking its rows.
        settings.mouseClicked(50, 20); // General tab
        assertTrue(log(() -> settings.mouseClicked(100, 270)).contains("https://discord.gg/"));

        // Text equality covers glyph, position and colour, so this matches only the check mark on
        // that exact row.
        Text check = new Text("✔", 367, 294, 0xFF00E5FF); // Invite On First Launch row
        settings.mouseClicked(100, 297);
        assertFalse(ThoriumDiscordInvite.isEnabled());
        // The invite is still not marked shown, so it is the disabled flag alone that stops it
        // here.
        assertFalse(ThoriumDiscordInvite.shouldShow());
        assertTrue(Files.readString(CONFIG).contains("discord.invite.enabled=false"));
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        settings.extractRenderState(g, 0, 0, 0f);
        assertFalse(g.texts.contains(check));

        // A second click turns the setting back on; since shown is still false, the invite becomes
        // due again.
        settings.mouseClicked(100, 297);
        assertTrue(ThoriumDiscordInvite.shouldShow());
        g = new GuiGraphicsExtractor();
        settings.extractRenderState(g, 0, 0, 0f);
        assertTrue(g.texts.contains(check));
    }
}
