// Stand-in for Minecraft's FogData (not served here).
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalStart;
    public float renderDistanceStart;
    public float environmentalEnd;
    public float renderDistanceEnd;
}
