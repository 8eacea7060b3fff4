/*
 * Carries one weapon-modification request from client to server: the open menu's id, the action,
 * the menu slot holding the weapon, the modification place, and snapshots of the weapon and
 * carried stacks the client expects. STREAM_CODEC writes these fields in order, with the action
 * sent as its ordinal. The compact constructor rejects bad places and copies both stacks, and the
 * accessors hand out further copies, so the record's snapshots can never be changed from outside.
 * The server compares the snapshots against the live stacks before it acts.
 */
package com.ixnovik.survival.weaponmod;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.menu.DTCCharacterMenu;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

/** Client-to-server command for installing, removing, or painting a weapon modification in-place. */
public record WeaponModActionPayload(int containerId, Action action, int weaponMenuSlot, int modSlot,
        ItemStack expectedWeapon, ItemStack expectedCarried) implements CustomPacketPayload {
    public static final String VERSION = "wmod-2";
    /** The modification place used for paint. */
    public static final int PAINT_SLOT = 4;
    public static final Type<WeaponModActionPayload> TYPE =
            new Type<>(DtcSurvivalMod.id("weapon_mod_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WeaponModActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, WeaponModActionPayload::containerId,
                    ByteBufCodecs.VAR_INT.map(Action::fromWireId, Enum::ordinal), WeaponModActionPayload::action,
                    ByteBufCodecs.VAR_INT, WeaponModActionPayload::weaponMenuSlot,
                    ByteBufCodecs.VAR_INT, WeaponModActionPayload::modSlot,
                    ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC, WeaponModActionPayload::expectedWeapon,
                    ItemStack.OPTIONAL_UNTRUSTED_STREAM_CODEC, WeaponModActionPayload::expectedCarried,
                    WeaponModActionPayload::new);

    public WeaponModActionPayload {
        Objects.requireNonNull(action, "action");
        // Places 0 to 3 are modification places and 4 is paint; a decoded payload outside that
        // range throws while it is being built.
        if (modSlot < 0 || modSlot > PAINT_SLOT) throw new IllegalArgumentException("invalid modification place");
        expectedWeapon = Objects.requireNonNull(expectedWeapon, "expectedWeapon").copy();
        expectedCarried = Objects.requireNonNull(expectedCarried, "expectedCarried").copy();
    }

    /**
     * Accepts menu indices inside the main-inventory range or the hotbar range, with both upper
     * bounds exclusive.
     */
    public static boolean weaponSlot(int slot) {
        return slot >= DTCCharacterMenu.PLAYER_MAIN_START && slot < DTCCharacterMenu.PLAYER_MAIN_END
                || slot >= DTCCharacterMenu.HOTBAR_START && slot < DTCCharacterMenu.HOTBAR_END;
    }

    public ItemStack expectedWeapon() {
        return expectedWeapon.copy();
    }

    public ItemStack expectedCarried() {
        return expectedCarried.copy();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Action {
        INSTALL_FROM_CARRIED,
        TAKE_TO_CARRIED,
        TAKE_TO_INVENTORY;

        static Action fromWireId(int wireId) {
            Action[] actions = values();
            // Out-of-range wire ids throw instead of wrapping around or defaulting.
            if (wireId < 0 || wireId >= actions.length) throw new IllegalArgumentException("invalid weapon modification action");
            return actions[wireId];
        }
    }
}
