// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class CameraRenderState {
    public @Nullable Vec3 pos;
    public boolean initialized;
}
