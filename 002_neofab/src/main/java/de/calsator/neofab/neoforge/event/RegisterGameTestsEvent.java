/*
 * Collects game tests and test environments by name in insertion order; the two accessors return
 * the live maps, not copies.
 */
package de.calsator.neofab.neoforge.event;

import de.calsator.neofab.fml.event.IModBusEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

/** Mods tragen ihre Spieltests und Testumgebungen ein. */
public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, TestEnvironmentDefinition<?>> umgebungen = new LinkedHashMap<>();
    private final Map<Identifier, FunctionGameTestInstance> tests = new LinkedHashMap<>();

    public RegisterGameTestsEvent() {
    }

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(Identifier name, TestEnvironmentDefinition<?> definition) {
        // A second registration under the same name replaces the first definition but keeps its
        // original place in the LinkedHashMap order.
        umgebungen.put(name, definition);
        // Holder.direct wraps the definition without a registry key, so the returned holder is
        // usable at once.
        return Holder.direct(definition);
    }

    public void registerTest(Identifier name, FunctionGameTestInstance test) {
        tests.put(name, test);
    }

    /** Die eingetragenen Umgebungen. */
    public Map<Identifier, TestEnvironmentDefinition<?>> umgebungen() {
        return umgebungen;
    }

    /** Die eingetragenen Tests. */
    public Map<Identifier, FunctionGameTestInstance> tests() {
        return tests;
    }
}
