// Stand-in for Minecraft's EntityRenderDispatcher (not served here): a type the mod only names.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
