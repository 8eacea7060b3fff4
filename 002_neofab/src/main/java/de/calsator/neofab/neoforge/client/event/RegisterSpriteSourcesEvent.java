/*
 * Mod bus event posted at client start with the id mapper of SpriteSources, the table of
 * sprite source types by id that the game decodes resources with; the mods of this program add none.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterSpriteSourcesEvent extends Event implements IModBusEvent {
    private final Map<Identifier, Object> idMapper;

    public RegisterSpriteSourcesEvent(Map<Identifier, Object> idMapper) {
        this.idMapper = idMapper;
    }

    public Map<Identifier, Object> getIdMapper() {
        return idMapper;
    }
}
