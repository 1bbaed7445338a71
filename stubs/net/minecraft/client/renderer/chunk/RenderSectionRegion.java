// Stand-in for Minecraft's RenderSectionRegion (not served here): a type the mod only names.
package net.minecraft.client.renderer.chunk;

public class RenderSectionRegion {
}
