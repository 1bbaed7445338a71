// Stand-in for Minecraft's key event under its intermediary name (KeyInput, not served here).
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
