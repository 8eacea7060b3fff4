// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;

public class HumanoidRenderState extends ArmedEntityRenderState {
    public float swingAnimation;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public boolean isCrouching;
}
