/*
 * Maps named tool actions to the item stacks that can perform them. kann first rejects null or
 * empty input, then checks the two shear actions against the shears item, and otherwise falls back
 * to a predicate table keyed by action.
 */
package de.calsator.neofab.neoforge.common;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Die Werkzeug-Handlungen, die das Spiel kennt, und welche Gegenstände sie ausführen. */
public final class ItemAbilities {
    public static final ItemAbility SHEARS_HARVEST = ItemAbility.get("shears_harvest");
    public static final ItemAbility SHEARS_REMOVE_ARMOR = ItemAbility.get("shears_remove_armor");
    public static final ItemAbility BRUSH_BRUSH = ItemAbility.get("brush_brush");
    public static final ItemAbility FIRESTARTER_LIGHT = ItemAbility.get("firestarter_light");

    private static final Set<ItemAbility> SCHERE = Set.of(SHEARS_HARVEST, SHEARS_REMOVE_ARMOR);

    /** Welche Stapel eine Handlung ausführen: Scheren scheren, Pinsel bürsten, Feuerzeuge zünden. */
    private static final Map<ItemAbility, Predicate<ItemStack>> KOENNEN = Map.of(
            BRUSH_BRUSH, stack -> stack.getItem() instanceof BrushItem,
            FIRESTARTER_LIGHT, stack -> stack.getItem() instanceof FlintAndSteelItem);

    private ItemAbilities() {
    }

    /** Ob der Stapel die Handlung ausführen kann. */
    public static boolean kann(ItemStack stack, ItemAbility faehigkeit) {
        if (stack == null || stack.isEmpty() || faehigkeit == null) {
            return false;
        }
        // Both shear actions are tied to the shears item itself rather than to an item class, so
        // they bypass the predicate table.
        if (SCHERE.contains(faehigkeit)) {
            return stack.is(Items.SHEARS);
        }
        // An action with no entry here, such as any other name obtained through ItemAbility.get,
        // yields false.
        var pruefung = KOENNEN.get(faehigkeit);
        return pruefung != null && pruefung.test(stack);
    }
}
