// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.SwingAnimationType;

import org.jspecify.annotations.Nullable;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public @Nullable HumanoidArm mainArm;
    public @Nullable HumanoidArm attackArm;
    public @Nullable SwingAnimationType swingAnimationType;
    public float attackTime;
}
