// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.FuelValues;

/** Keeps its item, count and component values (the item's defaults, then what is set on the stack). */
public final class ItemStack implements DataComponentGetter, ItemInstance {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());
    /** An item by its registry id. */
    public static final Codec<Item> ITEM_NAME_CODEC = Identifier.CODEC.comapFlatMap(
            id -> {
                Item item = BuiltInRegistries.ITEM.getValue(id);
                return item != null ? DataResult.success(item) : DataResult.error(() -> "Unknown item: " + id);
            },
            item -> {
                Identifier id = BuiltInRegistries.ITEM.getKey(item);
                return id != null ? id : Identifier.withDefaultNamespace("air");
            });
    /**
     * Any integer count and an air id are accepted here, unlike the game, whose codec takes counts
     * from 1 to 99 only and rejects air.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ITEM_NAME_CODEC.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(instance, ItemStack::new));
    /** Like CODEC, with the empty stack as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            boolean empty = ops.getMapValues(input).result().map(entries -> entries.findAny().isEmpty()).orElse(false);
            return empty ? DataResult.success(Pair.of(EMPTY, input)) : CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            return stack.isEmpty() ? DataResult.success(ops.emptyMap()) : CODEC.encode(stack, ops, prefix);
        }
    };
    /** The count (0 for the empty stack), then the item's id and the component changes. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                buf.writeVarInt(stack.getCount());
                if (stack.isEmpty()) return;
                // The item goes as its identifier here, unlike the game, which writes the item's
                // numeric registry id, so these bytes do not match the game's.
                buf.writeIdentifier(registeredId(stack.getItem()));
                DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                Identifier id = buf.readIdentifier();
                Item item = BuiltInRegistries.ITEM.getValue(id);
                if (item == null) throw new IllegalStateException("Unknown item: " + id);
                return new ItemStack(item, count, DataComponentPatch.STREAM_CODEC.decode(buf));
            });
    /**
     * The same codec as the optional one here, while the game's untrusted variant reads the
     * component changes with a length prefix.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_UNTRUSTED_STREAM_CODEC = OPTIONAL_STREAM_CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                ItemStack stack = OPTIONAL_STREAM_CODEC.decode(buf);
                if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
                return stack;
            });
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = StreamCodec.of(
            (buf, stacks) -> {
                buf.writeVarInt(stacks.size());
                for (ItemStack stack : stacks) OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            buf -> {
                int size = buf.readVarInt();
                List<ItemStack> stacks = new ArrayList<>(size);
                for (int i = 0; i < size; i++) stacks.add(OPTIONAL_STREAM_CODEC.decode(buf));
                return stacks;
            });

    private static Identifier registeredId(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null) throw new IllegalStateException("Unregistered item: " + item);
        return id;
    }

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, defaults(item == null ? null : item.asItem()));
    }

    /** A stack of the item with the patch applied to its default components. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ItemStack(Item item, int count, DataComponentPatch patch) {
        this(item, count);
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            if (entry.getValue().isPresent()) set((DataComponentType) entry.getKey(), entry.getValue().get());
            else remove(entry.getKey());
        }
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    private static Map<DataComponentType<?>, Object> defaults(Item item) {
        Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();
        if (item != null) {
            item.components().forEach(c -> map.put(c.type(), c.value()));
        }
        return map;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    /** Uses the stack on a block: its item's useOn. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return getItem().useOn(context);
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    @Override
    public Holder<Item> typeHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Used up by the entity: shrinks unless it is a player with infinite materials. */
    public void consume(int amount, net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player player && player.hasInfiniteMaterials())) shrink(amount);
    }

    public void limitSize(int size) {
        if (!isEmpty() && count > size) setCount(size);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    // --- components ---

    /** An empty stack answers no component. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return isEmpty() ? null : (T) components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public <T> T update(DataComponentType<T> type, T defaultValue, UnaryOperator<T> change) {
        T current = getOrDefault(type, defaultValue);
        return set(type, change.apply(current));
    }

    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        if (!isEmpty()) components.forEach((type, value) -> put(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    public DataComponentMap getPrototype() {
        return isEmpty() ? DataComponentMap.EMPTY : item.components();
    }

    /** What the stack changes against its item's defaults. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        if (isEmpty()) return DataComponentPatch.EMPTY;
        DataComponentPatch.Builder patch = DataComponentPatch.builder();
        DataComponentMap prototype = item.components();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            if (!Objects.equals(prototype.get(e.getKey()), e.getValue())) patch.set((DataComponentType) e.getKey(), e.getValue());
        }
        for (DataComponentType<?> type : prototype.keySet()) {
            if (!components.containsKey(type)) patch.remove(type);
        }
        return patch.build();
    }

    /** This stack, carried, acting on a menu slot it is stacked on (as a bundle does); true when it did. */
    public boolean overrideStackedOnOther(Slot slot,
            ClickAction action, Player player) {
        return getItem().overrideStackedOnOther(this, slot, action, player);
    }

    public boolean isItemEnabled(FeatureFlagSet enabledFeatures) {
        return isEmpty() || getItem().isEnabled(enabledFeatures);
    }

    /** NeoForge: the stack's burn time as fuel, from the level's fuel values. */
    public int getBurnTime(RecipeType<?> recipeType, FuelValues fuelValues) {
        return fuelValues.burnDuration(this);
    }

    // --- comparisons ---

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        return typeHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return holder != null && holder.value() == getItem();
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.components.equals(b.components);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.item.hashCode() + stack.components.hashCode();
    }

    // --- values read from the components ---

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || getDamageValue() == 0);
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, Math.max(0, getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, Math.max(0, getMaxDamage())));
    }

    /** Adds damage; a stack that reaches its maximum breaks (shrinks by one). */
    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
        if (owner != null && owner.level() instanceof ServerLevel level) {
            hurtAndBreak(amount, level, owner instanceof ServerPlayer player ? player : null,
                    item -> owner.onEquippedItemBroken(item, slot));
        } else if (isDamageableItem() && amount > 0) {
            applyDamage(getDamageValue() + amount, null, item -> { });
        }
    }

    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        // No Unbreaking reduction, creative exemption or durability trigger here, unlike the game,
        // which applies all three before the damage.
        if (!isDamageableItem() || amount <= 0) return;
        applyDamage(getDamageValue() + amount, player, onBreak);
    }

    private void applyDamage(int damage, ServerPlayer player, Consumer<Item> onBreak) {
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item item = getItem();
            shrink(1);
            // The stub sets the damage back to zero after a break, while the game leaves it as it
            // is.
            setDamageValue(0);
            onBreak.accept(item);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity owner, InteractionHand hand) {
        // The hand is dropped and the break callback gets a null slot, unlike the game, which
        // passes the hand's equipment slot.
        hurtAndBreak(amount, owner, (EquipmentSlot) null);
    }

    public boolean canBeHurtBy(DamageSource source) {
        // Always true here, unlike the game, which says no when the stack's damage-resistant
        // component covers the source, as a fire-proof item in fire.
        return true;
    }

    public boolean isBroken() {
        return isDamageableItem() && getDamageValue() >= getMaxDamage();
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        // Skips the item-name component, unlike the game, which uses it after the custom name and
        // before the item's description id.
        return custom != null ? custom : Component.translatable(getItem().getDescriptionId());
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Only the name and the callbacks' lines here, unlike the game, which also adds the item's
        // own hover text, enchantments and attribute lines.
        List<Component> lines = new ArrayList<>();
        Component name = getHoverName();
        if (name != null) lines.add(name);
        // Fabric API's hook: its callbacks add to the lines last.
        ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, flag, lines);
        return lines;
    }

    public Optional<TooltipComponent> getTooltipImage() {
        // Always empty, unlike the game, which asks the item, as a bundle gives an image of its
        // contents.
        return Optional.empty();
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    public SwingAnimation getSwingAnimation() {
        return getOrDefault(DataComponents.SWING_ANIMATION, SwingAnimation.DEFAULT);
    }

    public ItemStackTemplate getCraftingRemainder() {
        return isEmpty() ? null : item.getCraftingRemainder();
    }

    public int getUseDuration(LivingEntity entity) {
        return isEmpty() ? 0 : getItem().getUseDuration(this, entity);
    }

    public ItemUseAnimation getUseAnimation() {
        return isEmpty() ? ItemUseAnimation.NONE : getItem().getUseAnimation(this);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        if (!isEmpty()) getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return isEmpty() ? this : getItem().finishUsingItem(this, level, entity);
    }

    public boolean canEquip(EquipmentSlot slot, LivingEntity entity) {
        Equippable equippable = get(DataComponents.EQUIPPABLE);
        // The entity is not checked here, unlike the game, which also asks whether the equippable
        // allows that entity type.
        return equippable != null && equippable.slot() == slot;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    // A stack of a registry holder's item.
    public ItemStack(net.minecraft.core.Holder<Item> item) {
        this(item.value());
    }

    // NeoForge's stack extension, as NeoFab injects it: no capability is known.
    public <T> T getCapability(Object capability, Object context) {
        return null;
    }
}
