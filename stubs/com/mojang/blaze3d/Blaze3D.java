// Stand-in for Mojang's Blaze3D (not served here): logs the address it was asked to open and connects to nothing.
package com.mojang.blaze3d;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Blaze3D {
    private static final Logger LOGGER = LoggerFactory.getLogger("Blaze3D");

    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        LOGGER.info("Opening {}", uri);
    }
}
