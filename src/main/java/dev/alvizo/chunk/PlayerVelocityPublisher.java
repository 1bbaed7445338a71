/*
 * Copies the local player's current movement vector into ElytraFlightSmoother on each publish
 * call, and clears the stored velocity when there is no client, no player, no vector or any thrown
 * failure.
 */
package dev.alvizo.chunk;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class PlayerVelocityPublisher {
    public static void publish() {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.player == null) { ElytraFlightSmoother.clearVelocity(); return; }
            Vec3 velocity = client.player.getDeltaMovement();
            if (velocity == null) { ElytraFlightSmoother.clearVelocity(); return; }
            ElytraFlightSmoother.publishVelocity(velocity.x, velocity.y, velocity.z);
        } catch (Throwable failure) {
            ElytraFlightSmoother.clearVelocity();
        }
    }

    private PlayerVelocityPublisher() {
    }
}
