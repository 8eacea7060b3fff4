// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util.profiling;

/** Receives profiling sections; records nothing here. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    default void push(String name) {
    }

    default void pop() {
    }

    default void popPush(String name) {
    }
}
