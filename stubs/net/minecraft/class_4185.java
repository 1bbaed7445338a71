// Stand-in for Minecraft's Button under its intermediary name (ButtonWidget, not served here).
package net.minecraft;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The builder keeps only the message's plain string, unlike Minecraft, whose builder keeps the
 * given text component with its styling.
 */
public class class_4185 extends Button {
    protected class_4185(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    public static class_7840 method_46430(class_2561 message, OnPress onPress) {
        return new class_7840(Component.literal(message.getString()), onPress);
    }

    public void method_46421(int x) {
        setX(x);
    }

    public void method_46419(int y) {
        setY(y);
    }

    /** The button builder. */
    public static class class_7840 extends Builder {
        class_7840(Component message, OnPress onPress) {
            super(message, onPress);
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            bounds(x, y, width, height);
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
