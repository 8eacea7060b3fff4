// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0 = until removed) and its flags. */
public record TicketType(long timeout, int flags) {
}
