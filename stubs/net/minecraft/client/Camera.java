// Stand-in for Minecraft's Camera (not served here): the fluid the camera is in.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;

public class Camera {
    private final FogType fluid;

    public Camera(FogType fluid) {
        this.fluid = fluid;
    }

    public FogType getFluidInCamera() {
        return fluid;
    }
}
