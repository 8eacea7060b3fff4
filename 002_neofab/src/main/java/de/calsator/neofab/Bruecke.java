/*
 * Entry points that the mods call in place of NeoForge members that have no counterpart on
 * Fabric, or whose generic form cannot be resolved there: listeners are added with their event
 * class given, creative tabs are built through Fabric's builder, key mappings are read through
 * Fabric's helper, registry aliases are kept per registry, and the per-frame render data is
 * cleared before each level extraction.
 */
package de.calsator.neofab;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

/** Brücke für NeoForge-Aufrufe, die unter Fabric eine andere Form brauchen. */
public final class Bruecke {
    /**
     * The class holds only static methods; the private constructor keeps it from being
     * instantiated.
     */
    private Bruecke() {
    }

    // --- Lauscher mit ausdrücklicher Ereignisklasse ---

    public static <T extends Event> void addListener(IEventBus bus, Consumer<T> lauscher, Class<T> art) {
        bus.addListener(art, lauscher);
    }

    public static <T extends Event> void addListener(IEventBus bus, EventPriority prioritaet, Consumer<T> lauscher,
                                                     Class<T> art) {
        bus.addListener(prioritaet, art, lauscher);
    }

    public static <T extends Event> void addListener(IEventBus bus, EventPriority prioritaet, boolean auchAbgebrochen,
                                                     Consumer<T> lauscher, Class<T> art) {
        bus.addListener(prioritaet, auchAbgebrochen, art, lauscher);
    }

    // --- Register-Aliase ---

    /** Aliase je Register: alte Kennung → neue Kennung. */
    private static final Map<Object, Map<Identifier, Identifier>> ALIASE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Führt {@code alt} im Register künftig als {@code neu}. */
    public static void aliasSetzen(Object register, Identifier alt, Identifier neu) {
        ALIASE.computeIfAbsent(register, r -> new ConcurrentHashMap<>()).put(alt, neu);
    }

    /** Die Kennung, für die {@code schluessel} im Register steht, oder {@code null} ohne Alias. */
    public static Identifier alias(Object register, Identifier schluessel) {
        var aliase = ALIASE.get(register);
        if (aliase == null) return null;
        // Aliase dürfen aufeinander zeigen; eine Schleife endet beim ersten Wiedersehen.
        Identifier ziel = aliase.get(schluessel);
        var gesehen = new java.util.HashSet<Identifier>();
        while (ziel != null && gesehen.add(ziel) && aliase.containsKey(ziel)) {
            ziel = aliase.get(ziel);
        }
        return ziel;
    }

    // --- Kreativ-Reiter ---

    /** Ein Reiter-Baukasten ohne feste Zeile und Spalte, wie NeoForges {@code CreativeModeTab.builder()}. */
    public static CreativeModeTab.Builder creativeTabBuilder() {
        return FabricItemGroup.builder();
    }

    // --- Tastenbelegungen ---

    /** Die Taste, auf die die Belegung gerade gelegt ist. */
    public static InputConstants.Key keyMappingKey(KeyMapping belegung) {
        return KeyMappingHelper.getBoundKeyOf(belegung);
    }

    /**
     * Ob Konfliktkontext und Zusatztaste der Belegung gerade gelten. Beides führt der Klient-Teil
     * ({@code TastenZusatz}); ohne ihn gilt jede Belegung.
     */
    public static boolean keyMappingAktiv(KeyMapping belegung) {
        var zusatz = Ref.klasse("de.calsator.neofab.TastenZusatz");
        return zusatz == null
                || Boolean.TRUE.equals(Ref.aufruf(zusatz, "aktiv", new Class<?>[]{KeyMapping.class}, belegung));
    }

    // --- Renderdaten ---

    /** Leert die Renderdaten aller Zustände, damit jedes Bild mit leeren Daten beginnt. */
    public static void renderDatenLeeren() {
        Map<?, ?> daten = Ref.feld(Klient.class, "RD");
        if (daten != null) daten.clear();
    }

