/*
 * Exposes one shared profile store to the game: a server reload listener decodes every
 * equipment_profiles JSON file, converts each definition to a profile and hands the whole list to
 * the store, while the static lookups read from that same store. Item stacks are reduced to facts
 * (registry ID, tag IDs and a signature of their equipment stats for a slot) before resolution.
 * install must be called on the game event bus, or no reload listener is ever added and the store
 * is never filled from data.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.resource.ListenerKey;

public final class EquipmentProfileManager {

    /**
     * Resource files are found under the equipment_profiles directory with a .json suffix, and the
     * decoded map handed to apply is keyed by file identifier.
     */
    private static final FileToIdConverter RESOURCES =
            FileToIdConverter.json("equipment_profiles");

    private static final ListenerKey<ReloadListener> LISTENER_KEY =
            ListenerKey.create(DtcSurvivalMod.id("equipment_profiles"));

    /**
     * Shared by every static method here and by the reload listener: reloads replace its contents
     * while resolve calls read them.
     */
    private static final AtomicEquipmentProfileStore STORE =
            new AtomicEquipmentProfileStore();

    private EquipmentProfileManager() {
    }

    public static void install(IEventBus gameBus) {
        gameBus.addListener(EquipmentProfileManager::addReloadListener);
    }

    public static EquipmentResolution resolve(EquipmentItemFacts item) {
        return STORE.resolve(item);
    }

    public static EquipmentResolution resolve(ItemStack stack, EquipmentSlot slot) {
        return resolve(facts(stack, slot));
    }

    public static Optional<SetDefinition> setDefinition(String setId) {
        return STORE.setDefinition(setId);
    }

    public static Optional<WeightClass> setWeightClass(String setId) {
        return STORE.setWeightClass(setId);
    }

    public static List<EquipmentProfile> profiles() {
        return STORE.profiles();
    }

    static EquipmentItemFacts facts(ItemStack stack, EquipmentSlot slot) {
        String registryId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Tag IDs are collected as strings into an unmodifiable set, so tag selectors can test
        // membership directly.
        Set<String> tags = stack.typeHolder()
                .tags()
                .map(tag -> tag.location().toString())
                .collect(Collectors.toUnmodifiableSet());
        return new EquipmentItemFacts(registryId, tags, semanticSignature(stack, slot));
    }

    /**
     * Builds a versioned text key from the stack's declared equippable slot (or none), its armor,
     * toughness and knockback totals for the given slot, and its max damage. For example, a
     * head-slot item with 2 armor, no other modifiers and max damage 165 yields
     * v1|slot=head|armor=0x1.0p1|toughness=0x0.0p0|knockback=0x0.0p0|max_damage=165.
     */
    private static String semanticSignature(ItemStack stack, EquipmentSlot slot) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        String equipmentSlot = equippable == null ? "none" : equippable.slot().getName();
        ItemAttributeModifiers modifiers = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Totals start from zero and negative results are clamped to zero; hex float text keeps
        // the exact value, so even a tiny stat change alters the signature.
        float armor = (float) Math.max(0.0D,
                modifiers.compute(Attributes.ARMOR, 0.0D, slot));
        float toughness = (float) Math.max(0.0D,
                modifiers.compute(Attributes.ARMOR_TOUGHNESS, 0.0D, slot));
        float knockbackResistance = (float) Math.max(0.0D,
                modifiers.compute(Attributes.KNOCKBACK_RESISTANCE, 0.0D, slot));
        return "v1|slot=" + equipmentSlot
                + "|armor=" + Float.toHexString(armor)
                + "|toughness=" + Float.toHexString(toughness)
                + "|knockback=" + Float.toHexString(knockbackResistance)
                + "|max_damage=" + stack.getMaxDamage();
    }

    public static long generation() {
        return STORE.generation();
    }

    public static void reset() {
        STORE.reset();
    }

    /**
     * Adds one listener instance each time the server collects reload listeners, identified by the
     * mod's equipment_profiles key.
     */
    private static void addReloadListener(AddServerReloadListenersEvent event) {
        event.addRetainedListener(LISTENER_KEY, new ReloadListener());
    }

    private static final class ReloadListener
            extends SimpleJsonResourceReloadListener<EquipmentProfileDefinition> {

        private ReloadListener() {
            super(EquipmentProfileDefinition.CODEC, RESOURCES);
        }

        @Override
        protected void apply(
                Map<Identifier, EquipmentProfileDefinition> objects,
                ResourceManager resourceManager,
                ProfilerFiller profiler) {
            // Conversion is all-or-nothing: if any single definition fails toProfile, the whole
            // batch is dropped and the store keeps its previous generation.
            List<EquipmentProfile> profiles;
            try {
                profiles = objects.values().stream()
                        .map(EquipmentProfileDefinition::toProfile)
                        .toList();
            } catch (RuntimeException exception) {
                DtcSurvivalMod.LOGGER.error(
                        "DTC equipment profile reload rejected; previous generation retained: {}",
                        exception.getMessage());
                return;
            }
            // A list that converted cleanly can still be refused by the store; the result carries
            // either the new active count or the retained generation with a reason.
            AtomicEquipmentProfileStore.ReloadResult result = STORE.reload(profiles);
            if (result.activated()) {
                DtcSurvivalMod.LOGGER.info(
                        "Activated {} DTC equipment profiles atomically in generation {}",
                        result.activeProfileCount(), result.generation());
            } else {
                DtcSurvivalMod.LOGGER.error(
                        "DTC equipment profile reload rejected; generation {} retained: {}",
                        result.generation(), result.message());
            }
        }
    }
}
