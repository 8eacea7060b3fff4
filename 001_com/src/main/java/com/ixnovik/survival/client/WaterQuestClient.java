/*
 * Feeds the settlements mod's facility radar with markers for the local player's tracked open
 * water quests. At enqueue time, a supplier of radarMarkers is sent over inter-mod messaging. Each
 * later call reads the player's quest attachment and returns a list cached by player identity and
 * quest revision. setTracked asks the server to change which quests count as tracked.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.WaterQuestTrackPayload;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.water.WaterQuestData;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import de.calsator.neofab.fml.InterModComms;
import de.calsator.neofab.fml.event.lifecycle.InterModEnqueueEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/** Projects tracked open incidents into the settlements mod's facility radar. */
public final class WaterQuestClient {
    public static final String SETTLEMENTS = "b7_settlements";
    public static final String IMC_METHOD = "facility_radar_provider";
    /** Markers are reported for the overworld only. */
    static final String DIMENSION = "minecraft:overworld";
    /** At most this many tracked quests become markers. */
    static final int MAX_MARKERS = 8;

    private static final MarkerCache CACHE = new MarkerCache();

    private WaterQuestClient() {}

    /** Hands the radar marker supplier to the settlements mod. */
    public static void sendRadarProvider(InterModEnqueueEvent event) {
        // The cast gives the method reference its Supplier type, so the message hands over the
        // marker supplier itself rather than a marker list.
        var provider = (Supplier<List<String>>) WaterQuestClient::radarMarkers;
        InterModComms.sendTo(SETTLEMENTS, IMC_METHOD, () -> provider);
    }

    /** Markers of the local player, rebuilt only when the player or the quest revision changes. */
    public static synchronized List<String> radarMarkers() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            // Clearing the cache here keeps the markers of an earlier player from being served
            // later.
            CACHE.clear();
            return List.of();
        }
        WaterQuestData data = player.getData(ModAttachments.WATER_QUESTS.get());
        // Markers are rebuilt only when the player object or the revision differs from the cached
        // ones.
        return CACHE.get(player, data.revision(), () -> markers(data));
    }

    /** Drops the cached markers and player. */
    public static synchronized void clear() {
        CACHE.clear();
    }

    /** Only tracked open incidents appear here; open evidence alone does not. */
    static List<String> markers(WaterQuestData data) {
        // Each marker has the form facility|minecraft:overworld|x|y|z, built from the quest's gate
        // position. Markers follow the order of open(), and at most the first eight tracked quests
        // are used.
        return data.open().stream()
                .filter(WaterQuestData.Quest::tracked)
                .limit(MAX_MARKERS)
                .map(quest -> quest.facility() + "|minecraft:overworld|" + quest.gateX() + "|"
                        + quest.gateY() + "|" + quest.gateZ())
                .toList();
    }

    /** Asks the server to show or hide a quest on the radar. */
    static void setTracked(String quest, boolean enabled) {
        ClientPacketDistributor.sendToServer(new WaterQuestTrackPayload(quest, enabled));
    }

    /** Keeps the last marker list per player and revision. */
    static final class MarkerCache {
        /**
         * The player is held weakly, so the cache does not keep an old player object alive.
         * Comparison is by identity, so a new player object causes a rebuild even when the
         * revision is unchanged.
         */
        private WeakReference<Object> owner = new WeakReference<>(null);
        /**
         * This marks that no revision is cached; together with the empty owner it forces a build
         * on the first call.
         */
        private long revision = Long.MIN_VALUE;
        private List<String> value = List.of();

        synchronized List<String> get(@Nullable Object player, long revision, Supplier<List<String>> projection) {
            if (player == null) {
                // A null player empties the cache, so this returns the empty list.
                clear();
                return value;
            }
            if (owner.get() != player || this.revision != revision) {
                // The copy is unmodifiable, so every caller shares one list that cannot change
                // under them.
                value = List.copyOf(projection.get());
                owner = new WeakReference<>(player);
                this.revision = revision;
            }
            return value;
        }

        synchronized void clear() {
            owner = new WeakReference<>(null);
            revision = Long.MIN_VALUE;
            value = List.of();
        }

        synchronized @Nullable Object owner() {
            return owner.get();
        }

        synchronized List<String> value() {
            return value;
        }
    }
}
