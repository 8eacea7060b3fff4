/*
 * Collects a mod's entries for one registry as factory functions keyed by deferred holders. When a
 * RegisterEvent for the same registry key reaches the bus this register was attached to, it calls
 * each factory with its identifier, enters the value through the event and binds the holder to the
 * result. The calls must come in order: add entries, attach to a bus once, and add no entries
 * after the event, which throws. A static set shared by all instances records every registry key
 * used, and registerReihenfolge turns it into the posting order. The Items, Blocks and
 * DataComponents subclasses create typed holders and build properties that already carry the
 * entry's key.
 */
package de.calsator.neofab.neoforge.registries;

import de.calsator.neofab.Bruecke;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/** Sammelt die Einträge einer Mod für ein Register und trägt sie ein, sobald NeoFab auf dem
 *  Mod-Bus die Registrierung dieses Registers auslöst ({@link RegisterEvent}). */
public class DeferredRegister<T> {
    /** Die Register, für die es aufgeschobene Einträge gibt, in der Reihenfolge ihres Auftretens. */
    private static final Set<ResourceKey<? extends Registry<?>>> SCHLUESSEL = Collections.synchronizedSet(new LinkedHashSet<>());

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    /**
     * Insertion order here is the order in which factories run and values are entered. The key is
     * the holder, whose equality rests only on its resource key, so reusing a name is caught by
     * putIfAbsent.
     */
    private final Map<DeferredHolder<T, ? extends T>, Function<Identifier, ? extends T>> entries = new LinkedHashMap<>();
    /**
     * Applied only after every entry has been entered, and only when the event carries a game
     * registry; calling addAlias again with the same old name replaces the earlier target.
     */
    private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();
    private boolean registeredEventBus;
    /**
     * Set by the first matching event; from then on addEntries does nothing and register throws.
     */
    private boolean seenRegisterEvent;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        // Each instance records its key here, even if it never gets an entry; a key seen again
        // keeps its first position.
        SCHLUESSEL.add(registryKey);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static <T> DeferredRegister<T> create(Identifier registryName, String namespace) {
        return new DeferredRegister<>(ResourceKey.createRegistryKey(registryName), namespace);
    }

    public static Items createItems(String modid) {
        return new Items(modid);
    }

    public static Blocks createBlocks(String modid) {
        return new Blocks(modid);
    }

    public static DataComponents createDataComponents(ResourceKey<Registry<DataComponentType<?>>> registryKey, String modid) {
        return new DataComponents(registryKey, modid);
    }

    /** Die Register aller aufgeschobenen Einträge: zuerst Klänge, Datenkomponenten, Blöcke und
     *  Gegenstände (spätere greifen auf frühere zu), dann die übrigen in ihrer Reihenfolge. */
    public static List<ResourceKey<? extends Registry<?>>> registerReihenfolge() {
        // Example: if the keys were recorded as ITEM, a custom key X, then BLOCK, the result is
        // BLOCK, ITEM, X, because the fixed front list is filtered to the keys present and the
        // rest follow in recording order.
        List<ResourceKey<? extends Registry<?>>> vorn = List.of(Registries.SOUND_EVENT, Registries.DATA_COMPONENT_TYPE,
                Registries.BLOCK, Registries.ITEM);
        var reihe = new ArrayList<ResourceKey<? extends Registry<?>>>();
        // Iterating a synchronized set requires holding its lock, so the whole list is built
        // inside one block.
        synchronized (SCHLUESSEL) {
            for (var key : vorn) {
                if (SCHLUESSEL.contains(key)) {
                    reihe.add(key);
                }
            }
            for (var key : SCHLUESSEL) {
                if (!reihe.contains(key)) {
                    reihe.add(key);
                }
            }
        }
        return reihe;
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) {
        // The identifier is ignored; wrapping the supplier as a function lets both overloads share
        // one path.
        return register(name, key -> sup.get());
    }

