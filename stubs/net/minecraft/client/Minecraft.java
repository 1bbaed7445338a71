// Stand-in for Minecraft's client (net.minecraft.client.Minecraft, not served here): holds what the mod reads, renders nothing.
package net.minecraft.client;

import net.minecraft.class_310;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * The one client. Its only instance is a {@link class_310}, so the Mojang and
 * the intermediary names reach the same object and the same current screen.
 */
public abstract class Minecraft {
    /** The version the stand-in game reports as mod {@code minecraft}. */
    public static final String VERSION = "26.1";
    public static final int WINDOW_WIDTH = 854;
    public static final int WINDOW_HEIGHT = 480;

    public LocalPlayer player;
    public ClientLevel level;
    public final Font font;
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private int fps;
    private int framesThisSecond;
    private long secondStartNanos = System.nanoTime();

    protected Minecraft(Font font) {
        this.font = font;
    }

    public static Minecraft getInstance() {
        return class_310.method_1551();
    }

    /** Frames counted over the last full second. */
    public int getFps() {
        return fps;
    }

    /** Counts one frame towards {@link #getFps()}. */
    public void countFrame() {
        framesThisSecond++;
        long now = System.nanoTime();
        if (now - secondStartNanos >= 1_000_000_000L) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            secondStartNanos = now;
        }
    }

    public boolean isWindowActive() {
        return true;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    /** Sets the current screen, sized to the window and {@code init()}-ed. */
    public void setScreenAndShow(Screen screen) {
        ((class_310) this).method_1507(screen);
    }
}
