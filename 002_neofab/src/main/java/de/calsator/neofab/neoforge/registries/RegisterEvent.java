package de.calsator.neofab.neoforge.registries;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/** Die Registrierung eines Registers: Zuhörer tragen ihre Einträge ein, die in das Register des
 *  Spiels gehen (bei NeoForges eigenen Registern in {@link NeoForgeRegistries}). */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;
    private final Map<Identifier, Object> eingetragen = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    /** Trägt einen Wert ein, wenn dies die Registrierung des genannten Registers ist. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, Identifier name, Supplier<T> valueSupplier) {
        if (registryKey.equals(key)) {
            eintragen(name, valueSupplier.get());
        }
    }

    /** Trägt über einen Helfer mehrere Werte ein, wenn dies die Registrierung des Registers ist. */
    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (registryKey.equals(key)) {
            consumer.accept((name, value) -> eintragen(name, value));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    <T> T eintragen(Identifier name, T value) {
        if (eingetragen.putIfAbsent(name, value) != null) {
            throw new IllegalStateException("Doppelter Eintrag " + name + " in " + registryKey);
        }
        if (registry != null) {
            Registry.register((Registry) registry, name, value);
        } else {
            NeoForgeRegistries.eintragen(registryKey, name, value);
        }
        return value;
    }

    /** Löst die Registrierung jedes Registers einmal auf dem Bus aus: zuerst die Register, deren
     *  Einträge spätere brauchen ({@link DeferredRegister#registerReihenfolge()}), dann die übrigen
     *  Register des Spiels, zuletzt NeoForges eigene. Liefert die Zahl der Registrierungen. */
    public static int allePosten(IEventBus bus) {
        var spiel = new LinkedHashMap<ResourceKey<? extends Registry<?>>, Registry<?>>();
        for (var eintrag : BuiltInRegistries.REGISTRY.entrySet()) {
            spiel.put(eintrag.getKey(), eintrag.getValue());
        }
        var reihe = new LinkedHashMap<ResourceKey<? extends Registry<?>>, Registry<?>>();
        for (var key : DeferredRegister.registerReihenfolge()) {
            if (spiel.containsKey(key)) {
                reihe.put(key, spiel.get(key));
            }
        }
        spiel.forEach(reihe::putIfAbsent);
        reihe.put(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, null);
        reihe.put(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, null);
        reihe.forEach((key, registry) -> bus.post(new RegisterEvent(key, registry)));
        return reihe.size();
    }

    /** Trägt einen Wert unter seinem Namen ein. */
    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(Identifier name, T value);

        default void register(ResourceKey<T> key, T value) {
            register(key.identifier(), value);
        }
    }
}
