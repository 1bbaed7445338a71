// Stand-in for Minecraft's SoundInstance under its intermediary name (not served here).
package net.minecraft;

public interface class_1113 {
    Object method_4775();

    boolean method_4787();

    double method_4784();

    double method_4779();

    double method_4778();
}
