// Stand-in for Minecraft's EntityRenderState (not served here).
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
