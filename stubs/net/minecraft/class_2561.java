// Stand-in for Minecraft's text component under its intermediary name (Text, not served here): plain text only.
package net.minecraft;

import net.minecraft.network.chat.Component;

public class class_2561 {
    private final String text;

    protected class_2561(String text) {
        this.text = text;
    }

    public static class_2561 method_43470(String text) {
        return Component.literal(text);
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
