/*
 * NeoFab's one event bus, built on net.neoforged:bus. Mods get it as their mod bus and as
 * NeoForge.EVENT_BUS alike, so registration, setup and game events all meet here. Besides the
 * bus itself it remembers for which event classes listeners were added, so that hot paths can ask
 * hat(Class) before building an event object nobody would receive.
 */
package de.calsator.neofab;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/** Der globale Ereignisbus; {@link #post} gibt das Ereignis zurück, {@link #hat} sagt, ob jemand lauscht. */
public final class Bus implements IEventBus {

    /** Der eine Bus des Programms: Mod-Bus aller Mods und {@code NeoForge.EVENT_BUS}. */
    public static final Bus GLOBAL = new Bus();

    private final IEventBus bus = BusBuilder.builder().build();
    /** Ereignisklassen, für die ein Lauscher angemeldet wurde. */
    private final Set<Class<?>> belauscht = ConcurrentHashMap.newKeySet();
    /** Je Mod die Ereignisklassen, für die sie Lauscher angemeldet hat. */
    private final Map<String, Set<Class<?>>> jeMod = new ConcurrentHashMap<>();
    /** Antworten von {@link #hat} je Ereignisklasse; jede Anmeldung leert den Speicher. */
    private final Map<Class<?>, Boolean> antworten = new ConcurrentHashMap<>();

    private Bus() {
    }

    /** Ob ein Lauscher Ereignisse dieser Klasse erhielte (auch über eine Oberklasse). */
    public boolean hat(Class<?> ereignis) {
        return antworten.computeIfAbsent(ereignis, k -> {
            for (var art : belauscht) {
                if (art.isAssignableFrom(k)) return true;
            }
            return false;
        });
    }

    /** Die Ereignisklassen, für die die Mod Lauscher angemeldet hat, nach Namen geordnet. */
    public Set<Class<?>> lauschtAuf(String modId) {
        var arten = new java.util.TreeSet<Class<?>>(java.util.Comparator.comparing(Class::getName));
        arten.addAll(jeMod.getOrDefault(modId, Set.of()));
        return arten;
    }

    private void merken(Class<?> art) {
        belauscht.add(art);
        jeMod.computeIfAbsent(de.calsator.neofab.fml.ModList.aktiveModId(), k -> ConcurrentHashMap.newKeySet()).add(art);
        antworten.clear();
    }

    @SuppressWarnings("unchecked")
    private <T extends Event> Class<T> art(Consumer<T> lauscher) {
        var art = TypeResolver.resolveRawArgument(Consumer.class, lauscher.getClass());
        if (art == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(art)) {
            throw new IllegalArgumentException("Ereignisart des Lauschers unbekannt: " + lauscher
                    + "; die Klasse ausdrücklich angeben");
        }
        return (Class<T>) art;
    }

    @Override
    public void register(Object ziel) {
        bus.register(ziel);
        // Wie der Bus selbst: eine Klasse meldet ihre statischen, ein Objekt seine
        // Instanzmethoden an.
        var klasse = ziel instanceof Class<?> k ? k : ziel.getClass();
        var statisch = ziel instanceof Class<?>;
        for (Class<?> c = klasse; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == statisch
                        && m.getParameterCount() == 1) {
                    merken(m.getParameterTypes()[0]);
                }
            }
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> lauscher) {
        addListener(EventPriority.NORMAL, false, art(lauscher), lauscher);
    }

    @Override
    public <T extends Event> void addListener(Class<T> art, Consumer<T> lauscher) {
        addListener(EventPriority.NORMAL, false, art, lauscher);
    }

    @Override
    public <T extends Event> void addListener(EventPriority prioritaet, Consumer<T> lauscher) {
        addListener(prioritaet, false, art(lauscher), lauscher);
    }

    @Override
    public <T extends Event> void addListener(EventPriority prioritaet, Class<T> art, Consumer<T> lauscher) {
        addListener(prioritaet, false, art, lauscher);
    }

    @Override
    public <T extends Event> void addListener(EventPriority prioritaet, boolean auchAbgebrochen, Consumer<T> lauscher) {
        addListener(prioritaet, auchAbgebrochen, art(lauscher), lauscher);
    }

    @Override
    public <T extends Event> void addListener(boolean auchAbgebrochen, Consumer<T> lauscher) {
        addListener(EventPriority.NORMAL, auchAbgebrochen, art(lauscher), lauscher);
    }

    @Override
    public <T extends Event> void addListener(boolean auchAbgebrochen, Class<T> art, Consumer<T> lauscher) {
        addListener(EventPriority.NORMAL, auchAbgebrochen, art, lauscher);
    }

    @Override
    public <T extends Event> void addListener(EventPriority prioritaet, boolean auchAbgebrochen, Class<T> art,
                                              Consumer<T> lauscher) {
        bus.addListener(prioritaet, auchAbgebrochen, art, lauscher);
        merken(art);
    }

    @Override
    public void unregister(Object ziel) {
        bus.unregister(ziel);
    }

    @Override
    public <T extends Event> T post(T ereignis) {
        return bus.post(ereignis);
    }

    @Override
    public <T extends Event> T post(EventPriority phase, T ereignis) {
        return bus.post(phase, ereignis);
    }

    @Override
    public void start() {
        bus.start();
    }
}
