// Stand-in for Mojang's authlib, not its code: only the members this program calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name. */
public record GameProfile(UUID id, String name) {
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
