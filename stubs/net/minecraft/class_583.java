// Stand-in for Minecraft's EntityModel under its intermediary name (not served here): counts its animation passes.
package net.minecraft;

public class class_583<T> {
    private int animated;

    public void method_2819(class_10017 state) {
        animated++;
    }

    public int animated() {
        return animated;
    }
}
