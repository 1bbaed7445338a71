// Stand-in for Minecraft's SectionRenderDispatcher (not served here).
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    /** A render section at its origin. */
    public static class RenderSection {
        private final BlockPos origin;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos getRenderOrigin() {
            return origin;
        }

        public void compileAsync(RenderSectionRegion region) {
        }
    }
}
