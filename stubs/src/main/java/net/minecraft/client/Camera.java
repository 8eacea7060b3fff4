// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public Camera(Vec3 position) {
        this.position = position;
    }

    public Vec3 position() {
        return position;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Vector3fc leftVector() {
        return left;
    }
}
