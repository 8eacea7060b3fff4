/*
 * Mod bus event through which mods add select item model properties by id and type. They go into
 * the id mapper of SelectItemModelProperties that NeoFabKlient hands in.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import net.minecraft.client.renderer.item.properties.select.SelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.neoforged.bus.api.Event;

public class RegisterSelectItemModelPropertyEvent extends Event implements IModBusEvent {
    private final ExtraCodecs.LateBoundIdMapper<Identifier, SelectItemModelProperty.Type<?, ?>> idMapper;

    public RegisterSelectItemModelPropertyEvent(ExtraCodecs.LateBoundIdMapper<Identifier, SelectItemModelProperty.Type<?, ?>> idMapper) {
        this.idMapper = idMapper;
    }

    public void register(Identifier id, SelectItemModelProperty.Type<?, ?> type) {
        idMapper.put(id, type);
    }
}
