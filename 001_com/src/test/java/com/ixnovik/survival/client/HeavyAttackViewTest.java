/*
 * Hands HeavyAttackClient an impact payload for the local player's own id, then sets up a camera
 * and submits an avatar render state with that id. It checks that the camera's pitch rises above
 * the player's and that the avatar is posed with the right arm in a whack swing. The feedback
 * stays in HeavyAttackClient for the shared client, so the test clears it in finally.
 */
package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.combat.HeavyAttackProfile;
import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A heavy blow's impact on the local player kicks the camera's pitch and poses the player's avatar. */
class HeavyAttackViewTest {
    @Test
    void theImpactOfTheLocalPlayersHeavyBlowKicksTheCameraAndSwingsTheAvatarsArm() {
        var client = ClientStart.client();
        var profile = new HeavyAttackProfile(HeavyAttackProfile.Style.IMPACT, 1.5F, 1.5F, 1.0F, 4, 10, 10);
        // The payload is accepted straight on the client, with no server, carrying the client
        // player's id.
        HeavyAttackClient.accept(HeavyAttackFeedbackPayload.impact(client.player.getId(), profile,
                HeavyAttackFeedbackPayload.Impact.ENTITY));
        try {
            var camera = new Camera(Vec3.ZERO);
            camera.setup(client.level, client.player, false, false, 1.0F);
            // The kick shows as a camera pitch greater than the player's own.
            assertTrue(camera.getXRot() > client.player.getXRot());

            var state = new AvatarRenderState();
            // The render state gets the id the payload named, so the renderer can match this
            // avatar to the blow.
            state.id = client.player.getId();
            state.mainArm = HumanoidArm.RIGHT;
            // An empty model part is enough to build the renderer for submit.
            new AvatarRenderer<LocalPlayer>(new PlayerModel(new ModelPart(List.of(), Map.of()), false))
                    .submit(state, new PoseStack(), null, new CameraRenderState());
            assertEquals(HumanoidArm.RIGHT, state.attackArm);
            assertEquals(SwingAnimationType.WHACK, state.swingAnimationType);
        } finally {
            // Cleared in finally so that a failed assertion cannot leave the kick for later tests
            // on the shared client.
            HeavyAttackClient.clear();
        }
    }
}
