// Stand-in for Minecraft's FogData under its intermediary name (not served here).
package net.minecraft;

public class class_7285 {
    public float field_60582;
    public float field_60583;
    public float field_60584;
    public float field_60585;
}
