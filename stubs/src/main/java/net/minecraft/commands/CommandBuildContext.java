// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.commands;

/** What commands may look up while they are built (registries, enabled features). */
public interface CommandBuildContext {
}
