/*
 * Gives a stack's attribute modifiers: its ATTRIBUTE_MODIFIERS component, or EMPTY without one.
 * Listeners of ItemAttributeModifierEvent may then change these, and the built result is returned.
 */
package de.calsator.neofab;

import de.calsator.neofab.neoforge.event.ItemAttributeModifierEvent;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/** Die Attribut-Modifikatoren eines Stapels, wie die Mods sie über {@link ItemAttributeModifierEvent} ändern. */
final class Attribute {
    private Attribute() {
    }

    static ItemAttributeModifiers berechnet(ItemStack stapel) {
        var eigene = stapel.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // With no listener, the stack's own modifiers are returned as they are and no event is
        // posted.
        if (!Bus.GLOBAL.hat(ItemAttributeModifierEvent.class)) return eigene;
        return Bus.GLOBAL.post(new ItemAttributeModifierEvent(stapel, eigene)).build();
    }
}
