// Stand-in for Mojang's GpuSurface (not served here).
package com.mojang.renderpearl.api.device;

public interface GpuSurface {
    /** How frames are presented. */
    enum PresentMode {
        IMMEDIATE, MAILBOX, FIFO, FIFO_RELAXED
    }

    /** A surface configuration. */
    record Configuration(PresentMode presentMode) {
    }
}
