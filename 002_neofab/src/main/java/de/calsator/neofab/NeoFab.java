/*
 * NeoFab's common entry point. start() is the shared setup that runs once, from Fabric's main
 * entry point or first thing in NeoFabKlient: it reads the @Mod classes named in every
 * META-INF/neofab-mods.txt on the classpath, constructs those meant for this side with the one
 * Bus as their mod bus and a ModContainer, registers the @EventBusSubscriber classes found beside
 * them, posts the mod-bus loading events in NeoForge's order and hooks Fabric's server callbacks,
 * which it hands on as the NeoForge events the mods listen to. A mod class that cannot be loaded
 * or constructed is reported and skipped; the others still start.
 */
package de.calsator.neofab;

import de.calsator.neofab.api.distmarker.Dist;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.fml.event.lifecycle.FMLCommonSetupEvent;
import de.calsator.neofab.fml.event.lifecycle.FMLConstructModEvent;
import de.calsator.neofab.fml.event.lifecycle.FMLLoadCompleteEvent;
import de.calsator.neofab.fml.event.lifecycle.InterModEnqueueEvent;
import de.calsator.neofab.fml.event.lifecycle.InterModProcessEvent;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.entity.EntityLeaveLevelEvent;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.OnDatapackSyncEvent;
import de.calsator.neofab.neoforge.event.TagsUpdatedEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartingEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.LevelTickEvent;
import de.calsator.neofab.neoforge.event.tick.PlayerTickEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.calsator.neofab.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Gemeinsamer Einstieg: lädt die NeoForge-Mods und leitet Fabric-Rückrufe als NeoForge-Ereignisse weiter. */
public final class NeoFab implements ModInitializer {

    public static final String ID = "b7_neofab";
    /** Die Listen der Mod-Einstiegsklassen, eine je Teil des Programms. */
    public static final String MOD_LISTE = "META-INF/neofab-mods.txt";

    private static final Logger LOG = LoggerFactory.getLogger("NeoFab");
    private static final String ABONNENT = "L" + EventBusSubscriber.class.getName().replace('.', '/') + ";";

    private static boolean gestartet;
    private static volatile MinecraftServer server;

    /** Was der Start getan hat, Zeile für Zeile, für den Bericht des Starters. */
    private static final List<String> BERICHT = Collections.synchronizedList(new ArrayList<>());
    /** Die konstruierten Mod-Klassen. */
    private static final List<Class<?>> KONSTRUIERT = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onInitialize() {
        start();
    }

