/*
 * Answers a player's survivor-sense request at most once per COOLDOWN_TICKS. It scans loaded
 * chunks around the player and sends the hits back in a SurvivorSenseResultPayload. scan first
 * collects block entities whose loot table or contents count as targets, then live dropped items
 * that count. It sorts everything by distance, keeps the 16 nearest and passes them to
 * B7Sinn.ergaenzen. target decides what counts: a listed item id, the TARGETS tag, or a
 * custom-data flag.
 */
package com.ixnovik.survival.sense;

import com.ixnovik.survival.network.SurvivorSenseResultPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the survivor sense: reports target items in loaded containers and dropped items within
 * RADIUS of the player.
 */
public final class SurvivorSenseService {
    /** Scan radius in blocks. */
    public static final int RADIUS = 24;
    /** Minimum game ticks between two scans of one player. */
    public static final int COOLDOWN_TICKS = 60;

    static final Identifier WRENCH =
            Identifier.fromNamespaceAndPath("b7_furniture", "wrench");
    /**
     * Items in this set count as targets by their id alone.
     */
    static final Set<Identifier> ITEMS = Set.of(WRENCH);

    /** Item tag of additional sense targets. */
    public static final TagKey<Item> TARGETS = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("b7_survival", "survivor_sense_targets"));
    /** Custom data flag that marks an item as a sense target. */
    public static final String FIND_MARKER = "dtc_survival_sense";

    /** Loot tables whose unopened containers count as targets. */
    static final Map<ResourceKey<LootTable>, Identifier> TABLES = Map.of(
            ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath(
                    "b7_cities", "chests/trader_bunker_tools")),
            WRENCH);

    /**
     * Game time of each player's last scan. Only forget and clear remove entries.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private SurvivorSenseService() {
    }

    public static void handle(final ServerPlayer player) {
        final ServerLevel level = player.level();
        final long now = level.getGameTime();
        final Long last = LAST.get(player.getUUID());
        // Per-player cooldown; a game time that went backwards does not block scanning.
        if (last != null && now - last < COOLDOWN_TICKS && now >= last) {
            return;
        }
        // The time is stored before scanning, so the cooldown starts even when nothing is found.
        // Example: after a scan at 1000, requests up to 1059 are ignored and 1060 passes.
        LAST.put(player.getUUID(), now);
        PacketDistributor.sendToPlayer(player, new SurvivorSenseResultPayload(scan(level, player.position())));
    }

    static List<SurvivorSenseResultPayload.Hit> scan(final ServerLevel level, final Vec3 pos) {
        // The squared radius, 576, is compared with squared distances.
        final double radius = (double) RADIUS * RADIUS;
        final List<SurvivorSenseResultPayload.Hit> hits = new ArrayList<>();
        final int minX = BlockPos.containing(pos.x - RADIUS, 0, 0).getX() >> 4;
        final int maxX = BlockPos.containing(pos.x + RADIUS, 0, 0).getX() >> 4;
        final int minZ = BlockPos.containing(0, 0, pos.z - RADIUS).getZ() >> 4;
        final int maxZ = BlockPos.containing(0, 0, pos.z + RADIUS).getZ() >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Only already loaded chunks are scanned.
                final LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) {
                    continue;
                }
                // Block entities whose centres lie outside the sphere are dropped, even inside
                // chunks within the square range.
                for (final BlockEntity block : chunk.getBlockEntities().values()) {
                    final Vec3 center = Vec3.atCenterOf(block.getBlockPos());
                    if (center.distanceToSqr(pos) > radius) {
                        continue;
                    }
                    final Identifier target = containerTarget(block);
                    if (target != null) {
                        // A container hit carries the custom name of the first target item, or no
                        // name for a loot container.
                        hits.add(new SurvivorSenseResultPayload.Hit(center.x, center.y, center.z,
                                target.toString(), true, containerName(block)));
                    }
                }
            }
        }
        // The box reaches RADIUS along each axis; the filter trims its corners down to the sphere
        // and keeps only targets.
        final AABB bounds = new AABB(pos, pos).inflate(RADIUS);
        for (final ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, bounds, item ->
                item.isAlive() && item.distanceToSqr(pos) <= radius && target(item.getItem()) != null)) {
            // Item hits sit 0.25 above the entity and carry its entity id.
            hits.add(new SurvivorSenseResultPayload.Hit(item.getX(), item.getY() + 0.25D, item.getZ(),
                    target(item.getItem()).toString(), false, item.getId(), name(item.getItem())));
        }
        hits.sort(Comparator.comparingDouble(hit -> pos.distanceToSqr(hit.x(), hit.y(), hit.z())));
        // Sorting before the cut keeps the 16 nearest; B7Sinn may still replace some of them.
        final List<SurvivorSenseResultPayload.Hit> vanilla = hits.size() > 16 ? List.copyOf(hits.subList(0, 16)) : hits;
        return B7Sinn.ergaenzen(vanilla, level, pos);
    }

    /** Unopened loot containers are matched by their loot table, other containers by their content. */
    static @Nullable Identifier containerTarget(final BlockEntity block) {
        // A container whose loot table is still set counts only if that table is listed in TABLES;
        // its contents are not examined.
        if (block instanceof RandomizableContainer container
                && container.getLootTable() != null) {
            return tableTarget(container.getLootTable());
        }
        if (block instanceof Container container) {
            // The first target in slot order decides the identifier.
            for (int i = 0; i < container.getContainerSize(); i++) {
                final Identifier target = target(container.getItem(i));
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    /**
     * Follows containerTarget's order, so the name comes from the same slot that produced the
     * identifier.
     */
    static Optional<Component> containerName(final BlockEntity block) {
        if (block instanceof RandomizableContainer container && container.getLootTable() != null) {
            return Optional.empty();
        }
        if (block instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                final ItemStack stack = container.getItem(i);
                if (target(stack) != null) {
                    return name(stack);
                }
            }
        }
        return Optional.empty();
    }

    /** The item's custom name, if it has one. */
    static Optional<Component> name(final ItemStack stack) {
        return Optional.ofNullable(stack.get(DataComponents.CUSTOM_NAME));
    }

    static @Nullable Identifier tableTarget(final ResourceKey<LootTable> table) {
        return TABLES.get(table);
    }

    static @Nullable Identifier target(final ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        final Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Listed ids and tagged items match whatever their custom data holds.
        if (ITEMS.contains(id) || stack.is(TARGETS)) {
            return id;
        }
        // Other items count only when marked in their custom data.
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Example: an item whose custom data holds dtc_survival_sense = true counts under its own
        // registry id.
        return data != null && marked(data.copyTag()) ? id : null;
    }

    static boolean marked(final @Nullable CompoundTag tag) {
        // A missing flag reads as false.
        return tag != null && tag.getBooleanOr(FIND_MARKER, false);
    }

    public static void forget(final UUID playerId) {
        LAST.remove(playerId);
    }

    public static void clear() {
        LAST.clear();
    }
}
