/*
 * Mod bus event through which mods add render state modifiers. Avatar modifiers are kept in
 * AVATAR, in registration order, and applied to every extracted avatar render state.
 */
package de.calsator.neofab.neoforge.client.renderstate;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.neoforged.bus.api.Event;

public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    /** Every avatar render state modifier, in registration order. */
    public static final List<AvatarRenderStateModifier> AVATAR = new CopyOnWriteArrayList<>();

    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) {
        AVATAR.add(modifier);
    }

    /** Runs every avatar modifier over a freshly extracted state. */
    public static <T extends Avatar & ClientAvatarEntity> void anwenden(T entity, AvatarRenderState state) {
        for (AvatarRenderStateModifier modifier : AVATAR) modifier.accept(entity, state);
    }
}