    /** Der gemeinsame Start; läuft einmal, weitere Aufrufe kehren sofort zurück. */
    public static synchronized void start() {
        if (gestartet) return;
        gestartet = true;
        Bus bus = Bus.GLOBAL;
        var seite = FMLEnvironment.getDist();
        // Den laufenden Server verfolgen und Anhänge beim Klonen übertragen, auch wenn keine Mod den Spiel-Bus anfasst.
        ServerLifecycleHooks.verfolgen();

        // Mods konstruieren, dann ihre Abonnenten anmelden.
        var klassen = modKlassen();
        for (var klasse : klassen) {
            konstruieren(klasse, seite, bus);
        }
        // Gemeinsame und Klienten-Klasse einer Mod liegen am selben Ort: ihre Abonnenten nur einmal anmelden.
        var angemeldet = new HashSet<String>();
        for (var klasse : KONSTRUIERT) {
            if (angemeldet.add(klasse.getAnnotation(Mod.class).value())) abonnentenAnmelden(klasse, seite, bus);
        }
        ModList.setAktiveModId(null);
        bus.post(new FMLConstructModEvent());

        // Die Konfigurationen des Spiels aus seinem Ordner config/ (die des Klienten nur dort), die der
        // Welt beim Serverstart.
        for (var mod : ModList.get().getMods()) {
            for (var konfig : mod.getConfigs()) {
                if (konfig.getType() != ModConfig.Type.SERVER && (konfig.getType() != ModConfig.Type.CLIENT || seite.isClient())) {
                    konfig.laden(FabricLoader.getInstance().getConfigDir());
                }
                melden("Konfiguration " + konfig);
            }
        }

        // Registrierung: jedes Register einmal, dann die Pakete.
        registrieren(bus);
        NetworkRegistry.eigeneAnmelden();
        PayloadTypeRegistry.playS2C().register(DatenKarten.Paket.TYP, DatenKarten.Paket.CODEC);
        bus.post(new RegisterPayloadHandlersEvent());
        Netz.anmelden();
        // Wie NeoForges Erweiterung des Spielers: openMenu mit Zusatzdaten schickt sie über Menue an den Klienten.
        net.minecraft.world.entity.player.Player.OPEN_MENU_WITH_DATA.set(Bruecke::openMenu);
        // Ebenso syncData an Entitäten: Anhang schickt den Wert an die Spieler, die die Art zulässt.
        net.minecraft.world.entity.Entity.SYNC_DATA.set(Anhang::senden);
        // NeoForges getPersistentData: Fabric speichert den Tag mit dem Datensatz der Entität.
        Anhang.PERSISTENT.benennen(Identifier.fromNamespaceAndPath(ID, "persistent"));
        melden("Pakete: " + Netz.SERVER.size() + " zum Server, " + Netz.KLIENT.size() + " zum Klienten");

        bus.post(new FMLCommonSetupEvent());
        serverDatenLauscher(bus);
        bus.post(new InterModEnqueueEvent());
        bus.post(new InterModProcessEvent());
        // Auf dem Klienten meldet NeoFabKlient das Ende des Ladens, nach seinen eigenen Registrierungen.
        if (seite == Dist.DEDICATED_SERVER) {
            bus.post(new FMLLoadCompleteEvent());
        }

        fabricAnmelden(bus);

        for (var mod : ModList.get().getMods()) {
            var arten = bus.lauschtAuf(mod.getModId()).stream().map(NeoFab::ereignisName).toList();
            melden("Mod " + mod.getModId() + " lauscht auf " + arten.size() + " Ereignisse: " + String.join(", ", arten));
        }
    }

    /** Der Name einer Ereignisklasse mit ihren äußeren Klassen, etwa {@code PlayerEvent.Clone}. */
    private static String ereignisName(Class<?> art) {
        return art.getName().substring(art.getPackageName().length() + 1).replace('$', '.');
    }

    // --- Mods finden und konstruieren ---

    /** Die Einstiegsklassen aus allen Mod-Listen, in Lesereihenfolge, jede einmal. */
    static Set<String> modKlassen() {
        var namen = new LinkedHashSet<String>();
        try {
            var listen = NeoFab.class.getClassLoader().getResources(MOD_LISTE);
            while (listen.hasMoreElements()) {
                try (var leser = new BufferedReader(new InputStreamReader(listen.nextElement().openStream(),
                        StandardCharsets.UTF_8))) {
                    leser.lines().map(String::strip)
                            .filter(z -> !z.isEmpty() && !z.startsWith("#"))
                            .forEach(namen::add);
                }
            }
        } catch (IOException fehler) {
            throw new IllegalStateException("Mod-Listen nicht lesbar", fehler);
        }
        return namen;
    }

