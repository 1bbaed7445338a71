// Stand-in for Minecraft's Slot (not served here): the container it belongs to.
package net.minecraft.world.inventory;

public class Slot {
    public final Object container;

    public Slot(Object container) {
        this.container = container;
    }
}
