// Stand-in for Minecraft's KeyMapping under its intermediary name (KeyBinding, not served here): counts presses.
package net.minecraft;

public class class_304 {
    private final int keyCode;
    private int pendingPresses;

    public class_304(String name, class_3675.class_307 type, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    public int keyCode() {
        return keyCode;
    }

    /** The key went down once. */
    public void press() {
        pendingPresses++;
    }

    /** Consumes one press; false when none is left. */
    public boolean method_1436() {
        if (pendingPresses == 0) {
            return false;
        }
        pendingPresses--;
        return true;
    }
}
