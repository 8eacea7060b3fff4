// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer<T extends Avatar & ClientAvatarEntity> {
    private final PlayerModel model;

    public AvatarRenderer(PlayerModel model) {
        this.model = model;
    }

    public PlayerModel getModel() {
        return model;
    }
}
