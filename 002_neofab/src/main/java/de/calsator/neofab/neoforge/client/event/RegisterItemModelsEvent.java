/*
 * Mod bus event posted at client start with the id mapper of ItemModels, the table of
 * item model types by id that the game decodes resources with; the mods of this program add none.
 */
package de.calsator.neofab.neoforge.client.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

public class RegisterItemModelsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, Object> idMapper;

    public RegisterItemModelsEvent(Map<Identifier, Object> idMapper) {
        this.idMapper = idMapper;
    }

    public Map<Identifier, Object> getIdMapper() {
        return idMapper;
    }
}
