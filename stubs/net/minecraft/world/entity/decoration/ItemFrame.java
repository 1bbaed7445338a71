// Stand-in for Minecraft's ItemFrame (not served here).
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;

public class ItemFrame extends Entity {
    public ItemFrame(Object type) {
        super(type, 0.75F, 0.75F);
    }
}
