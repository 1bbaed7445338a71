// Stand-in for Minecraft's FogRenderer (not served here): a type the mod only names.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
