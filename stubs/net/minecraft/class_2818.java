// Stand-in for Minecraft's LevelChunk under its intermediary name (WorldChunk, not served here).
package net.minecraft;

public class class_2818 {
    private final class_1923 pos;

    public class_2818(int chunkX, int chunkZ) {
        this.pos = new class_1923(chunkX, chunkZ);
    }

    public class_1923 method_12004() {
        return pos;
    }
}
