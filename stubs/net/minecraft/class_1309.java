// Stand-in for Minecraft's LivingEntity under its intermediary name (not served here).
package net.minecraft;

public class class_1309 extends class_1297 {
    public class_1309(Object type) {
        super(type);
    }
}
