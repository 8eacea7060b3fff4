package de.calsator.neofab.neoforge.data.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.neoforged.bus.api.Event;

/** Der Datengenerator läuft: Mods legen ihre Datenlieferanten an. */
public abstract class GatherDataEvent extends Event implements IModBusEvent {
    private final PackOutput output;
    private final List<DataProvider> providers = new ArrayList<>();

    protected GatherDataEvent(PackOutput output) {
        this.output = output;
    }

    public PackOutput getOutput() {
        return output;
    }

    /** Legt einen Lieferanten für die Ausgabe an und merkt ihn vor. */
    public <T extends DataProvider> T createProvider(Function<PackOutput, T> factory) {
        T provider = factory.apply(output);
        providers.add(provider);
        return provider;
    }

    /** Die angelegten Lieferanten in ihrer Reihenfolge. */
    public List<DataProvider> getProviders() {
        return List.copyOf(providers);
    }

    /** Für Daten, die Server- und Klientdaten umfassen. */
    public static class Client extends GatherDataEvent {
        public Client(PackOutput output) {
            super(output);
        }
    }

    /** Nur für Serverdaten. */
    public static class Server extends GatherDataEvent {
        public Server(PackOutput output) {
            super(output);
        }
    }
}
