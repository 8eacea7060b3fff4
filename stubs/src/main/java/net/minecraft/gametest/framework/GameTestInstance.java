// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.gametest.framework;

import net.minecraft.core.Holder;

/** One registered game test with its run settings. */
public abstract class GameTestInstance {
    private final TestData<Holder<TestEnvironmentDefinition<?>>> info;

    protected GameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        this.info = info;
    }

    public TestData<Holder<TestEnvironmentDefinition<?>>> info() {
        return info;
    }

    public abstract void run(GameTestHelper helper);
}
