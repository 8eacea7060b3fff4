// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Function;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

/** The vanilla items the program names. */
public final class Items {
    private Items() {}

    public static final Item AIR = item("air");
    public static final Item ARROW = item("arrow");
    public static final Item BEETROOT_SOUP = item("beetroot_soup");
    public static final Item BLAST_FURNACE = item("blast_furnace");
    public static final Item BONE = item("bone");
    public static final Item BOW = item("bow", BowItem::new, new Item.Properties().durability(384));
    public static final Item BOWL = item("bowl");
    public static final Item BUCKET = item("bucket");
    public static final Item BUNDLE = item("bundle", BundleItem::new, new Item.Properties().stacksTo(1)
            .component(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY));
    public static final Item CAMPFIRE = item("campfire");
    public static final Item CHORUS_FRUIT = item("chorus_fruit");
    public static final Item COMPASS = item("compass");
    public static final Item CRAFTING_TABLE = item("crafting_table");
    public static final Item CROSSBOW = item("crossbow", CrossbowItem::new, new Item.Properties().durability(465));
    public static final Item FLINT_AND_STEEL = item("flint_and_steel", FlintAndSteelItem::new, new Item.Properties().durability(64));
    public static final Item FURNACE = item("furnace");
    public static final Item GLASS_BOTTLE = item("glass_bottle");
    public static final Item GLOW_BERRIES = item("glow_berries");
    /**
     * Unlike Minecraft, this stub gives the honey bottle no stack limit of 16 and leaves no glass
     * bottle behind after drinking.
     */
    public static final Item HONEY_BOTTLE = item("honey_bottle", new Item.Properties().food(new FoodProperties(6, 1.2F, false))
            .component(DataComponents.CONSUMABLE, Consumable.builder().consumeSeconds(2.0F).animation(ItemUseAnimation.DRINK).build()));
    public static final Item IRON_BARS = item("iron_bars");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item IRON_NUGGET = item("iron_nugget");
    public static final Item MILK_BUCKET = item("milk_bucket");
    public static final Item MUSHROOM_STEW = item("mushroom_stew");
    public static final Item POTATO = item("potato");
    public static final Item POTION = item("potion");
    public static final Item PUMPKIN = item("pumpkin");
    public static final Item RABBIT_STEW = item("rabbit_stew");
    public static final Item SHEARS = item("shears");
    public static final Item SLIME_BALL = item("slime_ball");
    public static final Item SMITHING_TABLE = item("smithing_table");
    public static final Item SMOKER = item("smoker");
    public static final Item SPECTRAL_ARROW = item("spectral_arrow");
    public static final Item STONECUTTER = item("stonecutter");
    public static final Item SUGAR = item("sugar");
    public static final Item SUSPICIOUS_STEW = item("suspicious_stew");
    public static final Item SWEET_BERRIES = item("sweet_berries");
    public static final Item TIPPED_ARROW = item("tipped_arrow");
    public static final Item WATER_BUCKET = item("water_bucket");
    public static final Item WHEAT = item("wheat");
    public static final Item BEEF = item("beef");
    public static final Item COOKED_BEEF = item("cooked_beef", new Item.Properties().food(new FoodProperties(8, 12.8F, false))
            .component(DataComponents.CONSUMABLE, Consumable.builder().build()));
    public static final Item WHEAT_SEEDS = item("wheat_seeds");
    public static final Item COAL = item("coal");
    public static final Item CHARCOAL = item("charcoal");
    public static final Item BONE_MEAL = item("bone_meal");
    public static final Item GUNPOWDER = item("gunpowder");
    public static final Item LEATHER_HELMET = item("leather_helmet", new Item.Properties().durability(55)
            .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.HEAD))
            // its native protection: one point of armor on the head
            .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(new ItemAttributeModifiers.Entry(
                    Attributes.ARMOR, new AttributeModifier(Identifier.withDefaultNamespace("armor.helmet"), 1.0,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.HEAD)))));
    public static final Item SHIELD = item("shield", new Item.Properties().durability(336)
            .component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks()));
    /**
     * This stub gives chainmail boots no armor modifier, unlike Minecraft, where they add one
     * point of armor on the feet.
     */
    public static final Item CHAINMAIL_BOOTS = item("chainmail_boots", new Item.Properties().durability(195)
            .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.FEET)));
    public static final Item CHAINMAIL_LEGGINGS = item("chainmail_leggings", new Item.Properties().durability(225)
            .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.LEGS))
            // its native protection: four points of armor on the legs
            .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(new ItemAttributeModifiers.Entry(
                    Attributes.ARMOR, new AttributeModifier(Identifier.withDefaultNamespace("armor.leggings"), 4.0,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.LEGS)))));
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", new Item.Properties().durability(240)
            .component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST))
            // its native protection: six points of armor on the chest
            .component(DataComponents.ATTRIBUTE_MODIFIERS, new ItemAttributeModifiers(List.of(new ItemAttributeModifiers.Entry(
                    Attributes.ARMOR, new AttributeModifier(Identifier.withDefaultNamespace("armor.chestplate"), 6.0,
                            AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.CHEST)))));

    static {
        // The vanilla data's item tags that the program's data names.
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).bindTag(ItemTags.COALS,
                List.of(BuiltInRegistries.ITEM.wrapAsHolder(COAL), BuiltInRegistries.ITEM.wrapAsHolder(CHARCOAL)));
    }

    /**
     * Gives a plain Item with default properties, so in this stub the buckets, stews, potion and
     * block items get no stack limit, food or block, unlike Minecraft, where for example buckets
     * stack to 16, stews stack to 1, and furnaces, crafting tables and seeds place their block.
     */
    private static Item item(String name) {
        return item(name, new Item.Properties());
    }

    private static Item item(String name, Item.Properties properties) {
        return item(name, Item::new, properties);
    }

    /** Registers the vanilla item under minecraft:name, so stacks of it encode and decode by id. */
    private static Item item(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        Item item = factory.apply(properties.setId(key));
        BuiltInRegistries.ITEM.register(key, item);
        return item;
    }
}
