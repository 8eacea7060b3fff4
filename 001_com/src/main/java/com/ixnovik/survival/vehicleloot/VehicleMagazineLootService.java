/*
 * Decides, per loot roll, whether the ANTRIEB knowledge magazine in a supported magazine tag gets
 * a boosted weight for the player the loot is rolled for. A Frame first records the player's
 * state. The rank is then read through VehicleMagazineLootRead, which checks that frame again
 * between its reads, and the entry is only wrapped if the frame still matches afterwards. Any
 * mismatch returns the original entry.
 */
package com.ixnovik.survival.vehicleloot;

import com.ixnovik.survival.knowledge.KnowledgeData;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModItems;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class VehicleMagazineLootService {
    private VehicleMagazineLootService() {}

    public static LootPoolEntry entry(TagKey<Item> base, Holder<Item> placedItem,
                                      LootContext context, LootPoolEntry original) {
        // Other tags, other items, and loot without a server player as THIS_ENTITY pass through
        // unchanged.
        if (!VehicleMagazineLootRules.supportedTag(base.location().toString())
                || placedItem.value() != ModItems.KNOWLEDGE_MAGAZINES.get(KnowledgeSeries.ANTRIEB).get()
                || !(context.getOptionalParameter(LootContextParams.THIS_ENTITY) instanceof ServerPlayer player)) {
            return original;
        }
        ServerLevel level = context.getLevel();
        if (!level.getServer().isSameThread() || !eligible(player, level)) return original;
        Frame frame = new Frame(player, level);
        // Knowledge points come from the data captured in the frame rather than from a fresh read.
        int value = VehicleMagazineLootRead.multiplier(
                () -> CharacterProgressionApi.skillRanksSnapshot(level.getServer(), player.getUUID()).orElse(null),
                frame::current, frame.knowledge.points(KnowledgeSeries.ANTRIEB));
        // A multiplier of 1 would not change the weight, so the original entry is returned instead
        // of a wrapper.
        return value <= 1 || !frame.current() ? original : new VehicleMagazineLootEntry(original, value);
    }

    private static boolean eligible(ServerPlayer player, ServerLevel level) {
        // The player must be in this level, connected, still the registered player for its UUID,
        // alive, not removed and not spectating.
        return player.level() == level && player.connection != null && !player.hasDisconnected()
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && player.isAlive() && !player.isRemoved() && !player.isSpectator();
    }

    /**
     * Records the player's state when the roll starts. current() is true only while every captured
     * value is unchanged.
     */
    private static final class Frame {
        final ServerPlayer player;
        final ServerLevel level;
        final Object connection;
        final KnowledgeData knowledge;
        final Vec3 position;
        final int tick;
        final boolean creative;

        Frame(ServerPlayer player, ServerLevel level) {
            this.player = player;
            this.level = level;
            connection = player.connection;
            position = player.position();
            tick = player.tickCount;
            creative = player.getAbilities().instabuild;
            knowledge = KnowledgeService.data(player);
        }

        boolean current() {
            // The knowledge attachment is compared by identity, so a different attached object
            // invalidates the frame even if its points are equal.
            return level.getServer().isSameThread() && eligible(player, level)
                    && player.connection == connection
                    && player.tickCount == tick
                    && player.position().equals(position)
                    && player.getAbilities().instabuild == creative
                    && player.getExistingDataOrNull(ModAttachments.KNOWLEDGE.get()) == knowledge;
        }
    }
}
