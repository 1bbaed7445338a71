// Stand-in for Minecraft's SectionRenderDispatcher under its intermediary name (ChunkBuilder, not served here).
package net.minecraft;

public class class_846 {
    /** A render section (BuiltChunk). */
    public static class class_851 {
        private final class_2338 origin;

        public class_851(class_2338 origin) {
            this.origin = origin;
        }

        public class_2338 method_3670() {
            return origin;
        }

        public void method_22777(class_6850 region) {
        }
    }
}
