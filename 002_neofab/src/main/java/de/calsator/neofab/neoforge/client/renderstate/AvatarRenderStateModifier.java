/*
 * Changes an avatar's render state after the game extracted it, registered through
 * RegisterRenderStateModifiersEvent.
 */
package de.calsator.neofab.neoforge.client.renderstate;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

public abstract class AvatarRenderStateModifier {
    public abstract <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state);
}
