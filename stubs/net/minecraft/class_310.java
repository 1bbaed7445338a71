// Stand-in for Minecraft's client under its intermediary name (MinecraftClient, not served here).
package net.minecraft;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The client instance; {@link Minecraft#getInstance()} answers the same object. */
public class class_310 extends Minecraft {
    private static class_310 instance;

    public Screen field_1755;
    public class_746 field_1724;
    public final class_327 field_1772;
    private final class_340 debugHud = new class_340();

    public class_310() {
        this(new class_327());
    }

    private class_310(class_327 font) {
        super(font);
        this.field_1772 = font;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Sets the current screen, sized to the window and {@code init()}-ed. */
    public void method_1507(Screen screen) {
        this.field_1755 = screen;
        if (screen != null) {
            // Fixed size here; the game sizes screens to its scaled window.
            screen.init(this, WINDOW_WIDTH, WINDOW_HEIGHT);
        }
    }

    public int method_47599() {
        return getFps();
    }

    public class_340 method_53526() {
        return debugHud;
    }
}
