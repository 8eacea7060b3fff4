/*
 * Holds one supply provider function, registered by another mod through inter-mod messages, and
 * turns its string answers into a typed Supply. receive forwards each message to accept, which
 * keeps only the first function. query calls that function for a position, and parse checks the
 * kind and region of the answer. A missing provider, an exception or a malformed answer all fall
 * back to an unconnected supply. A failing provider and a malformed answer are each logged only
 * the first time.
 */
package com.ixnovik.survival.water;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import de.calsator.neofab.fml.InterModComms;
import de.calsator.neofab.fml.event.lifecycle.InterModProcessEvent;

import org.jspecify.annotations.Nullable;

/** Town water supply answers, provided by another mod over IMC. */
public final class TapWaterSupply {
	public static final String IMC_METHOD = "water_supply_provider";
	/**
	 * One to 128 characters from lowercase letters, digits and _ . : / -, so an empty region never
	 * matches.
	 */
	private static final Pattern REGION =
			Pattern.compile("[a-z0-9_.:/-]{1,128}");
	private static final AtomicBoolean WARNED_FAILURE = new AtomicBoolean();
	private static final AtomicBoolean WARNED_FORMAT = new AtomicBoolean();

	/**
	 * Volatile so a query on another thread sees the function set by accept; it is written only
	 * inside synchronized methods.
	 */
	private static volatile @Nullable BiFunction<ServerLevel, BlockPos, String> provider;
	private static volatile @Nullable String providerOwner;

	private TapWaterSupply() {}

	public static void receive(InterModProcessEvent event) {
		// Reads only messages sent to b7_survival under IMC_METHOD and evaluates each supplier as
		// it is handled.
		InterModComms.getMessages("b7_survival", IMC_METHOD::equals)
				.forEach(message -> accept(message.senderModId(), message.messageSupplier().get()));
	}

	/** Accepts the first supply provider; later ones are ignored. */
	static synchronized boolean accept(String owner, @Nullable Object value) {
		if (!(value instanceof BiFunction<?, ?, ?> function)) {
			DtcSurvivalMod.LOGGER.error("DTC tap water: ignored {} from {}: not a supply function",
					IMC_METHOD, owner);
			return false;
		}
		// The first provider stays the owner.
		if (provider != null) {
			DtcSurvivalMod.LOGGER.error("DTC tap water: ignored a second supply provider from {}; "
					+ "{} stays the owner", owner, providerOwner);
			return false;
		}
		// The cast checks only that the value is a BiFunction. A function with other argument or
		// result types fails later with a ClassCastException, which query catches.
		@SuppressWarnings("unchecked")
		var checked = (BiFunction<ServerLevel, BlockPos, String>) function;
		provider = checked;
		providerOwner = owner;
		DtcSurvivalMod.LOGGER.info("DTC tap water: town supply provided by {}", owner);
		return true;
	}

	public static Supply query(ServerLevel level, BlockPos pos) {
		// Read once into a local, so a concurrent reset cannot turn it null between the check and
		// the call.
		var current = provider;
		if (current == null) return Supply.UNCONNECTED;
		try {
			// An immutable copy of the position is passed, so the provider never sees later
			// changes to a mutable one.
			return parse(current.apply(level, pos.immutable()));
		} catch (LinkageError | RuntimeException exception) {
			if (WARNED_FAILURE.compareAndSet(false, true)) {
				DtcSurvivalMod.LOGGER.error("DTC tap water: supply provider failed; fixtures stay "
						+ "unconnected", exception);
			}
			return Supply.UNCONNECTED;
		}
	}

	/** Parses "kind|region"; an unreadable answer leaves the fixture unconnected. */
	static Supply parse(@Nullable String answer) {
		if (answer == null || answer.isEmpty()) return Supply.UNCONNECTED;
		int separator = answer.indexOf('|');
		// The region is everything after the first bar. dirty|east/old_town gives DIRTY in region
		// east/old_town, while clean with no bar has no kind and stays unconnected.
		var region = separator < 0 ? "" : answer.substring(separator + 1);
		var kind = separator < 0 ? null : switch (answer.substring(0, separator)) {
			case "none" -> Kind.NONE;
			case "clean" -> Kind.CLEAN;
			case "dirty" -> Kind.DIRTY;
			default -> null;
		};
		// none| fails here because its empty region does not match, which also keeps the Supply
		// constructor from throwing.
		if (kind == null || !REGION.matcher(region).matches()) {
			if (WARNED_FORMAT.compareAndSet(false, true)) {
				// The logged answer is cut to 160 characters.
				DtcSurvivalMod.LOGGER.error("DTC tap water: unreadable supply answer '{}'; fixture "
						+ "stays unconnected", answer.length() > 160 ? answer.substring(0, 160)
						: answer);
			}
			return Supply.UNCONNECTED;
		}
		return new Supply(kind, region);
	}

	/** Clears the registered provider for tests. */
	static synchronized void resetForTests() {
		provider = null;
		providerOwner = null;
	}

	public enum Kind { UNCONNECTED, CLEAN, DIRTY, NONE }

	/** The supply kind at a position and the region that serves it. */
	public record Supply(Kind kind, String regionId) {
		public static final Supply UNCONNECTED = new Supply(Kind.UNCONNECTED, "");

		public Supply {
			Objects.requireNonNull(kind, "kind");
			Objects.requireNonNull(regionId, "region");
			// A connected supply must name a region and an unconnected one must not; new
			// Supply(CLEAN, "") throws.
			if ((kind == Kind.UNCONNECTED) != regionId.isEmpty()) {
				throw new IllegalArgumentException("a connected supply names its region, an "
						+ "unconnected one none");
			}
		}

		public boolean connected() {
			return kind != Kind.UNCONNECTED;
		}
	}
}
