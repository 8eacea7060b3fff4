// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.commands;

/** What commands are built against: the registries and enabled features. */
public interface CommandBuildContext {
}