    private static void konstruieren(String name, Dist seite, IEventBus bus) {
        Class<?> klasse;
        try {
            klasse = Class.forName(name, false, NeoFab.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError fehlt) {
            melden("Mod-Klasse " + name + " fehlt im Build: übersprungen");
            return;
        }
        var mod = klasse.getAnnotation(Mod.class);
        if (mod == null) {
            melden("Klasse " + name + " trägt kein @Mod: übersprungen");
            return;
        }
        if (!List.of(mod.dist()).contains(seite)) {
            return;
        }
        var container = ModList.get().container(mod.value(), id -> new ModContainer(id, bus));
        ModList.setAktiveModId(mod.value());
        try {
            var konstruktor = konstruktor(klasse);
            var parameter = konstruktor.getParameterTypes();
            var argumente = new Object[parameter.length];
            for (int i = 0; i < parameter.length; i++) {
                argumente[i] = parameter[i] == IEventBus.class ? bus
                        : parameter[i] == ModContainer.class ? container : seite;
            }
            konstruktor.setAccessible(true);
            konstruktor.newInstance(argumente);
            KONSTRUIERT.add(klasse);
            melden("Mod " + mod.value() + ": " + klasse.getName() + " konstruiert");
        } catch (InvocationTargetException fehler) {
            LOG.error("Mod {} ({}) scheiterte beim Konstruieren", mod.value(), name, fehler.getCause());
            melden("Mod " + mod.value() + ": " + name + " scheiterte: " + fehler.getCause());
        } catch (ReflectiveOperationException | LinkageError fehler) {
            melden("Mod " + mod.value() + ": " + name + " nicht konstruierbar: " + fehler);
        }
    }

    /**
     * Der Konstruktor, dessen Parameter NeoFab alle füllen kann (Mod-Bus, Container, Seite, in
     * beliebiger Reihenfolge); unter mehreren der mit den meisten Parametern.
     */
    static Constructor<?> konstruktor(Class<?> klasse) throws NoSuchMethodException {
        Constructor<?> bester = null;
        for (var k : klasse.getDeclaredConstructors()) {
            var passt = Stream.of(k.getParameterTypes())
                    .allMatch(t -> t == IEventBus.class || t == ModContainer.class || t == Dist.class);
            if (passt && (bester == null || k.getParameterCount() > bester.getParameterCount())) {
                bester = k;
            }
        }
        if (bester == null) {
            throw new NoSuchMethodException(klasse.getName()
                    + ": kein Konstruktor aus (IEventBus, ModContainer, Dist) oder ohne Parameter");
        }
        return bester;
    }

    /**
     * Meldet die {@code @EventBusSubscriber}-Klassen der Mod am Bus an. Gesucht wird dort, woher
     * die Mod-Klasse kommt (Ordner oder Jar), ohne die Klassen dafür zu laden.
     */
    private static void abonnentenAnmelden(Class<?> modKlasse, Dist seite, IEventBus bus) {
        var modId = modKlasse.getAnnotation(Mod.class).value();
        ModList.setAktiveModId(modId);
        for (var name : abonnenten(modKlasse)) {
            Class<?> klasse;
            try {
                klasse = Class.forName(name, false, modKlasse.getClassLoader());
            } catch (ClassNotFoundException | LinkageError fehlt) {
                continue;
            }
            var abonnent = klasse.getAnnotation(EventBusSubscriber.class);
            if (abonnent == null || !(abonnent.modid().isEmpty() || abonnent.modid().equals(modId))
                    || !List.of(abonnent.value()).contains(seite)) {
                continue;
            }
            try {
                bus.register(klasse);
                melden("Abonnent " + modId + ": " + klasse.getName());
            } catch (RuntimeException | LinkageError fehler) {
                melden("Abonnent " + klasse.getName() + " nicht angemeldet: " + fehler);
            }
        }
    }

    /** Die Namen der Klassen neben der Mod-Klasse, die {@code @EventBusSubscriber} tragen. */
    static List<String> abonnenten(Class<?> modKlasse) {
        var gefunden = new ArrayList<String>();
        var quelle = modKlasse.getProtectionDomain().getCodeSource();
        if (quelle == null) return gefunden;
        Path ort;
        try {
            ort = Path.of(quelle.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException fehler) {
            return gefunden;
        }
        try {
            if (Files.isDirectory(ort)) {
                try (var dateien = Files.walk(ort)) {
                    for (var datei : (Iterable<Path>) dateien.filter(d -> d.toString().endsWith(".class"))::iterator) {
                        try (var ein = Files.newInputStream(datei)) {
                            pruefen(ein, gefunden);
                        }
                    }
                }
            } else if (Files.isRegularFile(ort)) {
                try (var jar = new JarFile(ort.toFile())) {
                    for (var eintrag : Collections.list(jar.entries())) {
                        if (eintrag.getName().endsWith(".class")) {
                            try (var ein = jar.getInputStream(eintrag)) {
                                pruefen(ein, gefunden);
                            }
                        }
                    }
                }
            }
        } catch (IOException fehler) {
            LOG.warn("Abonnenten neben {} nicht lesbar", modKlasse.getName(), fehler);
        }
        Collections.sort(gefunden);
        return gefunden;
    }

    private static void pruefen(InputStream ein, List<String> gefunden) throws IOException {
        var leser = new ClassReader(ein);
        leser.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String beschreibung, boolean sichtbar) {
                if (ABONNENT.equals(beschreibung)) gefunden.add(leser.getClassName().replace('/', '.'));
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    // --- Registrierung ---

    /**
     * Schickt für jedes Register ein {@link RegisterEvent}, in der Reihenfolge, die die Einträge
     * brauchen; die Mods tragen dabei ihre Einträge ein.
     */
    private static void registrieren(IEventBus bus) {
        melden("RegisterEvent an " + RegisterEvent.allePosten(bus) + " Register geschickt");
        for (var register : List.of(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS)) {
            melden("Register " + register.identifier() + ": " + NeoForgeRegistries.eintraege(register).size() + " Einträge");
        }
        // Die Datenkarten-Typen melden die Mods wie bei NeoForge gleich nach den Registern an.
        bus.post(new RegisterDataMapTypesEvent());
        melden("Datenkarten: " + RegisterDataMapTypesEvent.angemeldet().size());
        // Wie NeoForges Erweiterung der Halter: getData fragt die geladenen Karten.
        net.minecraft.core.Holder.DATA_MAPS.set(DatenKarten::wert);
    }

    /**
     * Meldet die Neulade-Lauscher der Serverdaten bei Fabrics Ressourcenlader an, in der Reihenfolge
     * des Ereignisses; der Host lässt sie bei jedem Laden der Datenpakete laufen.
     */
    private static void serverDatenLauscher(IEventBus bus) {
        // NeoFabs eigene Lauscher zuerst, wie bei NeoForge: die Datenkarten und die Beute-Modifikatoren.
        var ereignis = new AddServerReloadListenersEvent();
        ereignis.addListener(DatenKartenLader.ID, new DatenKartenLader());
        ereignis.addListener(BeuteModifikatorLader.ID, new BeuteModifikatorLader());
        bus.post(ereignis);
        var lader = ResourceLoader.get(PackType.SERVER_DATA);
        Identifier voriger = null;
        for (var eintrag : ereignis.geordnet()) {
            lader.registerReloadListener(eintrag.getKey(), eintrag.getValue());
            if (voriger != null) lader.addListenerOrdering(voriger, eintrag.getKey());
            voriger = eintrag.getKey();
        }
        melden("Neulade-Lauscher der Serverdaten: " + ereignis.geordnet().size());
    }

    // --- Fabric-Rückrufe als NeoForge-Ereignisse ---

    /** Jede Server-Konfiguration der Mods. */
    private static void serverKonfigurationen(java.util.function.Consumer<ModConfig> was) {
        for (var mod : ModList.get().getMods()) {
            mod.getConfigs().stream().filter(konfig -> konfig.getType() == ModConfig.Type.SERVER).forEach(was);
        }
    }

    private static void fabricAnmelden(Bus bus) {
        ServerLifecycleEvents.SERVER_STARTING.register(s -> {
            server = s;
            serverKonfigurationen(konfig -> konfig.laden(s.getWorldPath(LevelResource.ROOT).resolve("serverconfig")));
            bus.post(new ServerStartingEvent(s));
        });
        ServerLifecycleEvents.SERVER_STARTED.register(s -> bus.post(new ServerStartedEvent(s)));
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> bus.post(new ServerStoppingEvent(s)));
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            bus.post(new ServerStoppedEvent(s));
            serverKonfigurationen(ModConfig::entladen);
            server = null;
        });

        // Fabric kennt keinen eigenen Spielertakt: er läuft für jeden Spieler innerhalb des Servertakts.
        ServerTickEvents.START_SERVER_TICK.register(s -> {
            bus.post(new ServerTickEvent.Pre(() -> true, s));
            if (Bus.GLOBAL.hat(PlayerTickEvent.Pre.class)) {
                for (var spieler : List.copyOf(s.getPlayerList().getPlayers())) bus.post(new PlayerTickEvent.Pre(spieler));
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            if (Bus.GLOBAL.hat(PlayerTickEvent.Post.class)) {
                for (var spieler : List.copyOf(s.getPlayerList().getPlayers())) bus.post(new PlayerTickEvent.Post(spieler));
            }
            bus.post(new ServerTickEvent.Post(() -> true, s));
        });

        // Wie NeoForges Haken in LootTable.getRandomItems: die globalen Beute-Modifikatoren ändern jede gewürfelte Beute.
        LootTableEvents.MODIFY_DROPS.register((tabelle, kontext, beute) -> {
            var geaendert = BeuteModifikatorLader.anwenden(new ObjectArrayList<>(beute), kontext);
            beute.clear();
            beute.addAll(geaendert);
        });
        ServerTickEvents.START_LEVEL_TICK.register(welt -> {
            if (Bus.GLOBAL.hat(LevelTickEvent.Pre.class)) bus.post(new LevelTickEvent.Pre(welt));
        });
        ServerTickEvents.END_LEVEL_TICK.register(welt -> {
            if (Bus.GLOBAL.hat(LevelTickEvent.Post.class)) bus.post(new LevelTickEvent.Post(welt));
        });

        // Wie bei NeoForge erhält ein Spieler seine gesendeten Anhänge beim Beitreten, Wiederkommen und Weltwechsel.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> {
            Anhang.alleSenden(handler.player);
            bus.post(new PlayerEvent.PlayerLoggedInEvent(handler.player));
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) ->
                bus.post(new PlayerEvent.PlayerLoggedOutEvent(handler.player)));

