// Stand-in for Mojang's GlSurface (not served here): a mixin target only.
package com.mojang.renderpearl.backend.opengl;

public class GlSurface {
}
