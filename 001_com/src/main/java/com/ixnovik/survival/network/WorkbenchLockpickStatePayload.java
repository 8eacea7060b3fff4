/*
 * Models a workbench state snapshot as a custom network payload. The stream codec writes the
 * fields in a fixed order, then exactly six output stacks and at most four jobs, and decode reads
 * them back in that same order. Every payload passes through the compact constructor, so one built
 * in code and one decoded from a buffer face the same range checks. The constructor stores copies
 * of the outputs and jobs, and the outputs accessor hands out fresh copies again.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record WorkbenchLockpickStatePayload(
        UUID player,
        Identifier dimension,
        int containerId,
        UUID nonce,
        long opening,
        long update,
        long revision,
        long acknowledged,
        int result,
        UUID station,
        List<ItemStack> outputs,
        List<Job> jobs
) implements CustomPacketPayload {
    public static final String VERSION = "workbench1";
    public static final Type<WorkbenchLockpickStatePayload> TYPE = new Type<>(DtcSurvivalMod.id("workbench_state"));
    /**
     * Encode and decode must keep the same field order, because each read takes the next bytes in
     * sequence; swapping any two lines shifts and corrupts every field after them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkbenchLockpickStatePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public WorkbenchLockpickStatePayload decode(RegistryFriendlyByteBuf buf) {
                    UUID player = buf.readUUID();
                    Identifier dimension = buf.readIdentifier();
                    // This local holds the container id, the third field that encode writes; the
                    // record's opening value is read two lines later into stateOpening.
                    int opening = buf.readVarInt();
                    UUID nonce = buf.readUUID();
                    long stateOpening = buf.readVarLong();
                    long update = buf.readVarLong();
                    long revision = buf.readVarLong();
                    long acknowledged = buf.readVarLong();
                    int result = buf.readVarInt();
                    UUID station = buf.readUUID();
                    // Encode always writes 6 here, so any other prefix marks a malformed buffer,
                    // and it is rejected before any stack is read.
                    if (buf.readVarInt() != 6) {
                        throw new IllegalArgumentException("Invalid workbench output count");
                    }
                    List<ItemStack> outputs = new ArrayList<>(6);
                    for (int index = 0; index < 6; index++) {
                        outputs.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                    }
                    // The job count is bounded to 0..4 before it sizes the list or drives the
                    // loop, so a large or negative prefix never reaches the allocation.
                    int size = buf.readVarInt();
                    if (size < 0 || size > 4) {
                        throw new IllegalArgumentException("Invalid workbench job count");
                    }
                    List<Job> jobs = new ArrayList<>(size);
                    for (int index = 0; index < size; index++) {
                        // Java evaluates arguments left to right, so the reads run in the order
                        // id, owner, time, progress, remaining, held, which matches encode.
                        jobs.add(new Job(buf.readUUID(), buf.readUUID(), buf.readVarInt(), buf.readVarInt(),
                                buf.readVarInt(), buf.readBoolean()));
                    }
                    // The constructor revalidates the decoded values, so a bad range fails here
                    // with IllegalArgumentException.
                    return new WorkbenchLockpickStatePayload(player, dimension, opening, nonce, stateOpening, update,
                            revision, acknowledged, result, station, outputs, jobs);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, WorkbenchLockpickStatePayload payload) {
                    buf.writeUUID(payload.player);
                    buf.writeIdentifier(payload.dimension);
                    buf.writeVarInt(payload.containerId);
                    buf.writeUUID(payload.nonce);
                    buf.writeVarLong(payload.opening);
                    buf.writeVarLong(payload.update);
                    buf.writeVarLong(payload.revision);
                    buf.writeVarLong(payload.acknowledged);
                    buf.writeVarInt(payload.result);
                    buf.writeUUID(payload.station);
                    // The literal 6 is only correct because the constructor already guarantees
                    // exactly six outputs.
                    buf.writeVarInt(6);
                    for (ItemStack output : payload.outputs) {
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, output);
                    }
                    buf.writeVarInt(payload.jobs.size());
                    for (Job job : payload.jobs) {
                        buf.writeUUID(job.id);
                        buf.writeUUID(job.owner);
                        buf.writeVarInt(job.time);
                        buf.writeVarInt(job.progress);
                        buf.writeVarInt(job.remaining);
                        buf.writeBoolean(job.held);
                    }
                }
            };

    /**
     * Accepted ranges are containerId 0..32767; opening, update and revision at least 1;
     * acknowledged at least 0; result 0..9; at most four jobs. The nonce may be neither null nor
     * the request payload's NONE value.
     */
    public WorkbenchLockpickStatePayload {
        if (player == null || dimension == null || containerId < 0
                || containerId > 32767 || nonce == null
                || nonce.equals(WorkbenchLockpickRequestPayload.NONE) || opening < 1L || update < 1L || revision < 1L
                || acknowledged < 0L
                || result < 0 || result > 9
                || station == null || outputs == null || outputs.size() != 6
                || jobs == null || jobs.size() > 4) {
            throw new IllegalArgumentException("Invalid workbench projection");
        }
        // Empty stacks are allowed. A non-empty stack needs a count of 1..64 that also fits its
        // own max stack size, so a count of 17 on an item that stacks to 16 is rejected.
        for (ItemStack output : outputs) {
            if (output == null || !output.isEmpty()
                    && (output.getCount() < 1 || output.getCount() > 64 || output.getCount() > output.getMaxStackSize())) {
                throw new IllegalArgumentException("Invalid physical workbench output");
            }
        }
        // Only the ids are compared, so two jobs with the same id but different fields still count
        // as duplicates.
        if (jobs.stream().map(Job::id).distinct().count() != jobs.size()) {
            throw new IllegalArgumentException("Duplicate workbench job");
        }
        // Copying keeps later changes to the caller's stacks out of the payload, and both
        // resulting lists are unmodifiable.
        outputs = outputs.stream().map(ItemStack::copy).toList();
        jobs = List.copyOf(jobs);
    }

    /**
     * Each call returns new copies, so callers cannot change the stored stacks; encode reads the
     * field directly.
     */
    public List<ItemStack> outputs() {
        return outputs.stream().map(ItemStack::copy).toList();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Because && binds tighter than ||, time must be exactly 96 or 120. Progress must lie in
     * 0..time and remaining in 0..64, so time 96 with progress 100 is rejected.
     */
    public record Job(UUID id, UUID owner, int time, int progress, int remaining, boolean held) {
        public Job {
            if (id == null || owner == null || time != 96
                    && time != 120 || progress < 0 || progress > time
                    || remaining < 0 || remaining > 64) {
                throw new IllegalArgumentException("Invalid workbench job projection");
            }
        }
    }
}