        // Spieler: neu erscheinen, in ein neues Spielerobjekt übertragen, die Welt wechseln.
        // Wie bei NeoForge behält der neue Spieler, auch nach dem Tod, den Teil PlayerPersisted seiner dauerhaften Daten.
        ServerPlayerEvents.COPY_FROM.register((alt, neu, lebend) -> {
            Anhang.persistent(alt).getCompound("PlayerPersisted").ifPresent(teil -> Anhang.persistent(neu).put("PlayerPersisted", teil.copy()));
            bus.post(new PlayerEvent.Clone(neu, alt, !lebend));
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((alt, neu, lebend) -> {
            Anhang.alleSenden(neu);
            bus.post(new PlayerEvent.PlayerRespawnEvent(neu, lebend));
        });
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((spieler, von, nach) -> {
            Anhang.alleSenden(spieler);
            bus.post(new PlayerEvent.PlayerChangedDimensionEvent(spieler, von.dimension(), nach.dimension()));
        });
        EntityTrackingEvents.START_TRACKING.register((ziel, spieler) -> {
            if (Bus.GLOBAL.hat(PlayerEvent.StartTracking.class)) bus.post(new PlayerEvent.StartTracking(spieler, ziel));
        });

        // Schaden, Tod und Angriff posten die Haken, die haken.Umformen in die Methoden des Spiels setzt.

        // Klicks des Spielers: ein abgebrochenes Ereignis gibt sein Abbruch-Ergebnis an Fabric.
        // Wie NeoForge in useItemOn: nach dem Ereignis fragt es den Haken onItemUseFirst des Gegenstands in der Hand.
        UseBlockCallback.EVENT.register((spieler, welt, hand, treffer) -> {
            var klick = bus.post(new PlayerInteractEvent.RightClickBlock(spieler, hand, treffer.getBlockPos(), treffer));
            if (klick.isCanceled() || klick.getUseItem() == TriState.FALSE) return antwort(klick);
            var stapel = spieler.getItemInHand(hand);
            return stapel.getItem().onItemUseFirst(stapel, new UseOnContext(welt, spieler, hand, stapel, treffer));
        });
        UseItemCallback.EVENT.register((spieler, welt, hand) ->
                antwort(bus.post(new PlayerInteractEvent.RightClickItem(spieler, hand))));
        UseEntityCallback.EVENT.register((spieler, welt, hand, ziel, treffer) ->
                antwort(bus.post(new PlayerInteractEvent.EntityInteract(spieler, hand, ziel))));
        AttackBlockCallback.EVENT.register((spieler, welt, hand, pos, seite) -> antwort(bus.post(
                new PlayerInteractEvent.LeftClickBlock(spieler, pos, seite, PlayerInteractEvent.LeftClickBlock.Action.START))));

        // Daten an Spieler und geladene Tags; wie bei NeoForge gehen die Datenkarten mit.
        ServerLifecycleEvents.SYNC_DATA_PACK_CONTENTS.register((spieler, beigetreten) -> {
            Netz.anSpieler(spieler, DatenKarten.paket());
            bus.post(new OnDatapackSyncEvent(spieler.level().getServer().getPlayerList(), spieler));
        });
        CommonLifecycleEvents.TAGS_LOADED.register((register, klient) -> {
            if (!klient) bus.post(new TagsUpdatedEvent(register, false, false));
        });

        // Wie auf dem Klienten: erst das Ereignis, dann der Haken der Entität; beim Verlassen umgekehrt.
        ServerEntityEvents.ENTITY_LOAD.register((entity, welt) -> {
            if (Bus.GLOBAL.hat(EntityJoinLevelEvent.class)) bus.post(new EntityJoinLevelEvent(entity, welt, false));
            if (entity instanceof NeoFabEntity e) e.onAddedToLevel();
        });
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, welt) -> {
            if (entity instanceof NeoFabEntity e) e.onRemovedFromLevel();
            if (Bus.GLOBAL.hat(EntityLeaveLevelEvent.class)) bus.post(new EntityLeaveLevelEvent(entity, welt));
        });
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((atom, welt) -> {
            if (atom instanceof NeoFabBlockEntity b) b.onLoad();
        });
        ServerBlockEntityEvents.BLOCK_ENTITY_UNLOAD.register((atom, welt) -> {
            if (atom instanceof NeoFabBlockEntity b) b.onChunkUnloaded();
        });
    }

    /** Fabrics Antwort auf einen Klick: weiter, wenn niemand abbrach, sonst das Abbruch-Ergebnis. */
    private static InteractionResult antwort(PlayerInteractEvent ereignis) {
        if (!(ereignis instanceof ICancellableEvent abbrechbar) || !abbrechbar.isCanceled()) return InteractionResult.PASS;
        var ergebnis = ereignis.getCancellationResult();
        return ergebnis != null && ergebnis != InteractionResult.PASS ? ergebnis : InteractionResult.FAIL;
    }

    // --- Zugang und Bericht ---

    /** Der Zugang zu den Registern des laufenden Servers; ohne Server {@code null}. */
    public static HolderLookup.Provider registerZugang() {
        var s = server;
        return s != null ? s.registryAccess() : null;
    }

    /** Der laufende Server, oder {@code null}. */
    public static MinecraftServer server() {
        return server;
    }

    /** Die Mod-Klassen, die der Start konstruiert hat. */
    public static List<Class<?>> konstruiert() {
        return List.copyOf(KONSTRUIERT);
    }

    /** Was der Start getan hat. */
    public static List<String> bericht() {
        return List.copyOf(BERICHT);
    }

    private static void melden(String zeile) {
        BERICHT.add(zeile);
        LOG.info(zeile);
    }
}
