// Stand-in for Minecraft's EntityRenderState under its intermediary name (not served here).
package net.minecraft;

public class class_10017 {
}
