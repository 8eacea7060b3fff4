/*
 * Keeps a per-chunk set of placed block positions, packed as longs, and reports whether breaking a
 * given position is denied a bonus. record adds a position to the loaded chunk's attachment, and
 * consumePlaced later reads the decision and removes that position. Both write back and mark the
 * chunk unsaved only when the immutable ledger actually changed. The list is capped at
 * MAX_POSITIONS; once the cap is hit, saturated is set and every position in that chunk is denied,
 * because positions past the cap were never stored.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.registry.ModAttachments;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import de.calsator.neofab.neoforge.attachment.AttachmentType;

public record BookPlacementLedger(long[] positions, boolean saturated) {
    public static final int MAX_POSITIONS = 4096;
    /**
     * Positions are stored as a list of longs under "placed" and the flag under "saturated". Both
     * fields are optional, so missing data decodes to an empty, unsaturated ledger. Decoding goes
     * through the canonical constructor, so duplicates and overflow are normalized on load as
     * well.
     */
    public static final MapCodec<BookPlacementLedger> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.LONG.listOf().optionalFieldOf("placed", List.of())
                    .forGetter(value -> Arrays.stream(value.positions).boxed().toList()),
            Codec.BOOL.optionalFieldOf("saturated", false).forGetter(BookPlacementLedger::saturated))
            .apply(instance, (placed, value) -> new BookPlacementLedger(
                    placed.stream().mapToLong(Long::longValue).toArray(), value)));
    /**
     * Treats null as empty, removes duplicates while keeping first-occurrence order, and keeps
     * only the first MAX_POSITIONS entries. Truncation or a passed-in true sets saturated; for
     * example, 4100 distinct positions keep the first 4096 and become saturated.
     */
    public BookPlacementLedger(long[] positions, boolean saturated) {
        long[] distinct = positions == null ? new long[0] : Arrays.stream(positions).distinct().toArray();
        boolean overflow = saturated || distinct.length > MAX_POSITIONS;
        this.positions = distinct.length > MAX_POSITIONS
                ? Arrays.copyOf(distinct, MAX_POSITIONS) : distinct;
        this.saturated = overflow;
    }

    public BookPlacementLedger(long[] positions) {
        this(positions, false);
    }

    public static BookPlacementLedger empty() {
        return new BookPlacementLedger(new long[0], false);
    }

    /**
     * Linear scan over at most 4096 entries.
     */
    public boolean contains(long value) {
        for (long position : positions) {
            if (position == value) return true;
        }
        return false;
    }

    /**
     * A saturated ledger denies every position, since untracked placements past the cap cannot be
     * told apart from natural blocks.
     */
    public boolean deniesBonus(long value) {
        return saturated || contains(value);
    }

    /**
     * Returns this when nothing changes, and callers compare by reference to skip the write. At
     * the cap a new value is not stored; instead saturated is flipped once.
     */
    public BookPlacementLedger with(long value) {
        if (contains(value)) return this;
        if (positions.length >= MAX_POSITIONS) {
            return saturated ? this : new BookPlacementLedger(positions, true);
        }
        long[] next = Arrays.copyOf(positions, positions.length + 1);
        next[positions.length] = value;
        return new BookPlacementLedger(next, saturated);
    }

    /**
     * Removal keeps the saturated flag, so a saturated chunk keeps denying even as its positions
     * are consumed.
     */
    public BookPlacementLedger without(long value) {
        if (!contains(value)) return this;
        long[] next = Arrays.stream(positions).filter(position -> position != value).toArray();
        return new BookPlacementLedger(next, saturated);
    }

    /**
     * A saturated ledger with no positions is not empty, because it still denies.
     */
    public boolean isEmpty() {
        return positions.length == 0 && !saturated;
    }

    /** Records only the existing chunk selected by the placed block's chunk coordinate. */
    static void record(ServerLevel level, BlockPos origin) {
        // Unloaded positions are skipped rather than loading the chunk, so a placement there is
        // not recorded.
        if (!level.isLoaded(origin)) return;
        LevelChunk chunk = level.getChunkAt(origin);
        BookPlacementLedger current = chunk.getData(ModAttachments.BOOK_PLACED_BLOCKS.get());
        BookPlacementLedger next = current.with(origin.asLong());
        if (next != current) {
            chunk.setData(ModAttachments.BOOK_PLACED_BLOCKS.get(), next);
            chunk.markUnsaved();
        }
    }

    /** Removes the marker for the position and reports whether it denies the bonus. */
    static boolean consumePlaced(ServerLevel level, BlockPos origin) {
        // An unloaded chunk cannot be checked, so the bonus is denied.
        if (!level.isLoaded(origin)) return true;
        LevelChunk chunk = level.getChunkAt(origin);
        AttachmentType<BookPlacementLedger> type = ModAttachments.BOOK_PLACED_BLOCKS.get();
        // Reads without creating an attachment; a chunk with no ledger has no marker, and the
        // bonus is allowed.
        BookPlacementLedger current = chunk.getExistingDataOrNull(type);
        if (current == null) return false;
        // The decision is taken before removal so a saturated ledger still denies. The position is
        // then forgotten, so a later break at the same spot is judged afresh.
        boolean suppressed = current.deniesBonus(origin.asLong());
        BookPlacementLedger next = current.without(origin.asLong());
        if (next != current) {
            chunk.setData(ModAttachments.BOOK_PLACED_BLOCKS.get(), next);
            chunk.markUnsaved();
        }
        return suppressed;
    }

    /**
     * Overridden because record equality would compare the array references; contents are compared
     * instead.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof BookPlacementLedger ledger
                && saturated == ledger.saturated
                && Arrays.equals(positions, ledger.positions);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(positions) + Boolean.hashCode(saturated);
    }

    @Override
    public String toString() {
        return "BookPlacementLedger["
                + positions.length
                + (saturated ? ", saturated]" : "]");
    }
}