    /*
     * The methods below adapt calls that pass loosely typed Object arguments onto Minecraft and
     * Fabric types. Each public static method casts its arguments to the expected type and then
     * either reads the value directly, delegates to helpers such as Anhang, Zugriff, Netz and Ref,
     * or returns a fixed answer. Their only shared state is the empty context map LEER; every other
     * method works from its arguments alone, so calls need no particular order. Data-component
     * reads from stacks, builders and other getters all go through dcg, which turns the argument
     * into one DataComponentGetter view. Because parameters are typed Object, a wrong argument type
     * surfaces as a ClassCastException inside the called method rather than at compile time.
     */

    // --- Anhänge ---

    public static Object anhang_getData(Object obj, java.util.function.Supplier<?> typ) {
        // Each anhang_ method looks up the attachment holder for obj through Anhang.halter and
        // forwards the type supplier unchanged, so the result is whatever that holder returns.
        return Anhang.halter(obj).getData(typ);
    }

    public static Object anhang_getExistingDataOrNull(Object obj, java.util.function.Supplier<?> typ) {
        return Anhang.halter(obj).getExistingDataOrNull(typ);
    }

    public static boolean anhang_hasData(Object obj, java.util.function.Supplier<?> typ) {
        return Anhang.halter(obj).hasData(typ);
    }

    public static Object anhang_removeData(Object obj, java.util.function.Supplier<?> typ) {
        return Anhang.halter(obj).removeData(typ);
    }

    public static Object anhang_setData(Object obj, java.util.function.Supplier<?> typ, Object wert) {
        return Anhang.halter(obj).setData(typ, wert);
    }

    public static void anhang_syncData(Object obj, java.util.function.Supplier<?> typ) {
        // The supplier is cast to a supplier of AttachmentType<Object>; generics are erased, so
        // this cast never fails itself and a mismatched supplier only shows up when its value is
        // used.
        Anhang.halter(obj).syncData((java.util.function.Supplier<? extends net.fabricmc.fabric.api.attachment.v1.AttachmentType<Object>>) typ);
    }

    public static net.minecraft.nbt.CompoundTag persistentData(Object obj) {
        return Anhang.persistent(obj);
    }

    // --- Entity-Lebenszyklus ---

    public static boolean isAddedToLevel(Object entity) {
        var e = (net.minecraft.world.entity.Entity) entity;
        // An entity counts as added only while it has a level, is alive and is not removed, so a
        // dead entity that is still in its level gives false.
        return e.level() != null && e.isAlive() && !e.isRemoved();
    }

    public static void onAddedToLevel(Object entity) {}

    public static void onRemovedFromLevel(Object entity) {}

    // --- Spawnen ---

    public static net.minecraft.world.entity.EntitySpawnReason spawnType(Object evt) {
        // The two spawn-check event kinds are tried first and report their own spawn type. Any
        // other attachment target, such as an entity, has its reason read through
        // Anhang.spawnGrund, and everything else, including null, yields null.
        if (evt instanceof de.calsator.neofab.neoforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck f) {
            return f.getSpawnType();
        }
        if (evt instanceof de.calsator.neofab.neoforge.event.entity.living.MobSpawnEvent.PositionCheck f) {
            return f.getSpawnType();
        }
        return evt instanceof net.fabricmc.fabric.api.attachment.v1.AttachmentTarget
                ? Anhang.spawnGrund(evt) : null;
    }

    public static boolean spawnCancelled(Object entity) {
        return false;
    }

    public static boolean canRiderInteract(Object entity) {
        return false;
    }

    // --- LivingEntity ---

    public static net.minecraft.world.entity.Pose forcedPose(Object entity) {
        return Anhang.erzwungenePose(entity);
    }

    public static void setForcedPose(Object entity, net.minecraft.world.entity.Pose pose) {
        Anhang.setErzwungenePose(entity, pose);
    }

    public static boolean isFakePlayer(Object entity) {
        // instanceof is false for null, so a null entity is never reported as a fake player.
        return entity instanceof net.fabricmc.fabric.api.entity.FakePlayer;
    }

    public static boolean mayFly(Object player) {
        // Reads the stored mayfly ability flag, which says whether the player may fly, not whether
        // it is flying now.
        return ((net.minecraft.world.entity.player.Player) player).getAbilities().mayfly;
    }

