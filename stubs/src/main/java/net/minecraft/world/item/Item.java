// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final DataComponentMap components;
    private final String descriptionId;

    public Item(Properties properties) {
        this.components = properties.components.build();
        this.descriptionId = properties.id != null ? properties.id.identifier().toLanguageKey(properties.blockPrefix ? "block" : "item") : null;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public boolean isEnabled(FeatureFlagSet enabledFeatures) {
        return true;
    }

    public DataComponentMap components() {
        return components;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    /** What stays in the grid when the item is crafted; no item here names one. */
    public ItemStackTemplate getCraftingRemainder() {
        return null;
    }

    /** Given by the properties, else made from the item's registry id. */
    public String getDescriptionId() {
        if (descriptionId != null) return descriptionId;
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return id != null ? id.toLanguageKey("item") : "item.unregistered";
    }

    public Component getName(ItemStack stack) {
        return stack.getHoverName();
    }

    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        return components.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** A consumable stack in the hand starts being used (eaten, drunk, read), one that blocks attacks is raised; other items pass. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.has(DataComponents.CONSUMABLE) && !stack.has(DataComponents.BLOCKS_ATTACKS)) return InteractionResult.PASS;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    /** Let go of while in use (a bow's shot); plain items do nothing and say so. */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    /** A consumable stack is consumed through its consumable component. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        var consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.onConsume(level, entity, stack) : stack;
    }

    /** NeoForge's item hook, called before useOn. */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> builder, TooltipFlag flag) {
    }

    /** The item's extra melee damage against the target; none on the stand-in. */
    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
        return 0.0F;
    }

    /** What the item does when its stack, carried, is stacked on a menu slot; plain items do nothing. */
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot,
            ClickAction action, Player player) {
        return false;
    }

    public boolean canFitInsideContainerItems() {
        return true;
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }

    public static class Properties {
        /** Starts from the game's common item components: a stack of up to 64. */
        private final DataComponentMap.Builder components = DataComponentMap.builder().set(DataComponents.MAX_STACK_SIZE, 64);
        private ResourceKey<Item> id;
        private boolean blockPrefix;

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        /** The value needs the registries: made at once with the built-in ones' lookup. A tag's holder set taken
         *  there is its registry's own, which holds the tag's members once the data packs bind them. */
        public <T> Properties delayedComponent(DataComponentType<T> type, Function<HolderLookup.Provider, T> value) {
            return component(type, value.apply(RegistryAccess.EMPTY));
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        /** The item's registry key; its description id follows from it. */
        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        static TooltipContext of(Level level) {
            return EMPTY;
        }

        static TooltipContext of(Level level, Player player) {
            return EMPTY;
        }
    }

    // b7_skills (RenewalTonicItem): how an item is used over time; plain items are not.
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.animation() : ItemUseAnimation.NONE;
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.consumeTicks() : 0;
    }
}
