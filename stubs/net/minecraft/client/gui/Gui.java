// Stand-in for Minecraft's in-game GUI (net.minecraft.client.gui.Gui, not served here).
package net.minecraft.client.gui;

import net.minecraft.class_310;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The client's current screen, or null. */
    public Screen screen() {
        return ((class_310) minecraft).field_1755;
    }
}