    public static java.util.OptionalInt openMenu(Object player, net.minecraft.world.MenuProvider provider,
                                                 java.util.function.Consumer<?> extraData) {
        return Menue.oeffnen(player, provider, extraData);
    }

    public static void setItemSlot(Object livingEntity, net.minecraft.world.entity.EquipmentSlot slot,
                                   net.minecraft.world.item.ItemStack stack, boolean silent) {
        ((net.minecraft.world.entity.LivingEntity) livingEntity).setItemSlot(slot, stack);
    }

    // --- ItemStack ---

    public static java.util.UUID itemTarget(Object stack) {
        return Zugriff.itemZiel(stack);
    }

    public static java.util.stream.Stream<?> entityTypeTags(Object entityType) {
        return ((net.minecraft.world.entity.EntityType<?>) entityType).builtInRegistryHolder().tags();
    }

    // --- DataComponents ---

    public static Object dc_get(Object holder, java.util.function.Supplier<?> typ) {
        // Once the holder resolves through dcg, typ.get() is cast to DataComponentType; a supplier
        // yielding anything else throws ClassCastException here.
        return dcg(holder).get((net.minecraft.core.component.DataComponentType<?>) typ.get());
    }

    public static Object dc_getOrDefault(Object holder, java.util.function.Supplier<?> typ, Object standard) {
        return dcg(holder).getOrDefault((net.minecraft.core.component.DataComponentType<Object>) typ.get(), standard);
    }

    public static boolean dc_has(Object holder, net.minecraft.core.component.DataComponentType<?> typ) {
        // A type counts as present when get returns non-null, the same test komponenteHat uses.
        return dcg(holder).get(typ) != null;
    }

    // --- Paket-Versionen (java.lang.Package, statischer Typ) ---

    public static String paketVersion(java.lang.Package p) {
        // A null package gives null. Otherwise the manifest implementation version wins, and only
        // a missing one falls back to paketRueckfall.
        if (p == null) {
            return null;
        }
        var v = p.getImplementationVersion();
        return v != null ? v : paketRueckfall(p.getName());
    }

    public static String paketSpezVersion(java.lang.Package p) {
        if (p == null) {
            return null;
        }
        // Same fallback rule as paketVersion, but starting from the specification version.
        var v = p.getSpecificationVersion();
        return v != null ? v : paketRueckfall(p.getName());
    }

    private static String paketRueckfall(String paket) {
        // Only packages whose name starts with de.calsator.neofab get a fallback: the friendly
        // version string of the mod container b7_neofab, or "0" when that container is not loaded.
        // A package such as java.util with no version stays null.
        return paket.startsWith("de.calsator.neofab")
                ? net.fabricmc.loader.api.FabricLoader.getInstance()
                        .getModContainer("b7_neofab")
                        .map(m -> m.getMetadata().getVersion().getFriendlyString())
                        .orElse("0")
                : null;
    }

    // --- DataComponentGetter ---

    public static Object dcg_get(Object getter,
                                 net.minecraft.core.component.DataComponentType<?> typ) {
        // The dcg_ methods take the component type directly rather than through a supplier;
        // otherwise they read exactly like dc_get via dcg.
        return dcg(getter).get(typ);
    }

    public static Object dcg_getOrDefault(Object getter,
                                          net.minecraft.core.component.DataComponentType<?> typ, Object standard) {
        return dcg(getter).getOrDefault(typ, standard);
    }

    public static net.minecraft.core.component.TypedDataComponent<?> dcg_getTyped(Object getter,
                                                                                  net.minecraft.core.component.DataComponentType<?> typ) {
        return dcg(getter).getTyped(typ);
    }

