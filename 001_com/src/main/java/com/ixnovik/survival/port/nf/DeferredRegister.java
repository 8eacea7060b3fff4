/*
 * Layers typed holders and id aliases on top of a Forge DeferredRegister. Each register call hands
 * the factory to the Forge register, passes the returned RegistryObject to createHolder and
 * records the holder in entries. Items and Blocks override createHolder, so the same path yields
 * DeferredItem or DeferredBlock, which their register overrides then cast to. Aliases are
 * collected in a map and applied when the RegisterEvent for this register's registry fires, once
 * register(IEventBus) has attached the listener. Factories run later, at registration, not when
 * register is called.
 */
package com.ixnovik.survival.port.nf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * Per-mod entry-point accessor. The static factories
 * {@link #createItems(String)} / {@link #createBlocks(String)} let callers
 * reach the typed {@link Items}/{@link Blocks} registers for any namespace.
 *
 * <p>{@link #register(String, Supplier)} is the non-typed base register that
 * resolves under {@link #getRegistryKey()} — items/blocks flow through the
 * typed {@link Items#registerItem} / {@link Blocks#registerBlock}, which return
 * specialised {@link DeferredItem}/{@link DeferredBlock} wrappers.
 */
public class DeferredRegister<T> {

    /**
     * Does the actual registration; every entry added here goes through it.
     */
    protected final net.minecraftforge.registries.DeferredRegister<T> forge;
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    /**
     * Holders in call order. Only register(String, …) adds to it, so anything registered on forge
     * directly is absent.
     */
    private final List<DeferredHolder<T, ? extends T>> entries = new ArrayList<>();
    /**
     * Insertion-ordered; a second addAlias with the same from id replaces the earlier target.
     */
    private final Map<ResourceLocation, ResourceLocation> aliases = new LinkedHashMap<>();

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        // The Forge register is created with the same key and namespace, so both agree on where
        // entries go.
        this.forge = net.minecraftforge.registries.DeferredRegister.create(registryKey, namespace);
    }

    /**
     * Generic non-typed factory. Most callers should use {@link #createItems(String)}
     * / {@link #createBlocks(String)} to get the typed wrapper.
     */
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    /**
     * Generic non-typed registration. Prefer {@link Items#registerItem} or
     * {@link Blocks#registerBlock} for the typed wrappers; this is the escape
     * hatch for other registry kinds.
     */
    @SuppressWarnings("unchecked")
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        // createHolder is chosen by the runtime class, which is what makes the casts in Items and
        // Blocks hold.
        var holder = createHolder(forge.register(name, factory));
        entries.add(holder);
        return holder;
    }

    /**
     * Lazy non-typed registration: the factory receives the
     * {@link ResourceLocation} of the entry (supports self-reference patterns
     * where the entry's own id is needed inside its properties).
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> factory) {
        // The id is fixed now, but the factory runs only when the supplier is called. With
        // namespace "example" and name "ore" it receives example:ore.
        ResourceLocation id = new ResourceLocation(this.namespace, name);
        // Routes through the Supplier overload, which subclasses override, so the typed holder is
        // still produced.
        return register(name, () -> factory.apply(id));
    }

    @SuppressWarnings("unchecked")
    protected <I extends T> DeferredHolder<T, I> createHolder(RegistryObject<I> holder) {
        // The base class produces a plain DeferredHolder; Items and Blocks return their typed
        // wrappers instead.
        return new DeferredHolder<>(registryKey, holder);
    }

    /**
     * Aliases a registry entry to an additional id. Aliases are applied when the
     * matching {@link RegisterEvent} fires.
     */
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        aliases.put(from, to);
    }

    /**
     * Attaches the deferred register to Forge's RegisterEvent on {@code eventBus}.
     * Registered aliases are applied at LOWEST priority.
     */
    public void register(IEventBus eventBus) {
        // Both the Forge register and the alias listener are attached here. The alias map is read
        // when the event fires, so aliases added after this call still apply if added before the
        // matching RegisterEvent.
        forge.register(eventBus);
        // LOWEST priority runs this after other RegisterEvent listeners, and false means a
        // cancelled event is skipped.
        eventBus.addListener(EventPriority.LOWEST, false, RegisterEvent.class, this::applyAliases);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void applyAliases(RegisterEvent event) {
        // RegisterEvent fires once per registry, so every other registry is ignored, and so is an
        // empty alias map.
        if (aliases.isEmpty() || !event.getRegistryKey().equals(registryKey)) return;
        var forgeRegistry = (ForgeRegistry) event.getForgeRegistry();
        // When getForgeRegistry gives null, no alias is added.
        if (forgeRegistry == null) return;
        // Each from-to pair is passed to addAlias in insertion order.
        aliases.forEach(forgeRegistry::addAlias);
    }

    /** @return unmodifiable view of holders registered through this deferred register */
    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        // A read-only view, not a copy, so entries registered later show up in it.
        return Collections.unmodifiableList(entries);
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    public ResourceLocation getRegistryName() {
        // Derived from registryKey via m_135782_ on each call.
        return registryKey.m_135782_();
    }

    public String getNamespace() {
        return namespace;
    }

    // ------------------------------------------------------------------
    // Typed wrappers
    // ------------------------------------------------------------------

    /**
     * Items wrapper. Surfaces the common item-registration shapes
     * ({@link #registerItem(String, Function, Properties)}, {@link #registerSimpleItem(String, Properties)},
     * {@link #registerSimpleBlockItem(String, Supplier, Properties)},
     * {@link #registerSimpleBlockItem(DeferredHolder, Properties)}).
     */
    public static class Items extends DeferredRegister<Item> {
        /**
         * Uses f_256913_, the same registry key DeferredItem binds its holders to.
         */
        protected Items(String namespace) {
            super(Registries.f_256913_, namespace);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            // The cast holds because createHolder below always returns a DeferredItem.
            return (DeferredItem<I>) super.register(name, factory);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name,
                java.util.function.Function<ResourceLocation, ? extends I> factory) {
            return (DeferredItem<I>) super.register(name, factory);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(RegistryObject<I> holder) {
            return new DeferredItem<>(holder);
        }

        /** Registers {@code factory.apply(props)} under {@code name}. */
        public <I extends Item> DeferredItem<I> registerItem(String name,
                Function<Item.Properties, ? extends I> factory,
                Item.Properties props) {
            // The same props instance is handed to the factory when the supplier runs, so changes
            // made to it after this call still apply.
            return register(name, () -> factory.apply(props));
        }

        /** Convenience for {@code registerItem(name, factory, new Item.Properties())}. */
        public <I extends Item> DeferredItem<I> registerItem(String name,
                Function<Item.Properties, ? extends I> factory) {
            // A fresh Item.Properties per call, so registrations never share one.
            return registerItem(name, factory, new Item.Properties());
        }

        /** Registers a vanilla {@link Item} with given properties. */
        public DeferredItem<Item> registerSimpleItem(String name, Item.Properties props) {
            // Item::new serves as the factory, taking the given props.
            return registerItem(name, Item::new, props);
        }

        /** Registers a vanilla {@link Item} with default properties. */
        public DeferredItem<Item> registerSimpleItem(String name) {
            return registerItem(name, Item::new, new Item.Properties());
        }

        /** Registers a {@link BlockItem} pointing at {@code block}. */
        public DeferredItem<BlockItem> registerSimpleBlockItem(String name,
                Supplier<? extends net.minecraft.world.level.block.Block> block,
                Item.Properties props) {
            // block.get() runs inside the supplier, so the block is resolved when the item is
            // built, not at this call.
            return register(name, () -> new BlockItem(block.get(), props));
        }

        /** Registers a {@link BlockItem} pointing at {@code block} with default properties. */
        public DeferredItem<BlockItem> registerSimpleBlockItem(String name,
                Supplier<? extends net.minecraft.world.level.block.Block> block) {
            return registerSimpleBlockItem(name, block, new Item.Properties());
        }

        /** Registers a {@link BlockItem} pointing at {@code block} (extracting the id as the item name). */
        public DeferredItem<BlockItem> registerSimpleBlockItem(DeferredHolder<net.minecraft.world.level.block.Block, ?> block,
                Item.Properties props) {
            // The name is block.getId().m_135815_(), and the item's id takes this register's
            // namespace, not necessarily the block's. The cast works because DeferredHolder
            // implements Supplier.
            return registerSimpleBlockItem(block.getId().m_135815_(), (Supplier<? extends net.minecraft.world.level.block.Block>) block, props);
        }

        /** Registers a {@link BlockItem} pointing at {@code block} with default properties. */
        public DeferredItem<BlockItem> registerSimpleBlockItem(DeferredHolder<net.minecraft.world.level.block.Block, ?> block) {
            return registerSimpleBlockItem(block, new Item.Properties());
        }

        /** Variant that builds the Item.Properties via the caller's closure. */
        public <I extends Item> DeferredItem<I> registerItem(String name,
                Function<Item.Properties, ? extends I> factory,
                UnaryOperator<Item.Properties> op) {
            // op runs on a fresh Item.Properties inside the supplier, so it is applied at
            // registration time, once per factory call.
            return register(name, () -> factory.apply(op.apply(new Item.Properties())));
        }
    }

    /**
     * Blocks wrapper. Mirrors {@link Items} but typed to {@link DeferredBlock}.
     */
    public static class Blocks extends DeferredRegister<net.minecraft.world.level.block.Block> {
        protected Blocks(String namespace) {
            // Uses f_256747_, the same key DeferredBlock binds its holders to.
            super(Registries.f_256747_, namespace);
        }

        @Override
        public <I extends net.minecraft.world.level.block.Block> DeferredBlock<I> register(String name, Supplier<? extends I> factory) {
            // The cast holds because createHolder below always returns a DeferredBlock.
            return (DeferredBlock<I>) super.register(name, factory);
        }

        @Override
        public <I extends net.minecraft.world.level.block.Block> DeferredBlock<I> register(String name,
                java.util.function.Function<ResourceLocation, ? extends I> factory) {
            return (DeferredBlock<I>) super.register(name, factory);
        }

        @Override
        protected <I extends net.minecraft.world.level.block.Block> DeferredHolder<net.minecraft.world.level.block.Block, I> createHolder(RegistryObject<I> holder) {
            return new DeferredBlock<>(holder);
        }

        /** Registers {@code factory.apply(props)} under {@code name}. */
        public <T extends net.minecraft.world.level.block.Block> DeferredBlock<T> registerBlock(String name,
                Function<BlockBehaviour.Properties, ? extends T> factory,
                BlockBehaviour.Properties props) {
            // props is captured as given and passed to the factory when the supplier runs.
            return register(name, () -> factory.apply(props));
        }

        /** Convenience for {@code registerBlock(name, factory, BlockBehaviour.Properties.m_284310_())}. */
        public <T extends net.minecraft.world.level.block.Block> DeferredBlock<T> registerBlock(String name,
                Function<BlockBehaviour.Properties, ? extends T> factory) {
            // Each call builds new properties through BlockBehaviour.Properties.m_284310_(), so
            // registrations never share one.
            return registerBlock(name, factory, BlockBehaviour.Properties.m_284310_());
        }

        /** Registers a vanilla {@link Block} with given properties. */
        public DeferredBlock<net.minecraft.world.level.block.Block> registerSimpleBlock(String name,
                BlockBehaviour.Properties props) {
            // Block::new is the factory, so the result is a plain Block with the given props.
            return registerBlock(name, net.minecraft.world.level.block.Block::new, props);
        }
    }
}
