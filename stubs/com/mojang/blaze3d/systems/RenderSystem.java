// Stand-in for Mojang's RenderSystem (not served here): no window, so no events to poll.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.SDLEventHandler;

public final class RenderSystem {
    private RenderSystem() {
    }

    /**
     * Empty here; the game's version polls the window's events.
     */
    public static void pollEvents(SDLEventHandler handler) {
    }
}
