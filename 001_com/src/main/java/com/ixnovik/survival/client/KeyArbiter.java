/*
 * Settles clashes between key mappings on each key press. Nothing happens while a screen is open,
 * while there is no player, or on a release. For each rule whose winning mapping claims the press,
 * the competing mappings are released and their queued clicks are dropped. A claim comes either
 * from binding, meaning the same key, or from dispatch, which hidden mirror mappings detect. Each
 * mirror takes its own clicks alongside the mapping it follows. The mirrors are drained when a
 * press is read, and they are re-synced and drained again after every key event and every client
 * tick, so a recorded click belongs to the current press.
 */
package com.ixnovik.survival.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.BrueckeK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Makes competing key mappings give way when a rule's winning key is pressed.
 * A rule owns only its exact keys.
 */
final class KeyArbiter {
	static final String SKILLS_OWNER_KEY = "key.b7_skills.open_menu";
	static final String SHADER_RELOAD_KEY = "iris.keybind.reload";
	/**
	 * Mirror names are this prefix plus a running count.
	 */
	static final String MIRROR_PREFIX = "key.b7_survival.dispatch_mirror.";

	/**
	 * The activation condition for rules that apply whenever their winner claims a press.
	 */
	static final BooleanSupplier ALWAYS = () -> true;
	private static final DispatchMirrors MIRRORS = new DispatchMirrors(MIRROR_PREFIX);

	private KeyArbiter() {
	}

	static void keyInput(InputEvent.Key event) {
		Minecraft client = Minecraft.getInstance();
		KeyEvent keyEvent = event.getKeyEvent();
		InputConstants.Key key = InputConstants.getKey(keyEvent);
		// The mirrors are read before the early returns. That drains them even for ignored
		// presses, so stale clicks cannot be credited to a later press.
		Press current = new Press(key, keyEvent, event.getAction(), MIRRORS.reached(key));
		try {
			// Only presses and repeats are arbitrated. Input while a screen is open or before a
			// player exists is left alone.
			if (event.getAction() == GLFW.GLFW_RELEASE
					|| client.gui.screen() != null
					|| client.player == null) {
				return;
			}
			arbitrate(current, rules(client));
		} finally {
			// This runs in `finally` so the mirrors are re-synced and emptied even when
			// arbitration was skipped.
			MIRRORS.follow(dispatchFollowed(client));
		}
	}

	static void clientTick(ClientTickEvent.Post event) {
		// The tick re-sync picks up rebinding that happens outside key events, before the next
		// press is read.
		MIRRORS.follow(dispatchFollowed(Minecraft.getInstance()));
	}

	/**
	 * Rules are applied independently and in list order, so one mapping may be released by more
	 * than one rule.
	 */
	static void arbitrate(Press press, List<Rule> rules) {
		for (Rule rule : rules) {
			List<KeyMapping> givingWay = yielding(press, rule);
			if (givingWay.isEmpty()) {
				continue;
			}
			for (KeyMapping owner : givingWay) {
				giveWay(owner);
			}
		}
	}

	/**
	 * Rules are rebuilt on every press so registry lookups reflect the current mappings. Missing
	 * mappings are filtered out, so a rule with no winners never fires.
	 */
	static List<Rule> rules(Minecraft client) {
		return List.of(
				new Rule("skills", skillsKeys(), Claim.DISPATCH, ALWAYS, skillsGiveWay(client)),
				new Rule(
						"shader_reload_off_reload_keys",
						present(MotorToolClient.REFUEL),
						Claim.BINDING,
						ALWAYS,
						present(KeyMapping.get(SHADER_RELOAD_KEY))));
	}

	static List<KeyMapping> skillsKeys() {
		return present(KeyMapping.get(SKILLS_OWNER_KEY));
	}

	static List<KeyMapping> skillsGiveWay(Minecraft client) {
		return present(client.options.keySocialInteractions);
	}

	/**
	 * Every mapping whose dispatch is tracked through a mirror.
	 */
	static List<KeyMapping> dispatchFollowed(Minecraft client) {
		// Only the DISPATCH rule's winners and yielders need mirrors. A mapping left out of this
		// list is never reported as reached, so it could never win or yield by dispatch.
		var followed = new ArrayList<KeyMapping>();
		followed.addAll(skillsKeys());
		followed.addAll(skillsGiveWay(client));
		return List.copyOf(followed);
	}

	/**
	 * Returns the mappings of {@code rule.givesWay()} that must give way to this press,
	 * or an empty list when none of the rule's winners claims it.
	 */
	static List<KeyMapping> yielding(Press press, Rule rule) {
		boolean winnerPressed = rule.wins().stream()
				.anyMatch(owner -> claims(owner, press, rule.claim()));
		// Yielders are checked only after some winner claims the press and the rule's condition
		// holds.
		if (!winnerPressed || !rule.acts().getAsBoolean()) {
			return List.of();
		}
		var givingWay = new ArrayList<KeyMapping>();
		for (KeyMapping owner : rule.givesWay()) {
			// Under DISPATCH, a yielder gives way only if the press reached it too. Under BINDING,
			// it must be active and match the pressed key.
			boolean winnerClaim = rule.claim() == Claim.DISPATCH
					? press.reached(owner) : BrueckeK.keyMatches(owner, press.key());
			// The identity check keeps a mapping that is both winner and yielder from releasing
			// itself.
			if (!rule.wins().stream().anyMatch(won -> won == owner) && winnerClaim) {
				givingWay.add(owner);
			}
		}
		return List.copyOf(givingWay);
	}

