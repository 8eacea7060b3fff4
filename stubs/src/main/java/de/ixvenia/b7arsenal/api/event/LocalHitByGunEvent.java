// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.api.event;

import net.neoforged.bus.api.Event;

/** Posted on the client when the local player is hit by a gun; listeners scale the flinch. */
public class LocalHitByGunEvent extends Event {
    public float flinchScale = 1.0F;
}
