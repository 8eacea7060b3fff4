/*
 * Applies the per-world rules for what a player loses on death and on logout. The rule values come
 * from WorldCreationSettings. For death, modus reads dropOnDeath. anmeldung and vorTod both lead
 * to behalten, which switches on keepInventory in mode 0. ablage takes the death drops and,
 * depending on the mode, moves them into the pending list or empties them before appending the
 * pending entry through DeathRecoveryService. For logout, einrichten registers abmeldung, which
 * reads dropOnQuit and calls verlassen. verlassen copies the chosen parts of the player's
 * belongings, records them as a pending entry at the current position, and only then clears the
 * sources.
 */
package com.ixnovik.survival.recovery;

import com.ixnovik.survival.equipment.BackpackStorage;
import com.ixnovik.survival.equipment.SupplementalEquipmentData;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.xp.WorldCreationSettings;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

/**
 * B7-Regeln fuer Verlust bei Tod (dropOnDeath) und beim Verlassen der Welt
 * (dropOnQuit). Die Werte kommen aus den WorldCreationSettings der Welt.
 *
 * - nichts      -> Spielregel keepInventory wird auf der Welt eingeschaltet.
 * - alles       -> die Drops werden als ausstehende Ablage am Todesort vermerkt.
 * - alles_loeschen -> die Drops werden entfernt, nichts wird abgelegt.
 */
public final class B7Tod {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Static-only holder; never instantiated.
	 */
	private B7Tod() {
	}

	/**
	 * dropOnDeath-Wert (0 = nichts, 1 = alles, 4 = alles_loeschen); ohne
	 * verfuegbaren Wert gilt 3.
	 */
	static int modus(MinecraftServer server) {
		// A missing server yields 3, which neither behalten (needs 0) nor ablage (needs 1 or 4)
		// acts on, so vanilla behaviour stays unchanged.
		if (server == null) {
			return 3;
		}
		try {
			// Any RuntimeException while reading the settings falls back to 3 as well.
			return WorldCreationSettings.forWorld(server)
					.map(settings -> settings.regel("dropOnDeath"))
					.orElse(3);
		} catch (RuntimeException exception) {
			return 3;
		}
	}

	/** nichts-Modus: Vanilla behaelt das Inventar, wenn die Spielregel es verlangt. */
	private static void behalten(MinecraftServer server) {
		if (server == null || modus(server) != 0) {
			return;
		}
		// The rule is written and logged only when it is currently off, so repeated logins and
		// deaths in mode 0 do nothing further.
		if (!server.getGameRules().get(GameRules.KEEP_INVENTORY)) {
			server.getGameRules().set(GameRules.KEEP_INVENTORY, true, server);
			LOGGER.info("B7_REGELN verlust_bei_tod=nichts: Spielregel keepInventory eingeschaltet");
		}
	}

