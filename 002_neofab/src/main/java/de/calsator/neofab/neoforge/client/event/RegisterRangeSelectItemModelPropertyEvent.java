/*
 * Mod bus event through which mods add numeric (range select) item model properties by id and
 * codec. They go into the id mapper of RangeSelectItemModelProperties that NeoFabKlient hands in,
 * so item model definitions can name them.
 */
package de.calsator.neofab.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.Map;

import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterRangeSelectItemModelPropertyEvent extends Event implements IModBusEvent {
    private final Map<Identifier, Object> idMapper;

    public RegisterRangeSelectItemModelPropertyEvent(Map<Identifier, Object> idMapper) {
        this.idMapper = idMapper;
    }

    /** An id names one property; registering it twice is refused. */
    public void register(Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) {
        if (idMapper.putIfAbsent(id, codec) != null) {
            throw new IllegalStateException("Range select item model property " + id + " is already registered");
        }
    }
}
