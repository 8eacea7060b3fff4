// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.UseRemainder;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

/** The vanilla component types, registered under their ids; their values' classes where the program reads them, else Object. */
public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b.persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Types registered with b -> b get neither codec in this stub. DataComponentPatch.CODEC skips
     * their set values and rejects them as not persistent when reading, and STREAM_CODEC leaves
     * their set values out. In the game, most of these types have codecs and are saved and synced.
     */
    public static final DataComponentType<Object> UNBREAKABLE = register("unbreakable", b -> b);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b.persistent(ComponentSerialization.CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC));
    public static final DataComponentType<Rarity> RARITY = register("rarity", b -> b);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", b -> b);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", b -> b);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", b -> b);
    public static final DataComponentType<Object> CREATIVE_SLOT_LOCK = register("creative_slot_lock", b -> b);
    public static final DataComponentType<Object> INTANGIBLE_PROJECTILE = register("intangible_projectile", b -> b);
    public static final DataComponentType<FoodProperties> FOOD = register("food", b -> b);
    public static final DataComponentType<Consumable> CONSUMABLE = register("consumable", b -> b);
    public static final DataComponentType<UseRemainder> USE_REMAINDER = register("use_remainder", b -> b);
    public static final DataComponentType<Tool> TOOL = register("tool", b -> b);
    public static final DataComponentType<Weapon> WEAPON = register("weapon", b -> b);
    public static final DataComponentType<AttackRange> ATTACK_RANGE = register("attack_range", b -> b);
    public static final DataComponentType<SwingAnimation> SWING_ANIMATION = register("swing_animation", b -> b);
    public static final DataComponentType<PiercingWeapon> PIERCING_WEAPON = register("piercing_weapon", b -> b);
    public static final DataComponentType<KineticWeapon> KINETIC_WEAPON = register("kinetic_weapon", b -> b);
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", b -> b);
    public static final DataComponentType<Object> GLIDER = register("glider", b -> b);
    public static final DataComponentType<Identifier> TOOLTIP_STYLE = register("tooltip_style", b -> b);
    public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = register("blocks_attacks", b -> b);
    public static final DataComponentType<Object> DYED_COLOR = register("dyed_color", b -> b);
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", b -> b);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", b -> b);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", b -> b);
    public static final DataComponentType<Object> TRIM = register("trim", b -> b);
    public static final DataComponentType<Object> BLOCK_ENTITY_DATA = register("block_entity_data", b -> b);
    public static final DataComponentType<Object> INSTRUMENT = register("instrument", b -> b);
    public static final DataComponentType<Object> OMINOUS_BOTTLE_AMPLIFIER = register("ominous_bottle_amplifier", b -> b);
    public static final DataComponentType<Object> FIREWORK_EXPLOSION = register("firework_explosion", b -> b);
    public static final DataComponentType<Object> FIREWORKS = register("fireworks", b -> b);
    public static final DataComponentType<Object> BANNER_PATTERNS = register("banner_patterns", b -> b);
    public static final DataComponentType<Object> POT_DECORATIONS = register("pot_decorations", b -> b);
    public static final DataComponentType<Object> CONTAINER = register("container", b -> b);
    public static final DataComponentType<Object> CONTAINER_LOOT = register("container_loot", b -> b);

    /** Builds the type and registers it as minecraft:name; types without a codec are not saved. */
    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        DataComponentType<T> type = builder.apply(DataComponentType.builder()).build();
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(
                ResourceKey.create(Registries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name)), type);
        return type;
    }
}