	/** Bei der Anmeldung: der nichts-Modus setzt die Spielregel schon vor jedem Tod. */
	public static void anmeldung(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			behalten(player.level().getServer());
		}
	}

	/**
	 * Repeats the mode 0 check at death time, so keepInventory is switched on again even if it was
	 * turned off after login.
	 */
	public static void vorTod(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			behalten(player.level().getServer());
		}
	}

	/**
	 * Im alles-Modus wandern die Drops in die Ablage am Todesort, im
	 * alles_loeschen-Modus werden Drops und Ablage geleert. Die geleerten
	 * Drop-Eintraege werden durch leere Stapel ersetzt.
	 */
	static List<PendingBackpack> ablage(List<PendingBackpack> pending, GlobalPos pos, List<ItemStack> stacks,
			ServerPlayer player, ArrayList<ItemStack> drops) {
		int modus = modus(player.level().getServer());
		// Modes 0, 3 and any other value leave drops and stacks untouched; the entry is still
		// appended below.
		if (modus == 1 || modus == 4) {
			for (int index = 0; index < drops.size(); index++) {
				ItemStack stack = drops.get(index);
				if (stack != null && !stack.isEmpty()) {
					// Mode 1 moves the drop's own stack object into stacks without copying it.
					if (modus == 1) {
						stacks.add(stack);
					}
					// Replacing with EMPTY instead of removing keeps the size and indices of drops
					// stable. Example: drops [A, empty, B] in mode 1 gives stacks +A,+B and drops
					// [EMPTY, EMPTY, EMPTY].
					drops.set(index, ItemStack.EMPTY);
				}
			}
			if (modus == 4) {
				// Also clears any stacks the caller had already put into the list.
				stacks.clear();
			}
			LOGGER.info("B7_REGELN verlust_bei_tod={} fuer {}: {} Stapel am Todesort",
					modus == 1 ? "alles" : "alles_loeschen", player.getScoreboardName(), stacks.size());
		}
		// Runs in every mode, so a pending entry is always appended with whatever stacks remain.
		return DeathRecoveryService.appendPending(pending, pos, stacks);
	}

	/**
	 * Only the logout listener is registered here.
	 */
	public static void einrichten(IEventBus bus) {
		bus.addListener(B7Tod::abmeldung);
	}

	/**
	 * dropOnQuit-Wert (0 = nichts, 1 = alles, 2 = nur_guertel, 3 = nur_rucksack);
	 * ohne verfuegbaren Wert gilt nichts.
	 */
	static int verlassenModus(MinecraftServer server) {
		if (server == null) {
			return 0;
		}
		try {
			return WorldCreationSettings.forWorld(server)
					.map(settings -> settings.regel("dropOnQuit"))
					.orElse(0);
		} catch (RuntimeException exception) {
			return 0;
		}
	}

	private static void abmeldung(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			int modus = verlassenModus(player.level().getServer());
			// Only modes 1 to 3 act; 0 and unknown values leave the player untouched.
			if (modus < 1 || modus > 3) {
				return;
			}
			try {
				verlassen(player, modus);
			} catch (RuntimeException exception) {
				// The exception is logged and not rethrown, so the logout listener never fails
				// outward.
				LOGGER.error("B7_REGELN verlust_beim_verlassen fehlgeschlagen fuer {}",
						player.getScoreboardName(), exception);
			}
		}
	}

	/**
	 * Copies, so the collected stacks stay intact when their sources are emptied later.
	 */
	private static void sammle(ItemStack stack, List<ItemStack> stacks) {
		if (stack != null && !stack.isEmpty()) {
			stacks.add(stack.copy());
		}
	}

	/**
	 * dropOnQuit: beim Verlassen wird die gewaehlte Teilmenge des Bestands
	 * (Hotbar und/oder restliches Inventar mit Ausruestung, Zubehoer, getragenem
	 * Stapel, Werkbankgitter und Rucksack) als ausstehende Ablage an der
	 * aktuellen Position vermerkt und danach aus den Quellen geleert. Ohne
	 * Bestand, im Creative-/Spectator-Modus oder bei bereits ausstehender
	 * Wiederbelebung passiert nichts.
	 */
	private static void verlassen(ServerPlayer player, int modus) {
		if (player.isCreative() || player.isSpectator() || player.isDeadOrDying()
				|| BackpackStorage.recoveryHeld(player)) {
			return;
		}
		DeathRecoveryData aktuell = player.getData(ModAttachments.DEATH_RECOVERY.get());
		if (aktuell.awaitingRespawn()) {
			return;
		}
		// Mode 1 sets both flags, mode 2 only the hotbar flag, and mode 3 only the flag for the
		// rest of the inventory and the backpack.
		boolean inventarModus = modus == 1 || modus == 2;
		boolean rucksackmodus = modus == 1 || modus == 3;
		Inventory bestand = player.getInventory();
		List<ItemStack> stacks = new ArrayList<>();
		if (inventarModus) {
			for (int slot = 0; slot < DeathRecoveryData.HOTBAR_SIZE; slot++) {
				sammle(bestand.getItem(slot), stacks);
			}
		}
		SupplementalEquipmentData zubehoer = null;
		BackpackStorage.Snapshot rucksackbeweis = null;
		boolean rucksackBereit = false;
		List<Slot> workbenchSlots = List.of();
		if (rucksackmodus) {
			// Slots 9 to 35 are the main inventory above the hotbar.
			for (int slot = DeathRecoveryData.HOTBAR_SIZE; slot < 36; slot++) {
				sammle(bestand.getItem(slot), stacks);
			}
			for (EquipmentSlot gewaehlt : DeathRecoveryService.RECOVERED_EQUIPMENT) {
				sammle(player.getItemBySlot(gewaehlt), stacks);
			}
			zubehoer = player.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get());
			for (ItemStack eintrag : zubehoer.copiedNonEmptyStacksInSlotOrder()) {
				sammle(eintrag, stacks);
			}
			sammle(player.containerMenu.getCarried(), stacks);
			if (player.containerMenu instanceof AbstractCraftingMenu craftingMenu) {
				// The slot list is copied now so that exactly these slots are emptied later.
				workbenchSlots = List.copyOf(craftingMenu.getInputGridSlots());
			}
			for (Slot workbenchSlot : workbenchSlots) {
				sammle(workbenchSlot.getItem(), stacks);
			}
			// The snapshot serves both as the source of backpack items and as the proof handed to
			// installDeathRecovery.
			rucksackbeweis = BackpackStorage.read(player);
			// The backpack is collected only if the snapshot is usable and its revision is below
			// Long.MAX_VALUE; otherwise it is left as is while the other parts are still taken.
			rucksackBereit = rucksackbeweis.usable() && rucksackbeweis.revision() < Long.MAX_VALUE;
			if (rucksackBereit) {
				for (ItemStack eintrag : rucksackbeweis.items()) {
					sammle(eintrag, stacks);
				}
			}
		}
		// If nothing was collected, no entry is recorded and nothing is cleared.
		if (stacks.isEmpty()) {
			return;
		}
		GlobalPos pos = GlobalPos.of(player.level().dimension(), player.blockPosition().immutable());
		// This only builds the new record; it is stored in one of the two branches below.
		DeathRecoveryData danach = aktuell.withPending(
				DeathRecoveryService.appendPending(aktuell.pendingBackpacks(), pos, stacks));
		// Mit lesbarem Rucksack wird die Ablage zusammen mit dem Rucksack revisionsgebunden uebernommen.
		if (rucksackBereit) {
			if (!BackpackStorage.installDeathRecovery(player, rucksackbeweis, aktuell, danach)) {
				LOGGER.warn("B7_REGELN verlust_beim_verlassen fuer {}: Rucksackinhalt nicht uebertragbar, nichts abgelegt",
						player.getScoreboardName());
				// Returning before any clearing means that a failed transfer leaves the whole
				// inventory in place and records nothing.
				return;
			}
		} else {
			player.setData(ModAttachments.DEATH_RECOVERY.get(), danach);
		}
		// The sources are cleared only after the pending entry has been stored, so the items are
		// never removed without also being recorded.
		if (inventarModus) {
			for (int slot = 0; slot < DeathRecoveryData.HOTBAR_SIZE; slot++) {
				bestand.setItem(slot, ItemStack.EMPTY);
			}
		}
		if (rucksackmodus) {
			for (int slot = DeathRecoveryData.HOTBAR_SIZE; slot < 36; slot++) {
				bestand.setItem(slot, ItemStack.EMPTY);
			}
			for (EquipmentSlot gewaehlt : DeathRecoveryService.RECOVERED_EQUIPMENT) {
				player.setItemSlot(gewaehlt, ItemStack.EMPTY);
			}
			// zubehoer is always set here, because it is assigned in the same rucksackmodus branch
			// above.
			if (!zubehoer.isEmpty()) {
				player.setData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get(), zubehoer.cleared());
			}
			player.containerMenu.setCarried(ItemStack.EMPTY);
			for (Slot workbenchSlot : workbenchSlots) {
				workbenchSlot.setByPlayer(ItemStack.EMPTY);
			}
		}
		bestand.setChanged();
		DeathRecoveryService.materializePending(player, false);
		LOGGER.info("B7_REGELN verlust_beim_verlassen={} fuer {}: {} Stapel bei {}",
				modus == 1 ? "alles"
						: modus == 2 ? "nur_guertel" : "nur_rucksack",
				player.getScoreboardName(), stacks.size(), pos.pos().toShortString());
	}
}
