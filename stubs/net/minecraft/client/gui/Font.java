// Stand-in for Minecraft's Font (not served here): a fixed advance per character, § codes ignored.
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_ADVANCE = 6;

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') {
                i++;
            } else {
                width += CHAR_ADVANCE;
            }
        }
        return width;
    }
}
