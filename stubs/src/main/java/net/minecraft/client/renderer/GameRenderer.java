// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The renderer entry points the program asks for; nothing is drawn. */
public class GameRenderer {
    private final Lighting lighting = new Lighting();
    private @Nullable Camera mainCamera;

    public Lighting lighting() {
        return lighting;
    }

    public @Nullable Camera mainCamera() {
        return mainCamera;
    }

    /** Without a camera projection the point is returned as it is. */
    public Vec3 projectPointToScreen(Vec3 point) {
        return point;
    }
}
