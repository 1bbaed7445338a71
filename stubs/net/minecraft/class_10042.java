// Stand-in for Minecraft's LivingEntityRenderState under its intermediary name (not served here).
package net.minecraft;

public class class_10042 extends class_10017 {
    public Object field_58171;
    public double field_53325;
    public double field_53326;
    public double field_53327;
    public double field_53332;
    public Object field_53337;
}
