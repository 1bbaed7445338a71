// Stand-in for Minecraft's Player (not served here).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class Player extends LivingEntity {
    /**
     * Starts with no slots in this stub, unlike Minecraft's inventory menu, which holds the
     * player's slots.
     */
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    public Player() {
        super("minecraft:player");
    }
}
