// Stand-in for Minecraft's Entity under its intermediary name (not served here).
package net.minecraft;

import net.minecraft.world.entity.Entity;

public class class_1297 extends Entity {
    public class_1297(Object type) {
        super(type);
    }

    public Object method_5864() {
        return getType();
    }

    public double method_23317() {
        return getX();
    }

    public double method_23321() {
        return getZ();
    }
}
