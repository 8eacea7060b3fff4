// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

/** Why a connection closed. */
public record DisconnectionDetails(Component reason) {
}
