// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Posted when a player upgrades a construction block to the next one. */
public class ConstructionUpgradeEvent extends Event {
    private final ServerPlayer player;
    private final Identifier previousBlock;
    private final Identifier upgradedBlock;

    public ConstructionUpgradeEvent(ServerPlayer player, Identifier previousBlock, Identifier upgradedBlock) {
        this.player = player;
        this.previousBlock = previousBlock;
        this.upgradedBlock = upgradedBlock;
    }

    public ServerPlayer player() {
        return player;
    }

    public Identifier previousBlock() {
        return previousBlock;
    }

    public Identifier upgradedBlock() {
        return upgradedBlock;
    }
}
