// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer<T extends Avatar & ClientAvatarEntity> {
    private final PlayerModel model;

    public AvatarRenderer(PlayerModel model) {
        this.model = model;
    }

    /** Hands the avatar's model to the collector for this frame; nothing is drawn. */
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    public PlayerModel getModel() {
        return model;
    }
}
