// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

/** A player's id and name. */
public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
