/*
 * Registers a trade-price reader with EquipmentTradeApi. read takes the badge basis points from
 * ArmorComputation; when those are zero and the player has learned magnum intimidation while
 * holding a magnum, it uses the shared trade-price cap instead. Along the way it snapshots
 * everything the price could depend on: the head stack and a copy of it, its modification data
 * resolved through the item registry and data maps, the equipment profile generation, the config
 * slot count, and the weapon on the magnum path. The returned quote carries a supplier that
 * re-checks all of these, and read itself returns null if they already fail or the modification
 * data is out of range.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.armor.ArmorComputation;
import com.ixnovik.survival.compat.arsenal.ArsenalMagnums;
import com.ixnovik.survival.config.SurvivalConfig;
import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.data.GearModProfile;
import com.ixnovik.survival.equipment.EquipmentProfileManager;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;

import de.ixvenia.dtccore.api.EquipmentTradeApi;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Supplies the trade-price quote from the trade badge or magnum intimidation. */
public final class ThemedTradeBadge {
    private ThemedTradeBadge() {}

    public static void install() {
        EquipmentTradeApi.registerReader(ThemedTradeBadge::read);
    }

    private static EquipmentTradeApi.Quote read(ServerPlayer player) {
        final ServerLevel level = player.level();
        final ServerGamePacketListenerImpl connection = player.connection;
        final AbstractContainerMenu menu = player.containerMenu;
        final boolean creative = player.getAbilities().instabuild;
        final ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        // The copy lets ItemStack.matches detect in-place edits to the same stack object, while
        // the identity check below detects replacement.
        final ItemStack headSnapshot = head.copy();
        final long generation = EquipmentProfileManager.generation();
        final ArmorModificationData modifications =
                head.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        // Quality outside 1..6, or more than 4 installed plus unresolved mods (for example 3 + 2 =
        // 5), gives no quote.
        if (modifications != null && (modifications.quality() < 1 || modifications.quality() > 6
                || modifications.installedMods().size()
                + modifications.unresolvedMods().size() > 4)) return null;
        // A head item without modifications counts as quality 1. The slot count is recorded so
        // that a config change altering it invalidates the quote.
        final int effectiveQuality = modifications == null ? 1 : modifications.quality();
        final int effectiveSlots = SurvivalConfig.slotsForQuality(effectiveQuality);
        final List<String> identifiers = modifications == null
                ? List.of() : modifications.installedMods();
        final Object armorData = head.typeHolder().getData(DtcDataMaps.ARMOR);
        final List<TagKey<Item>> itemTags = head.typeHolder().tags().toList();
        final Item[] modItems = new Item[identifiers.size()];
        final GearModProfile[] modProfiles = new GearModProfile[identifiers.size()];
        // An unparsable or unregistered id stores null for both the item and its profile, so the
        // later check expects the same null again.
        for (int index = 0; index < identifiers.size(); index++) {
            final Identifier identifier = Identifier.tryParse(identifiers.get(index));
            modItems[index] = identifier == null ? null
                    : BuiltInRegistries.ITEM.getOptional(identifier).orElse(null);
            modProfiles[index] = modItems[index] == null ? null
                    : BuiltInRegistries.ITEM.wrapAsHolder(modItems[index])
                            .getData(DtcDataMaps.GEAR_MOD);
        }
        // Basis points use 10000 as 100%.
        int basisPoints = ArmorComputation.tradeBadgeBasisPoints(player);
        final ItemStack weapon = player.getMainHandItem();
        final ItemStack weaponSnapshot = weapon.copy();
        boolean magnumIntimidation = basisPoints == 0
                && magnumIntimidation(player, weapon);
        if (magnumIntimidation) {
            // Magnum intimidation grants the shared trade-price cap.
            basisPoints = (int) Math.round(
                    SpecialBookEffectChannel.TRADE_PRICE.sharedCap() * 10_000.0);
        }
        // Weapon checks apply only on the magnum path, so changing weapons does not void a
        // badge-based quote.
        final boolean armored = magnumIntimidation;
        final BooleanSupplier current = () -> player.level() == level
                && (!armored || player.getMainHandItem() == weapon
                        && ItemStack.matches(weapon, weaponSnapshot))
                && player.connection == connection && player.containerMenu == menu
                && player.getAbilities().instabuild == creative
                && player.getItemBySlot(EquipmentSlot.HEAD) == head
                && ItemStack.matches(head, headSnapshot)
                && EquipmentProfileManager.generation() == generation
                && SurvivalConfig.slotsForQuality(effectiveQuality)
                        == effectiveSlots
                && mapsCurrent(head, armorData, itemTags, identifiers,
                        modItems, modProfiles);
        // The supplier runs once right away; the same supplier travels with the quote for later
        // rechecks.
        return !current.getAsBoolean() ? null
                : new EquipmentTradeApi.Quote(basisPoints, current);
    }

    /** Whether the player learned magnum intimidation and holds a magnum. */
    private static boolean magnumIntimidation(
            ServerPlayer player, ItemStack stack) {
        // Both the learned effect and a magnum in the given stack are required.
        return SpecialBookEffects.learned(player,
                SpecialBookEffectKind.MAGNUM_INTIMIDATION).isPresent()
                && ArsenalMagnums.is(stack);
    }

    private static boolean mapsCurrent(
            ItemStack head,
            Object armorData,
            List<TagKey<Item>> itemTags,
            List<String> identifiers,
            Item[] modItems,
            GearModProfile[] modProfiles) {
        // The data map entry is compared by identity and the tags by ordered list equality, so a
        // reload that yields new objects or reorders the tags fails the check.
        if (head.typeHolder().getData(DtcDataMaps.ARMOR) != armorData
                || !head.typeHolder().tags().toList().equals(itemTags)) {
            return false;
        }
        // Each id is re-resolved and compared by identity with the captured item and profile, so
        // re-registered items or reloaded gear-mod data invalidate the quote.
        for (int index = 0; index < identifiers.size(); index++) {
            final Identifier identifier = Identifier.tryParse(
                    identifiers.get(index));
            final Item item = identifier == null ? null
                    : BuiltInRegistries.ITEM.getOptional(identifier).orElse(null);
            final GearModProfile profile = item == null ? null
                    : BuiltInRegistries.ITEM.wrapAsHolder(item)
                            .getData(DtcDataMaps.GEAR_MOD);
            if (item != modItems[index] || profile != modProfiles[index]) {
                return false;
            }
        }
        return true;
    }
}
