// Stand-in for Minecraft's Frustum under its intermediary name (not served here).
package net.minecraft;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.culling.Frustum;

public class class_4604 extends Frustum {
    public class_4604(Matrix4f modelView, Matrix4f projection) {
        super(modelView, projection);
    }
}
