// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

import java.util.List;

/** What a game test's world is set up with. */
public interface TestEnvironmentDefinition<SavedDataType> {
    /** All of the given environments together. */
    record AllOf(List<Holder<TestEnvironmentDefinition<?>>> definitions) implements TestEnvironmentDefinition<Object> {
        @SafeVarargs
        public AllOf(Holder<TestEnvironmentDefinition<?>>... definitions) {
            this(List.of(definitions));
        }
    }
}