    @SuppressWarnings("unchecked")
    public <I extends T> DeferredHolder<T, I> register(String name, Function<Identifier, ? extends I> func) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Eintrag nach der Registrierung: " + name);
        }
        var id = Identifier.fromNamespaceAndPath(namespace, name);
        // Goes through createHolder so that subclasses get DeferredItem or DeferredBlock; the
        // casts in those subclasses depend on this.
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        // Example: registering "ingot" twice in namespace "mymod" builds two holders with equal
        // keys; the second putIfAbsent finds the first, so it throws and the first factory stays.
        if (entries.putIfAbsent(holder, func) != null) {
            throw new IllegalArgumentException("Doppelter Eintrag: " + id);
        }
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return DeferredHolder.create(registryKey, id);
    }

    /** Meldet sich auf dem Mod-Bus für die Registrierung an; nur einmal erlaubt. */
    public void register(IEventBus bus) {
        if (registeredEventBus) {
            throw new IllegalStateException("Schon an einem Bus angemeldet: " + registryKey);
        }
        registeredEventBus = true;
        // The listener receives every RegisterEvent posted on this bus; addEntries filters out the
        // other registries.
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    /** Ein früherer Name, der auf einen heutigen Eintrag zeigt; er gilt im Register des Spiels,
     *  sobald die Einträge dort stehen. */
    public void addAlias(Identifier from, Identifier to) {
        aliases.put(from, to);
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        // A read-only view over the live keys: entries added later appear in it, and its holders
        // stay unbound until the event.
        return Collections.unmodifiableSet(entries.keySet());
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    public Identifier getRegistryName() {
        return registryKey.identifier();
    }

    public String getNamespace() {
        return namespace;
    }

    /** Trägt die Einträge bei der Registrierung ihres Registers ein, jeden nur einmal. */
    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        // Events for other registries are ignored, and a repeated event for this one does nothing,
        // so no value is entered twice.
        if (seenRegisterEvent || !event.getRegistryKey().equals(registryKey)) {
            return;
        }
        seenRegisterEvent = true;
        for (var eintrag : entries.entrySet()) {
            var holder = (DeferredHolder<T, T>) eintrag.getKey();
            // The factory receives the same identifier the holder carries, which is what the Items
            // and Blocks helpers pass to setId.
            T value = eintrag.getValue().apply(holder.getId());
            // The event stores the value in the game registry, or in NeoForgeRegistries when it
            // has none, and returns it for binding; a name already entered throws and ends the
            // loop, leaving later holders unbound.
            holder.bind(event.eintragen(holder.getId(), value));
        }
        // NeoForge's own registries arrive with a null registry, so aliases recorded for them are
        // not applied.
        if (event.getRegistry() != null) {
            aliases.forEach((alt, neu) -> Bruecke.aliasSetzen(event.getRegistry(), alt, neu));
        }
    }

    /** Gegenstände: mit Eigenschaften, die schon ihren Namen tragen. */
    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> sup) {
            return (DeferredItem<I>) super.register(name, sup);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Function<Identifier, ? extends I> func) {
            return (DeferredItem<I>) super.register(name, func);
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> func,
                                                             UnaryOperator<Item.Properties> properties) {
            // The properties are created with the item's key before the caller's operator runs, so
            // the operator receives them already named; both the operator and the factory run only
            // at registration time.
            return register(name, id -> func.apply(properties.apply(
                    new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)))));
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> func) {
            return registerItem(name, func, UnaryOperator.identity());
        }

        public DeferredItem<Item> registerSimpleItem(String name) {
            return registerItem(name, Item::new);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> registryKey,
                                                                        Identifier id) {
            // The registry key passed in is not used; the item key is rebuilt from Registries.ITEM
            // and the identifier.
            return DeferredItem.createItem(id);
        }
    }

    /** Blöcke: mit Eigenschaften, die schon ihren Namen tragen. */
    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> sup) {
            return (DeferredBlock<B>) super.register(name, sup);
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Function<Identifier, ? extends B> func) {
            return (DeferredBlock<B>) super.register(name, func);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name,
                                                               Function<BlockBehaviour.Properties, ? extends B> func,
                                                               UnaryOperator<BlockBehaviour.Properties> properties) {
            // Same pattern as for items: BlockBehaviour properties get the block's key first and
            // are then handed to the caller's operator at registration time.
            return register(name, id -> func.apply(properties.apply(
                    BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id)))));
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name,
                                                               Function<BlockBehaviour.Properties, ? extends B> func) {
            return registerBlock(name, func, UnaryOperator.identity());
        }

        @Override
        protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> registryKey,
                                                                         Identifier id) {
            // The registry key passed in is not used; the block key is rebuilt from the
            // identifier.
            return DeferredBlock.createBlock(id);
        }
    }

    /** Datenkomponenten-Arten, gebaut mit dem Baumeister des Spiels. */
    public static class DataComponents extends DeferredRegister<DataComponentType<?>> {
        protected DataComponents(ResourceKey<Registry<DataComponentType<?>>> registryKey, String namespace) {
            super(registryKey, namespace);
        }

        public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(
                String name, UnaryOperator<DataComponentType.Builder<D>> builder) {
            // The builder operator runs at registration, not at this call, and starts from a fresh
            // DataComponentType.builder().
            return register(name, () -> builder.apply(DataComponentType.builder()).build());
        }
    }
}
