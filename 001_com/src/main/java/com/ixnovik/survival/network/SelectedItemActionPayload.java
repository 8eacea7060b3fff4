/*
 * Carries a client request to act on one selected item. The item is identified by a container id
 * and either a menu slot or the stack held on the cursor, together with an action and a copy of
 * the stack the client expects to find there. The stream codec writes four varints and then the
 * stack. Decoding goes through the canonical constructor, so every received packet passes the same
 * checks as one built locally. Stacks are copied on the way in and on the way out, so callers
 * never share the instance stored in the record.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Client request to use, equip, or repair an exact selected item expectation. */
public record SelectedItemActionPayload(int containerId, Source source, int menuSlot, Action action,
        ItemStack expectedStack) implements CustomPacketPayload {
    /**
     * Slot value for the CARRIED source. The constructor requires exactly this value there, and
     * the carried factory supplies it.
     */
    public static final int CARRIED_SLOT = -1;

    public static final CustomPacketPayload.Type<SelectedItemActionPayload> TYPE = new CustomPacketPayload.Type<>(
            DtcSurvivalMod.id("selected_item_action"));

    /**
     * Decode and encode must use the same field order: container id, source id, slot, action id,
     * stack. A wire id outside the enum tables makes fromWireId throw, so a malformed packet fails
     * during decode instead of reaching a handler.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectedItemActionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SelectedItemActionPayload decode(RegistryFriendlyByteBuf buffer) {
            int containerId = buffer.readVarInt();
            Source source = Source.fromWireId(buffer.readVarInt());
            int slot = buffer.readVarInt();
            Action action = Action.fromWireId(buffer.readVarInt());
            return new SelectedItemActionPayload(containerId, source, slot, action,
                    ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.decode(buffer));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, SelectedItemActionPayload packet) {
            buffer.writeVarInt(packet.containerId);
            buffer.writeVarInt(packet.source.wireId());
            buffer.writeVarInt(packet.menuSlot);
            buffer.writeVarInt(packet.action.wireId());
            ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC.encode(buffer, packet.expectedStack);
        }
    };

    /**
     * Rejects container ids outside 0..32767, null components and an empty expected stack. It also
     * rejects a carried source with any slot other than -1, and a menu-slot source with a slot
     * outside 0..32767. For example, carried(5, USE, stack) passes, while menuSlot(5, -1, USE,
     * stack) throws.
     */
    public SelectedItemActionPayload {
        if (containerId < 0 || containerId > 0x7FFF) {
            throw new IllegalArgumentException("containerId must be between 0 and 32767");
        }
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(expectedStack, "expectedStack");
        if (expectedStack.isEmpty()) {
            throw new IllegalArgumentException("selected item expectation must not be empty");
        }
        // Copies the stack before storing it, so later changes to the caller's stack do not alter
        // the request.
        expectedStack = expectedStack.copy();
        if (source == Source.CARRIED && menuSlot != CARRIED_SLOT) {
            throw new IllegalArgumentException("carried source must use the carried-slot sentinel");
        }
        if (source == Source.MENU_SLOT && (menuSlot < 0 || menuSlot > 0x7FFF)) {
            throw new IllegalArgumentException("menu-slot source requires a non-negative menu slot");
        }
    }

    public static SelectedItemActionPayload menuSlot(int containerId, int slot, Action action, ItemStack expectedStack) {
        return new SelectedItemActionPayload(containerId, Source.MENU_SLOT, slot, action, expectedStack);
    }

    public static SelectedItemActionPayload carried(int containerId, Action action, ItemStack expectedStack) {
        return new SelectedItemActionPayload(containerId, Source.CARRIED, CARRIED_SLOT, action, expectedStack);
    }

    /**
     * Returns a fresh copy on each call, so a handler that modifies the result leaves the
     * payload's expectation unchanged.
     */
    @Override
    public ItemStack expectedStack() {
        return expectedStack.copy();
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Explicit wire ids, rather than ordinals, keep the encoded values fixed if the constants are
     * reordered.
     */
    public enum Source {
        MENU_SLOT(0),
        CARRIED(1);

        private final int wireId;

        Source(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        public static Source fromWireId(int wireId) {
            return switch (wireId) {
                case 0 -> MENU_SLOT;
                case 1 -> CARRIED;
                default -> throw new IllegalArgumentException("invalid selected item source");
            };
        }
    }

    /**
     * Adding an action needs a matching case in fromWireId, or decoding will reject the new id.
     */
    public enum Action {
        USE(0),
        EQUIP(1),
        REPAIR(2);

        private final int wireId;

        Action(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        public static Action fromWireId(int wireId) {
            return switch (wireId) {
                case 0 -> USE;
                case 1 -> EQUIP;
                case 2 -> REPAIR;
                default -> throw new IllegalArgumentException("invalid selected item action");
            };
        }
    }
}
