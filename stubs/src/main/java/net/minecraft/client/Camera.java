// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private float yRot;
    private float xRot;

    public Camera(Vec3 position) {
        this.position = position;
    }

    /** Each frame: the camera at the entity's eyes, turned as it looks (no third-person distance). */
    public void setup(Level level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        position = entity.getEyePosition(partialTick);
        setRotation(entity.getYRot(), entity.getXRot());
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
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
