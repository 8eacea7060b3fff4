/*
 * Gives listeners a working copy of a stack's default attribute modifiers to add to, filter or
 * clear, then turns the final list into a new ItemAttributeModifiers through build. The defaults
 * object is kept as passed in, so getDefaultModifiers still reports the starting set after edits.
 */
package de.calsator.neofab.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.Event;

/** Die Attribut-Modifikatoren eines Stapels; Zuhörer fügen hinzu oder entfernen. */
public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final ItemAttributeModifiers defaultModifiers;
    private final List<ItemAttributeModifiers.Entry> modifiers;

    public ItemAttributeModifierEvent(ItemStack stack, ItemAttributeModifiers defaultModifiers) {
        this.stack = stack;
        this.defaultModifiers = defaultModifiers;
        // Copied into a mutable ArrayList so listener edits do not touch the defaults' own list.
        this.modifiers = new ArrayList<>(defaultModifiers.modifiers());
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public ItemAttributeModifiers getDefaultModifiers() {
        return defaultModifiers;
    }

    /** Die jetzt geltenden Einträge (unveränderliche Sicht). */
    public List<ItemAttributeModifiers.Entry> getModifiers() {
        // A snapshot from List.copyOf: it cannot be modified, and later edits to the event do not
        // show in it.
        return List.copyOf(modifiers);
    }

    public boolean addModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        // Refuses the entry when one with the same attribute and modifier id already exists,
        // whatever its slot; for example, adding id X again under a second slot group returns
        // false and keeps the first entry.
        for (var entry : modifiers) {
            if (gleich(entry, attribute, modifier)) {
                return false;
            }
        }
        return modifiers.add(new ItemAttributeModifiers.Entry(attribute, modifier, slot));
    }

    /** Derselbe Eintrag: gleiches Attribut, gleiche Kennung des Modifikators. */
    private static boolean gleich(ItemAttributeModifiers.Entry entry, Holder<Attribute> attribute, AttributeModifier modifier) {
        return entry.attribute().equals(attribute) && entry.modifier().id().equals(modifier.id());
    }

    public boolean removeIf(java.util.function.Predicate<ItemAttributeModifiers.Entry> filter) {
        return modifiers.removeIf(filter);
    }

    public void clearModifiers() {
        modifiers.clear();
    }

    /** Die Modifikatoren nach allen Zuhörern. */
    public ItemAttributeModifiers build() {
        // Copies again so the built result stays fixed if the event's list is edited afterwards.
        return new ItemAttributeModifiers(List.copyOf(modifiers));
    }
}