    /** Löst das Objekt als {@link net.minecraft.core.component.DataComponentGetter} auf.
     *  Komponenten-Builder werden über ihren inneren Zustand gelesen; alles andere
     *  bricht mit einer ClassCastException ab. */
    static net.minecraft.core.component.DataComponentGetter dcg(Object getter) {
        // Anything that already implements DataComponentGetter is returned unchanged, so the
        // builder path is only taken for DataComponentMap.Builder.
        if (getter instanceof net.minecraft.core.component.DataComponentGetter g) {
            return g;
        }
        if (getter instanceof net.minecraft.core.component.DataComponentMap.Builder b) {
            // Der Builder kennt seine Komponenten; sein Zustand wird über das
            // Zugriffs-Mixin direkt gelesen.
            final var werte = ((de.calsator.neofab.mixin.DataComponentBuilderZugriff) b).neofab$werte();
            // Only get is overridden, so getOrDefault and getTyped, as called by dcg_getOrDefault
            // and dcg_getTyped, come from the interface's default methods. A type absent from the
            // builder's map reads as null.
            return new net.minecraft.core.component.DataComponentGetter() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T get(net.minecraft.core.component.DataComponentType<? extends T> typ) {
                    return (T) werte.get(typ);
                }
            };
        }
        // This is reached for null and for every type that is neither a getter nor a builder. The
        // message names the class, or null, to show what was passed.
        throw new ClassCastException("kein DataComponentGetter: "
                + (getter == null ? "null" : getter.getClass().getName()));
    }

    // --- ItemStack ---

    public static Object dc_set(Object holder, java.util.function.Supplier<?> typ, Object wert) {
        // dc_set and dc_remove accept only ItemStacks and pass back whatever ItemStack.set and
        // ItemStack.remove return.
        return ((net.minecraft.world.item.ItemStack) holder)
                .set((net.minecraft.core.component.DataComponentType<Object>) typ.get(), wert);
    }

    public static Object dc_remove(Object holder, java.util.function.Supplier<?> typ) {
        return ((net.minecraft.world.item.ItemStack) holder)
                .remove((net.minecraft.core.component.DataComponentType<?>) typ.get());
    }

    // --- Komponenten-Patch (privates Feld „map", nur Lesezugriff) ---

    @SuppressWarnings("unchecked")
    public static Object patch_get(Object patch, net.minecraft.core.component.DataComponentType<?> typ) {
        // The patch's field map is read reflectively through Ref.feld, and a null result is
        // treated like an empty patch. The map holds each value in an Optional (empty for a
        // removed component); the value itself is returned, null for a removed or absent one.
        var m = (java.util.Map<Object, Object>) Ref.feld(patch, "map");
        Object wert = m == null ? null : m.get(typ);
        return wert instanceof java.util.Optional<?> optional ? optional.orElse(null) : wert;
    }

    @SuppressWarnings("unchecked")
    public static boolean patch_isPatched(Object patch, net.minecraft.core.component.DataComponentType<?> typ) {
        var m = (java.util.Map<Object, Object>) Ref.feld(patch, "map");
        // This uses containsKey rather than get, so by Map semantics a key mapped to null still
        // counts as patched.
        return m != null && m.containsKey(typ);
    }

    @SuppressWarnings("unchecked")
    public static java.util.Set<?> patch_keySet(Object patch) {
        var m = (java.util.Map<Object, Object>) Ref.feld(patch, "map");
        // Without a map this returns an immutable empty set; otherwise it returns the map's own
        // key view, which follows later changes to that map.
        return m == null ? java.util.Set.of() : m.keySet();
    }

    public static boolean isComponentsPatchEmpty(Object stack) {
        // True when the stack carries no component changes relative to its item's defaults.
        return ((net.minecraft.world.item.ItemStack) stack).getComponentsPatch().isEmpty();
    }

    public static net.minecraft.world.item.enchantment.ItemEnchantments tagEnchantments(Object stack) {
        return ((net.minecraft.world.item.ItemStack) stack).getEnchantments();
    }

    // --- Item ---

    public static boolean canEquip(Object stack, net.minecraft.world.entity.EquipmentSlot slot,
                                   net.minecraft.world.entity.LivingEntity entity) {
        // True only when the slot the entity picks for this stack equals the requested slot. A
        // stack that could fit several slots still matches only the one getEquipmentSlotForItem
        // returns.
        return entity.getEquipmentSlotForItem((net.minecraft.world.item.ItemStack) stack) == slot;
    }

    public static net.minecraft.world.item.component.ItemAttributeModifiers attributeModifiers(Object stack) {
        return Attribute.berechnet((net.minecraft.world.item.ItemStack) stack);
    }

    public static net.minecraft.world.item.ItemStackTemplate craftingRemainder(Object stack) {
        // The stack is read as an ItemInstance whose type holder must hold an Item, so the
        // remainder comes from that item.
        return ((net.minecraft.world.item.ItemInstance) stack).typeHolder().value()
                .getCraftingRemainder();
    }

    public static boolean hasShiftDown(Object event) {
        return Zugriff.shift();
    }

    // --- Block ---

    public static net.minecraft.world.item.ItemStack cloneItemStack(Object block,
                                                                    net.minecraft.world.level.LevelReader level,
                                                                    net.minecraft.core.BlockPos pos,
                                                                    net.minecraft.world.level.block.state.BlockState state,
                                                                    boolean b,
                                                                    net.minecraft.world.entity.player.Player player) {
        return Zugriff.klon((net.minecraft.world.level.block.Block) block, level, pos, state, b);
    }

    public static net.minecraft.world.level.block.SoundType block_soundType(Object block,
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.LevelReader level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity) {
        return state.getSoundType();
    }

    public static net.minecraft.world.level.block.SoundType state_soundType(Object state,
            net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.Entity entity) {
        return ((net.minecraft.world.level.block.state.BlockState) state).getSoundType();
    }

    public static boolean canEntityDestroy(Object state, net.minecraft.world.level.BlockGetter level,
                                           net.minecraft.core.BlockPos pos, net.minecraft.world.entity.Entity entity) {
        var s = (net.minecraft.world.level.block.state.BlockState) state;
        // A block is destroyable unless it is air, has a negative destroy speed (how vanilla marks
        // unbreakable blocks such as bedrock), or carries the immunity tag of the boss doing the
        // breaking. For example, an ender dragon against a DRAGON_IMMUNE block gives false, while
        // a wither against that same block is only checked against WITHER_IMMUNE.
        return !s.isAir() && s.getDestroySpeed(level, pos) >= 0
                && (!(entity instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon)
                || !s.is(net.minecraft.tags.BlockTags.DRAGON_IMMUNE))
                && (!(entity instanceof net.minecraft.world.entity.boss.wither.WitherBoss)
                || !s.is(net.minecraft.tags.BlockTags.WITHER_IMMUNE));
    }

    public static void requestModelDataUpdate(Object blockEntity) {}

    // --- Netzwerk ---

    public static net.minecraft.network.FriendlyByteBuf writeByteB(Object buf, byte b) {
        var b2 = (net.minecraft.network.FriendlyByteBuf) buf;
        // Writes one byte and hands back the same buffer so that writes can be chained.
        b2.writeByte(b);
        return b2;
    }

    public static void sendPayload(Object handler, net.minecraft.network.protocol.common.custom.CustomPacketPayload p) {
        Netz.sendeUeber(handler, p);
    }

    public static boolean hasChannel(Object handler, net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> t) {
        return Netz.hatKanal(handler, t);
    }

    public static net.minecraft.network.Connection connection(Object event) {
        return Zugriff.verbindung(event);
    }

    public static io.netty.channel.Channel channel(Object connection) {
        return Zugriff.kanal((net.minecraft.network.Connection) connection);
    }

    // --- Registry ---

    public static boolean doesSync(Object key) {
        return true;
    }

    public static int maxId(Object r) {
        return ((net.minecraft.core.Registry<?>) r).size();
    }

    public static net.minecraft.resources.Identifier registryResolve(Object r, net.minecraft.resources.Identifier key) {
        // An alias found by Bruecke.alias replaces the key. With no alias (null), the key is
        // returned as it came in.
        var a = Bruecke.alias(r, key);
        return a != null ? a : key;
    }

    public static net.minecraft.core.HolderLookup.Provider registryLookup(Object r) {
        // Eine eigene Registersicht des Halters hat Vorrang; sonst der allgemeine Zugang.
        if (r instanceof RegisterHalter h) {
            // A holder whose neofab$registerSicht returns null falls through to
            // NeoFab.registerZugang, exactly like an object that is no RegisterHalter.
            var sicht = h.neofab$registerSicht();
            if (sicht != null) return sicht;
        }
        return NeoFab.registerZugang();
    }

    public static Object serverResources(Object s) {
        return Zugriff.serverRessourcen(s);
    }

    public static net.minecraft.world.level.storage.PlayerDataStorage playerIo(Object s) {
        return Zugriff.spielerDaten(s);
    }

    public static java.io.File playerDir(Object pd) {
        return Zugriff.spielerOrdner(pd);
    }

    public static Map<?, ?> listNamespace(Object finder, net.minecraft.server.packs.resources.ResourceManager rm, String ns) {
        // Nur Ressourcen aus dem angegebenen Namespace übernehmen.
        var ergebnis = new java.util.LinkedHashMap<net.minecraft.resources.Identifier, Object>();
        ((net.minecraft.resources.FileToIdConverter) finder).listMatchingResources(rm)
                .forEach((k, v) -> {
                    // The namespace must match exactly and case-sensitively: with ns "minecraft",
                    // minecraft:stone is kept and other:stone is dropped. The LinkedHashMap keeps
                    // the order in which the finder's map yields entries.
                    if (k.getNamespace().equals(ns)) ergebnis.put(k, v);
                });
        return ergebnis;
    }

    public static net.minecraft.resources.Identifier lootTableId(Object ctx) {
        return Zugriff.lootId(ctx);
    }

    public static net.minecraft.resources.Identifier lootTableId2(Object ctx) {
        // lootTableId and lootTableId2 resolve through the same Zugriff.lootId call and give the
        // same result for the same context.
        return Zugriff.lootId(ctx);
    }

    public static net.minecraft.world.item.crafting.RecipeMap recipeMap(Object input) {
        return Zugriff.rezepte(input);
    }

    public static net.minecraft.core.HolderSet<?> ingredientValues(Object ingredient) {
        return Zugriff.zutatWerte(ingredient);
    }

    public static boolean ingredientCustom(Object ingredient) {
        return false;
    }

    public static net.minecraft.core.HolderLookup.RegistryLookup<?> unwrapLookup(Object provider) {
        // Three checks run in order: the provider must be a Holder.Reference, that reference must
        // implement the HolderReferenceZugriff mixin interface, and its owner must be a
        // RegistryLookup. Failing any of them, including a null provider, returns null.
        if (!(provider instanceof net.minecraft.core.Holder.Reference<?> r)
                || !(r instanceof de.calsator.neofab.mixin.HolderReferenceZugriff hz)
                || !(hz.neofab$besitzer() instanceof net.minecraft.core.HolderLookup.RegistryLookup<?> l)) {
            return null;
        }
        return l;
    }

    public static java.util.OptionalLong seedOverride(Object options) {
        return java.util.OptionalLong.empty();
    }

    public static void refreshFeaturesPerStep(Object featurePool) {
        Zugriff.featuresNeu(featurePool);
    }

    // --- Speicherdaten ---

    public static Set<?> valueInputKeys(Object rawValueInput) {
        return Zugriff.schluessel(rawValueInput);
    }

    public static net.minecraft.world.level.storage.ValueInput rawChildOrEmpty(Object rawValueInput, String name) {
        return ((net.minecraft.world.level.storage.ValueInput) rawValueInput).childOrEmpty(name);
    }

    public static void valueOutputStore(Object rawValueOutput, net.minecraft.nbt.CompoundTag tag) {
        Zugriff.speichern(rawValueOutput, tag);
    }

    public static boolean triFalse(Object triState) {
        // Compares by identity against TriState.FALSE; any other value, including null, gives
        // false.
        return triState == net.minecraft.util.TriState.FALSE;
    }

    // --- Amboss ---

    public static void anvilCost(Object context, int cost) {
        Zugriff.amboss(context, cost);
    }

    // --- Darstellung ---

    public static net.minecraft.util.context.ContextMap topProps(Object ctx) {
        // Every call returns the same shared LEER instance.
        return LEER;
    }

    public static void labelColor(Object graphics, Integer color) {}
    public static boolean materialAo(Object material) { return true; }

    /**
     * LEER is built once during class initialisation from an empty key set, so it holds no context
     * values and is ready before any method can return it.
     */
    public static final net.minecraft.util.context.ContextMap LEER =
            new net.minecraft.util.context.ContextMap.Builder()
                    .create(new net.minecraft.util.context.ContextKeySet.Builder().build());

    public static boolean tabSearchBar(Object feature) {
        return false;
    }

    // Suchfeld und Reiter-Reihenfolge werden nicht umgesetzt; der Builder bleibt unverändert.
    public static net.minecraft.world.item.CreativeModeTab.Builder tabWithSearchBar(Object b) {
        return (net.minecraft.world.item.CreativeModeTab.Builder) b;
    }

    public static net.minecraft.world.item.CreativeModeTab.Builder tabsBefore(
            Object b, net.minecraft.resources.Identifier[] ids) {
        return (net.minecraft.world.item.CreativeModeTab.Builder) b;
    }

    public static net.minecraft.world.item.CreativeModeTab.Builder tabsBefore(
            Object b, net.minecraft.resources.ResourceKey<?>[] keys) {
        return (net.minecraft.world.item.CreativeModeTab.Builder) b;
    }

    // --- Item-Tooltip ---

    public static net.minecraft.world.item.Item.TooltipContext tooltipContext(
            net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player) {
        return net.minecraft.world.item.Item.TooltipContext.of(level);
    }

    // --- RecipeType ---

    public static net.minecraft.world.item.crafting.RecipeType<?> recipeTypeSimple(
            net.minecraft.resources.Identifier name) {
        // The name is turned into its namespace:path string once. Each call then creates a new
        // anonymous RecipeType whose only behaviour is a toString returning that string. Because
        // equals stays Object identity, two calls with the same name give objects that are not
        // equal to each other.
        var id = name.toString();
        return new net.minecraft.world.item.crafting.RecipeType<>() {
            @Override
            public String toString() {
                return id;
            }
        };
    }

    // --- HUD: feste linke Höhe ---
    public static int hudLeftHeight(Object hudHelper) {
        return 49;
    }

    // --- Laden: kein Mod-spezifischer Lade-Vermerk ---
    public static Object currentlyLoading(Object level) {
        return null;
    }

    public static boolean captureSnapshots(Object helper) {
        return false;
    }

    public static boolean restoringSnapshots(Object helper) {
        return false;
    }

    // --- Blöcke ---
    public static net.minecraft.world.level.block.FenceGateBlock neuZauntor(
            net.minecraft.world.level.block.state.BlockBehaviour.Properties props,
            net.minecraft.sounds.SoundEvent open, net.minecraft.sounds.SoundEvent close) {
        return new net.minecraft.world.level.block.FenceGateBlock(
                net.minecraft.world.level.block.state.properties.WoodType.OAK, props);
    }

    // --- Block-Entity-Typ ---
    public static net.minecraft.world.level.block.entity.BlockEntityType<?> neuBlockEntityType(Object factory,
            net.minecraft.world.level.block.Block[] bloecke) {
        return Zugriff.beTyp(factory, bloecke);
    }

    // --- Komponenten / Datenkarten / Strukturen / Biome ---
    public static net.minecraft.nbt.CompoundTag neuCompoundTag(int v) {
        return new net.minecraft.nbt.CompoundTag();
    }

    public static boolean komponenteHat(Object stack, net.minecraft.core.component.DataComponentType<?> typ) {
        // The stack is resolved through dcg, so component builders are accepted here as well as
        // real getters.
        return dcg(stack).get(typ) != null;
    }

    public static Object datenkarteWert(Object lookup, Object type) {
        return de.calsator.neofab.DatenKarten.wert(lookup, type);
    }

    public static java.util.Map datenkarteKarte(Object lookup, Object type) {
        return de.calsator.neofab.DatenKarten.karte(lookup, type);
    }

    public static de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo strukturInfo(Object holder) {
        // holder must itself be a Structure, not a holder wrapping one; anything else throws
        // ClassCastException before ModifiableStructureInfo.von runs.
        return de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo
                .von((net.minecraft.world.level.levelgen.structure.Structure) holder);
    }

    public static de.calsator.neofab.neoforge.common.world.ModifiableBiomeInfo biomInfo(Object holder) {
        // As with strukturInfo, holder must itself be a Biome or a ClassCastException is thrown.
        return de.calsator.neofab.neoforge.common.world.ModifiableBiomeInfo
                .von((net.minecraft.world.level.biome.Biome) holder);
    }

    // --- ItemAbility ---
    public static Object stackFaehigkeitK(Object modid, Object name, Object zusatz) {
        return null;
    }

    public static Object stackFaehigkeit(Object modid, Object name) {
        return null;
    }

    public static boolean kannAktion(Object stack, de.calsator.neofab.neoforge.common.ItemAbility faehigkeit) {
        // stack must be an ItemStack; the decision itself is made by ItemAbilities.kann.
        return de.calsator.neofab.neoforge.common.ItemAbilities.kann((net.minecraft.world.item.ItemStack) stack, faehigkeit);
    }

    // --- Netzwerk-Verbindungsdaten ---
    public static de.calsator.neofab.neoforge.network.connection.ConnectionType verbindungsArt(Object connection) {
        return de.calsator.neofab.neoforge.network.connection.ConnectionType.NEOFORGE;
    }

    public static net.minecraft.server.network.CommonListenerCookie neuCookie(
            com.mojang.authlib.GameProfile profil, int zahl, net.minecraft.server.level.ClientInformation client,
            boolean b, Object nullZeichen) {
        return new net.minecraft.server.network.CommonListenerCookie(profil, zahl, client, b);
    }

    public static java.util.function.Function bufDekorator(net.minecraft.core.RegistryAccess registryAccess,
                                                           Object verbindung) {
        return net.minecraft.network.RegistryFriendlyByteBuf.decorator(registryAccess);
    }

    public static net.minecraft.network.RegistryFriendlyByteBuf neuRegBuf(
            io.netty.buffer.ByteBuf buf, net.minecraft.core.RegistryAccess registryAccess, Object flow) {
        return new net.minecraft.network.RegistryFriendlyByteBuf(buf, registryAccess);
    }

    // --- Entity-Fluide ---
    public static boolean augeInFluid(Object entity, de.calsator.neofab.neoforge.fluids.FluidType art) {
        // Beyond the rule noted below, the untagged lookup uses the block containing the eye. For
        // example, an eye at y 64.9 is checked in the block at y 64, since BlockPos.containing
        // rounds each coordinate down.
        var e = (net.minecraft.world.entity.Entity) entity;
        // Vanilla-Tag → direkt; sonst entscheidet der Fluidzustand am Augenpunkt.
        return art.vanillaTag() != null ? e.isEyeInFluid(art.vanillaTag())
                : art.passt(e.level().getFluidState(
                net.minecraft.core.BlockPos.containing(e.getEyePosition())));
    }

    public static boolean inFluidArt(Object entity, de.calsator.neofab.neoforge.fluids.FluidType art) {
        var e = (net.minecraft.world.entity.Entity) entity;
        // Tagged types count as entered when the entity's fluid height for that tag is above zero.
        // Untagged types are checked with passt at the single block of the entity's position.
        return art.vanillaTag() != null ? e.getFluidHeight(art.vanillaTag()) > 0
                : art.passt(e.level().getFluidState(e.blockPosition()));
    }

    public static double fluidHoehe(Object entity, de.calsator.neofab.neoforge.fluids.FluidType art) {
        // Only types with a vanilla tag have a measured height; all other types report 0.0.
        return art.vanillaTag() != null
                ? ((net.minecraft.world.entity.Entity) entity).getFluidHeight(art.vanillaTag()) : 0.0;
    }

    public static de.calsator.neofab.neoforge.fluids.FluidType augenFluidArt(Object entity) {
        var e = (net.minecraft.world.entity.Entity) entity;
        // The type is derived from the fluid state in the block containing the eye, the same
        // lookup augeInFluid uses for untagged types.
        return de.calsator.neofab.neoforge.fluids.FluidType.von(
                e.level().getFluidState(net.minecraft.core.BlockPos.containing(e.getEyePosition())));
    }

    // --- Neu-Laden behalten ---
    public static net.minecraft.server.packs.resources.PreparableReloadListener gehaltenerListener(
            Object ersatz, Object original) {
        return de.calsator.neofab.Neuladen.gehalten(ersatz, original);
    }

    // --- Modelldaten ---
    public static de.calsator.neofab.neoforge.model.data.ModelData modellDaten(Object blockEntity,
                                                                             net.minecraft.core.BlockPos pos) {
        return de.calsator.neofab.neoforge.model.data.ModelData.EMPTY;
    }
}
