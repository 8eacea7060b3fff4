// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.function.Consumer;

/** A game test that runs a registered test function. */
public class FunctionGameTestInstance extends GameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function,
            TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }

    public ResourceKey<Consumer<GameTestHelper>> function() {
        return function;
    }

    @Override
    public void run(GameTestHelper helper) {
        Consumer<GameTestHelper> test = BuiltInRegistries.TEST_FUNCTION.getValue(function);
        if (test == null) throw new IllegalStateException("Trying to access missing test function: " + function.identifier());
        test.accept(helper);
    }
}