	static boolean claims(KeyMapping owner, Press press, Claim claim) {
		return switch (claim) {
			case DISPATCH -> press.reached(owner);
			// An unbound mapping never claims by binding.
			case BINDING -> !owner.isUnbound() && owner.getKey().equals(press.key());
		};
	}

	/**
	 * Releases the exact owner instance and consumes its already-buffered clicks.
	 */
	static void giveWay(KeyMapping owner) {
		// Clearing the down state first, then consuming clicks one at a time until none remain,
		// stops the yielding mapping's action for this press.
		owner.setDown(false);
		while (owner.consumeClick()) {
			// drain pending clicks
		}
	}

	/**
	 * Keeps one hidden mirror mapping per followed key, matching its key, modifier and
	 * conflict context, so a press can be traced to the exact mappings it reached.
	 */
	static final class DispatchMirrors {
		private final String prefix;
		/**
		 * Keyed by instance identity, so mappings that compare equal still get separate mirrors.
		 */
		private final Map<KeyMapping, KeyMapping> mirrors = new IdentityHashMap<>();

		DispatchMirrors(String prefix) {
			this.prefix = prefix;
		}

		void follow(List<KeyMapping> owners) {
			for (KeyMapping owner : owners) {
				KeyMapping mirror = mirrors.get(owner);
				if (mirror == null) {
					// Entries are never removed, so `mirrors.size()` gives each new mirror a
					// unique suffix: 0, 1, and so on.
					mirror = BrueckeK.neuTasteModTaste(
							prefix + mirrors.size(),
							BrueckeK.tastenKontext(owner),
							BrueckeK.tastenModifikator(owner),
							owner.getKey(),
							KeyMapping.Category.MISC);
					mirrors.put(owner, mirror);
				} else {
					// The mirror is kept in step with the owner's conflict context, modifier and
					// key, so it fires in the same situations as the owner.
					if (BrueckeK.tastenKontext(mirror) != BrueckeK.tastenKontext(owner)) {
						BrueckeK.tastenKontextSetzen(mirror, BrueckeK.tastenKontext(owner));
					}
					if (!mirror.getKey().equals(owner.getKey())
							|| BrueckeK.tastenModifikator(mirror) != BrueckeK.tastenModifikator(owner)) {
						BrueckeK.tasteSetzen(mirror, BrueckeK.tastenModifikator(owner), owner.getKey());
					}
				}
				// Draining here discards clicks taken before this sync, so only later presses
				// count as reached.
				drain(mirror);
			}
		}

		/**
		 * Returns the followed mappings whose mirror recorded a click for {@code key};
		 * drains every mirror on the way.
		 */
		List<KeyMapping> reached(InputConstants.Key key) {
			var reached = new ArrayList<KeyMapping>();
			for (var entry : mirrors.entrySet()) {
				KeyMapping owner = entry.getKey();
				KeyMapping mirror = entry.getValue();
				// `drain` comes first in the condition, so every mirror is emptied even when a
				// later check rejects it. A mirror whose binding no longer matches its owner is
				// not trusted.
				if (!drain(mirror)
						|| owner.isUnbound()
						|| !mirror.getKey().equals(key)
						|| !mirror.getKey().equals(owner.getKey())
						|| BrueckeK.tastenModifikator(mirror) != BrueckeK.tastenModifikator(owner)
						|| BrueckeK.tastenKontext(mirror) != BrueckeK.tastenKontext(owner)) {
					continue;
				}
				reached.add(owner);
			}
			return List.copyOf(reached);
		}

		private static boolean drain(KeyMapping mapping) {
			// Returns true if at least one click was pending. All pending clicks are consumed
			// either way.
			boolean reached = false;
			while (mapping.consumeClick()) {
				reached = true;
			}
			return reached;
		}
	}

	private static List<KeyMapping> present(@Nullable KeyMapping... owners) {
		// Null lookups are dropped, so an absent mapping just shortens the list.
		return Arrays.stream(owners).filter(Objects::nonNull).toList();
	}

	/**
	 * DISPATCH means the press reached the mapping, as its mirror recorded. BINDING means the
	 * mapping's bound key equals the pressed key.
	 */
	enum Claim {
		DISPATCH,
		BINDING
	}

	record Press(
			InputConstants.Key key,
			KeyEvent event,
			int action,
			List<KeyMapping> reached) {
		Press {
			// The reached list is copied so the press cannot change after it is built.
			reached = List.copyOf(reached);
		}

		boolean reached(KeyMapping owner) {
			// Matches by identity, the same way the mirrors are keyed.
			return reached.stream().anyMatch(reachable -> reachable == owner);
		}
	}

	/**
	 * {@code wins} take the press; matching {@code givesWay} mappings are released.
	 */
	record Rule(
			String name,
			List<KeyMapping> wins,
			Claim claim,
			BooleanSupplier acts,
			List<KeyMapping> givesWay) {
	}
}
