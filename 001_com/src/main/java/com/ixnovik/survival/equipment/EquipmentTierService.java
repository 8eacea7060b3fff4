/*
 * Keeps armor stacks' quality component, durability and native armor attribute in line with the
 * item armor data map. install wires lifecycle listeners: a datapack sync marks server data ready
 * and re-initializes each relevant player's inventory and supplemental equipment attachment, and
 * an equipment change re-initializes only the incoming stack. Both paths then invalidate
 * ArmorCache and re-apply per-slot armor modifiers. Two volatile flags gate the work:
 * serverDataReady is set by datapack sync and cleared by a server-side data map update or server
 * stop, while clientDataReady is set by a client sync.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.armor.ArmorCache;
import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.ItemAttributeModifierEvent;
import de.calsator.neofab.neoforge.event.OnDatapackSyncEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapsUpdatedEvent;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;

public final class EquipmentTierService {
    /**
     * The four humanoid armor slots; nativeArmorBasis and armorQualityId reject any other slot.
     */
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET);
    /**
     * Stays false from a server-side data map reload until the next datapack sync, so durability
     * edits and modifier re-adds never run against a half-loaded map.
     */
    private static volatile boolean serverDataReady;
    private static volatile boolean clientDataReady;

    private EquipmentTierService() {
    }

    public static void install(IEventBus bus) {
        bus.addListener(EquipmentTierService::loggedIn);
        bus.addListener(EquipmentTierService::equipmentChanged);
        // Runs at LOWEST priority because addNativeArmorDelta bails unless the prototype's armor
        // entry is still present exactly once after every other listener has run.
        bus.addListener(EventPriority.LOWEST, EquipmentTierService::nativeAttributes);
        bus.addListener(EquipmentTierService::dataMapsUpdated);
        bus.addListener(EquipmentTierService::datapackSync);
        // Server stop clears both flags, so the next world waits for a fresh sync before any
        // scaling happens.
        bus.addListener((ServerStoppedEvent ignored) -> { serverDataReady = false; clientDataReady = false; });
    }

    /**
     * Edits every player inventory slot and every supplemental equipment stack in place, then
     * marks the inventory changed only when something differed, and always invalidates the cache
     * and, on the server, refreshes the armor modifiers.
     */
    public static void initializeInventory(Player player) {
        boolean changed = false;
        for (int i=0; i<player.getInventory().getContainerSize(); i++) {
            changed |= initializeArmorStack(player.getInventory().getItem(i));
        }
        var attachment = player.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get());
        // Stacks are edited in a separate list, and the attachment is replaced through setData
        // only when at least one of them changed.
        List<ItemStack> mirror = new ArrayList<>(attachment.copiedStacksInSlotOrder());
        boolean attachmentChanged = false;
        for (ItemStack stack : mirror) attachmentChanged |= initializeArmorStack(stack);
        if (attachmentChanged) {
            player.setData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get(), attachment.withStacks(mirror));
            changed = true;
        }
        if (changed) player.getInventory().setChanged();
        // Invalidated even when no stack changed, because a data map reload alone can change the
        // derived armor values.
        ArmorCache.invalidate(player);
        if (player instanceof ServerPlayer server) refreshNativeArmor(server);
    }

    /**
     * Returns true when any component was written. A stack with no armor profile skips the quality
     * stamp but still goes through durability synchronization.
     */
    public static boolean initializeArmorStack(ItemStack stack) {
        if (stack.isEmpty()) return false;
        var profile = stack.typeHolder().getData(DtcDataMaps.ARMOR);
        if (profile == null) return synchronizeArmorQuality(stack);
        int quality = EquipmentTier.level(stack, profile.defaultQuality());
        // The null check comes first because comparing a null boxed Integer with an int would
        // unboxing-throw.
        boolean changed = stack.get(ModDataComponents.EQUIPMENT_QUALITY.get()) == null
                || stack.get(ModDataComponents.EQUIPMENT_QUALITY.get()) != quality;
        if (changed) stack.set(ModDataComponents.EQUIPMENT_QUALITY.get(), quality);
        var modifications = stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        // The modifications record carries its own copy of the quality; it is rebuilt with the
        // installed and unresolved mods kept and only the quality replaced.
        if (modifications != null && modifications.quality() != quality) {
            stack.set(ModDataComponents.ARMOR_MODIFICATIONS.get(), new ArmorModificationData(
                    1,
                    quality,
                    modifications.installedMods(),
                    modifications.unresolvedMods()));
            changed = true;
        }
        // synchronizeArmorQuality is placed before the || so it still runs when changed is already
        // true.
        return synchronizeArmorQuality(stack) || changed;
    }

    public static boolean synchronizeArmorQuality(ItemStack stack) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Returns false without touching the stack unless the data is ready and the call is on the
        // running server's own thread.
        if (!serverDataReady || server == null || !server.isSameThread()) return false;
        ArmorProfile profile = stack.isEmpty() ? null : stack.typeHolder().getData(DtcDataMaps.ARMOR);
        return normalizeNativeDurability(stack, profile);
    }

    /**
     * Rescales durability for single, breakable stacks that carry a DAMAGE component and have both
     * prototype and current MAX_DAMAGE at 2 or more. It returns true only when it wrote something.
     */
    static boolean normalizeNativeDurability(ItemStack stack, ArmorProfile profile) {
        if (stack.isEmpty() || stack.getCount() != 1 || stack.has(DataComponents.UNBREAKABLE)) return false;
        Integer prototype = stack.getPrototype().get(DataComponents.MAX_DAMAGE);
        Integer current = stack.get(DataComponents.MAX_DAMAGE);
        if (prototype == null || current == null || prototype < 2 || current < 2 || stack.getMaxDamage() != current
                || !stack.has(DataComponents.DAMAGE)) return false;
        int damage = stack.getDamageValue();
        if (damage < 0 || damage > current) return false;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        var legacy = stack.get(ModDataComponents.ARMOR_QUALITY_BASIS.get());
        // Ownership check: with no basis component the stack must still have its prototype
        // maximum, and with one the basis must own this item id and both maxima. Otherwise
        // something else changed the durability and it is left alone.
        if (legacy == null ? !current.equals(prototype) : !legacy.owns(itemId, prototype, current)) return false;

        boolean scale = profile != null && profile.nativeProtectionPolicy() == NativeProtectionPolicy.SCALE_NATIVE_BY_QUALITY;
        // Without quality scaling, a maximum set earlier by this service is restored to the
        // prototype value, with the wear carried over and the basis component removed.
        if (!scale) {
            if (legacy == null) return false;
            int wear = EquipmentTier.preserveWear(damage, current, prototype);
            // If an unbroken stack's carried-over wear would reach or pass the new maximum,
            // nothing is changed, so rescaling never breaks an item.
            if (damage < current && wear >= prototype) return false;
            stack.set(DataComponents.MAX_DAMAGE, prototype);
            stack.setDamageValue(wear);
            stack.remove(ModDataComponents.ARMOR_QUALITY_BASIS.get());
            return true;
        }
        var modifier = nativeArmorBasis(stack);
        if (modifier.isEmpty()) return false;
        int quality = EquipmentTier.level(stack, profile.defaultQuality());
        int maximum = EquipmentTier.nativeMaximumDamage(prototype, quality);
        ArmorQualityData basis = new ArmorQualityData(1, itemId, prototype,
                quality, maximum, profile.weightClass().name());
        // An equal basis means the same inputs were already applied, which makes repeated calls
        // idempotent.
        if (basis.equals(legacy)) return false;
        int wear = EquipmentTier.preserveWear(damage, current, maximum);
        if (damage < current && wear >= maximum) return false;
        // The basis is stamped even when the scaled maximum equals the current one, so later calls
        // see the stack as owned.
        if (maximum != current) {
            stack.set(DataComponents.MAX_DAMAGE, maximum);
            stack.setDamageValue(wear);
        }
        stack.set(ModDataComponents.ARMOR_QUALITY_BASIS.get(), basis);
        return true;
    }

    private static boolean dataReadyForAttributes() {
        // With no server in this process the client flag decides. With an integrated or dedicated
        // server the server flag decides.
        return ServerLifecycleHooks.getCurrentServer() == null ? clientDataReady : serverDataReady;
    }
    private static void nativeAttributes(ItemAttributeModifierEvent event) { if (dataReadyForAttributes()) addNativeArmorDelta(event); }

    /**
     * Adds only a reduction: the delta is amount times (factor minus 1). For native armor 6 and a
     * factor of 0.5 the delta is -3, leaving 3. A factor of 1 or more adds nothing, so this path
     * never raises native armor.
     */
    static void addNativeArmorDelta(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty() || stack.getCount() != 1 || stack.has(DataComponents.UNBREAKABLE)) return;
        var profile = stack.typeHolder().getData(DtcDataMaps.ARMOR);
        if (profile == null || profile.nativeProtectionPolicy() != NativeProtectionPolicy.SCALE_NATIVE_BY_QUALITY) return;
        int quality = EquipmentTier.level(stack, profile.defaultQuality());
        var basis = nativeArmorBasis(stack);
        if (basis.isEmpty()) return;
        ItemAttributeModifiers.Entry entry = basis.get();
        // Skips when default modifiers differ from the prototype's, when the native armor id is
        // not matched exactly once, or when the exact entry is gone, meaning another listener
        // already changed it.
        if (!event.getDefaultModifiers().equals(stack.getPrototype().get(DataComponents.ATTRIBUTE_MODIFIERS))
                || event.getModifiers().stream().filter(candidate -> candidate.matches(Attributes.ARMOR, entry.modifier().id())).count() != 1
                || !event.getModifiers().contains(entry)) return;
        double protectionDelta = entry.modifier().amount() * (EquipmentTier.nativeArmorFactor(profile.weightClass(), quality) - 1.0);
        if (protectionDelta >= 0 ) return;
        // EQUIPPABLE is non-null here because nativeArmorBasis only returns an entry when it is
        // present.
        EquipmentSlot slot = stack.get(DataComponents.EQUIPPABLE).slot();
        // The per-slot id lets refreshNativeArmor find and replace this modifier.
        event.addModifier(Attributes.ARMOR, new AttributeModifier(armorQualityId(slot), protectionDelta,
                AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.bySlot(slot));
    }

    /**
     * Yields the prototype's single ARMOR modifier only when the stack's equippable and attribute
     * modifiers equal the prototype's, the slot is humanoid armor, and the entry targets that
     * slot's group with a finite positive ADD_VALUE amount. Otherwise it returns empty, and no
     * scaling happens.
     */
    static Optional<ItemAttributeModifiers.Entry> nativeArmorBasis(ItemStack stack) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null || !ARMOR_SLOTS.contains(equippable.slot())
                || !Objects.equals(equippable, stack.getPrototype().get(DataComponents.EQUIPPABLE))) return Optional.empty();
        var prototypeModifiers = stack.getPrototype().get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (prototypeModifiers == null || !prototypeModifiers.equals(stack.get(DataComponents.ATTRIBUTE_MODIFIERS))) return Optional.empty();
        List<ItemAttributeModifiers.Entry> matches = prototypeModifiers.modifiers().stream()
                .filter(entry -> entry.attribute().equals(Attributes.ARMOR)).toList();
        if (matches.size() != 1) return Optional.empty();
        ItemAttributeModifiers.Entry entry = matches.getFirst();
        if (!entry.slot().equals(EquipmentSlotGroup.bySlot(equippable.slot()))
                || entry.modifier().operation() != AttributeModifier.Operation.ADD_VALUE
                || !Double.isFinite(entry.modifier().amount()) || entry.modifier().amount() <= 0) return Optional.empty();
        return Optional.of(entry);
    }
    static Identifier armorQualityId(EquipmentSlot slot) {
        // Throws for any slot outside ARMOR_SLOTS, so ids exist only for the four armor slots.
        if (!ARMOR_SLOTS.contains(slot)) throw new IllegalArgumentException("not a humanoid armor slot");
        return Identifier.fromNamespaceAndPath("b7_survival", "armor_quality/" + slot.getName());
    }

    private static void dataMapsUpdated(DataMapsUpdatedEvent event) {
        // Only item-registry data map updates matter. A client sync marks the client ready, and
        // any other cause clears the server flag until the next datapack sync.
        if (event.getRegistryKey() != Registries.ITEM) return;
        if (event.getCause() == DataMapsUpdatedEvent.UpdateCause.CLIENT_SYNC) clientDataReady = true;
        else serverDataReady = false;
    }
    private static void datapackSync(OnDatapackSyncEvent event) {
        // The flag is set before initializing inventories; otherwise synchronizeArmorQuality would
        // return early for every stack.
        serverDataReady = true;
        event.getRelevantPlayers().forEach(EquipmentTierService::initializeInventory);
    }

    /** Re-applies each armor slot's quality modifier as a transient modifier from the equipped, unbroken stack. */
    private static void refreshNativeArmor(ServerPlayer player) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.isSameThread()) return;
        AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
        if (armor == null) return;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            Identifier id = armorQualityId(slot);
            // The old modifier is removed before the readiness check, so stale modifiers are
            // cleared even while data is not ready.
            armor.removeModifier(id);
            if (!serverDataReady) continue;
            ItemStack stack = player.getItemBySlot(slot);
            // Broken or empty stacks contribute no quality modifier.
            if (stack.isEmpty() || stack.isBroken()) continue;
            // Transient modifiers are not saved with the player, so they are rebuilt from the
            // equipped stacks on each refresh.
            stack.getAttributeModifiers().forEach(slot, (attribute, modifier) -> {
                if (attribute.equals(Attributes.ARMOR) && modifier.id().equals(id)) armor.addTransientModifier(modifier);
            });
        }
    }

    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) initializeInventory(player);
    }
    private static void equipmentChanged(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only the incoming stack is initialized; the outgoing one keeps its components.
            if (initializeArmorStack(event.getTo())) player.getInventory().setChanged();
            ArmorCache.invalidate(player);
            refreshNativeArmor(player);
        }
    }
}
