// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Tells a client the base values and modifiers of attributes of the entity with that id. */
public record ClientboundUpdateAttributesPacket(int entityId, List<AttributeSnapshot> attributes) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleUpdateAttributes(this);
    }

    /** One attribute's base value and modifiers. */
    public record AttributeSnapshot(Holder<Attribute> attribute, double base, List<AttributeModifier> modifiers) {
        public AttributeSnapshot(AttributeInstance instance) {
            this(instance.getAttribute(), instance.getBaseValue(), List.copyOf(instance.getModifiers()));
        }
    }
}
