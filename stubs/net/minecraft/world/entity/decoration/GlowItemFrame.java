// Stand-in for Minecraft's GlowItemFrame (not served here).
package net.minecraft.world.entity.decoration;

public class GlowItemFrame extends ItemFrame {
    public GlowItemFrame() {
        super("minecraft:glow_item_frame");
    }
}
