// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.AttackRange;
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

/** The vanilla component types; their values' classes where the program reads them, else Object. */
public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = type();
    public static final DataComponentType<Integer> MAX_STACK_SIZE = type();
    public static final DataComponentType<Integer> MAX_DAMAGE = type();
    public static final DataComponentType<Integer> DAMAGE = type();
    public static final DataComponentType<Object> UNBREAKABLE = type();
    public static final DataComponentType<Component> CUSTOM_NAME = type();
    public static final DataComponentType<Rarity> RARITY = type();
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = type();
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = type();
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = type();
    public static final DataComponentType<Object> CREATIVE_SLOT_LOCK = type();
    public static final DataComponentType<Object> INTANGIBLE_PROJECTILE = type();
    public static final DataComponentType<FoodProperties> FOOD = type();
    public static final DataComponentType<Consumable> CONSUMABLE = type();
    public static final DataComponentType<UseRemainder> USE_REMAINDER = type();
    public static final DataComponentType<Tool> TOOL = type();
    public static final DataComponentType<Weapon> WEAPON = type();
    public static final DataComponentType<AttackRange> ATTACK_RANGE = type();
    public static final DataComponentType<SwingAnimation> SWING_ANIMATION = type();
    public static final DataComponentType<PiercingWeapon> PIERCING_WEAPON = type();
    public static final DataComponentType<KineticWeapon> KINETIC_WEAPON = type();
    public static final DataComponentType<Equippable> EQUIPPABLE = type();
    public static final DataComponentType<Object> GLIDER = type();
    public static final DataComponentType<Identifier> TOOLTIP_STYLE = type();
    public static final DataComponentType<Object> BLOCKS_ATTACKS = type();
    public static final DataComponentType<Object> DYED_COLOR = type();
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = type();
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = type();
    public static final DataComponentType<PotionContents> POTION_CONTENTS = type();
    public static final DataComponentType<Object> TRIM = type();
    public static final DataComponentType<Object> BLOCK_ENTITY_DATA = type();
    public static final DataComponentType<Object> INSTRUMENT = type();
    public static final DataComponentType<Object> OMINOUS_BOTTLE_AMPLIFIER = type();
    public static final DataComponentType<Object> FIREWORK_EXPLOSION = type();
    public static final DataComponentType<Object> FIREWORKS = type();
    public static final DataComponentType<Object> BANNER_PATTERNS = type();
    public static final DataComponentType<Object> POT_DECORATIONS = type();
    public static final DataComponentType<Object> CONTAINER = type();
    public static final DataComponentType<Object> CONTAINER_LOOT = type();

    private static <T> DataComponentType<T> type() {
        return DataComponentType.<T>builder().build();
    }
}
