/*
 * Collects three functions sent over IMC, one each for incident lookup, component lookup and
 * actions, into slots that all belong to the first mod that filled one. Until all three slots are
 * filled, every call answers nothing. Each call snapshots its function under the class lock, runs
 * it outside the lock, and parses the pipe-separated reply into an Incident, a Component or a
 * Result. Every validation failure, in the parsers or in the record constructors, surfaces as a
 * RuntimeException. That exception becomes "no outage" or Result.INVALID, and the first one is
 * logged.
 */
package com.ixnovik.survival.water;

import com.ixnovik.survival.DtcSurvivalMod;

import de.calsator.neofab.fml.InterModComms;
import de.calsator.neofab.fml.event.lifecycle.InterModProcessEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * The water utility's outside voice. One connector owns all provider slots, so they can never be
 * split between mods by IMC ordering. Replies are compact strings; a provider failure or an
 * unreadable answer means no outage for that block.
 */
public final class WaterIncidentLink {

    public static final String IMC_INCIDENT = "water_incident_provider";
    public static final String IMC_COMPONENT = "water_component_provider";
    public static final String IMC_ACTION = "water_incident_action";

    /** {@code <region id>#<serial>}. */
    static final Pattern KEY = Pattern.compile("[a-z0-9_.:/-]{1,128}#[1-9][0-9]{0,8}");
    private static final Pattern REGION = Pattern.compile("[a-z0-9_.:/-]{1,128}");

    /**
     * One lowercase letter followed by up to 47 lowercase letters or underscores, so 1 to 48
     * characters.
     */
    private static final Pattern FAULT = Pattern.compile("[a-z][a-z_]{0,47}");
    /**
     * A namespace and a path joined by a colon, for example "minecraft:iron_ingot".
     */
    private static final Pattern ITEM = Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}");
    private static final AtomicBoolean WARNED_FAILURE = new AtomicBoolean();
    private static final AtomicBoolean WARNED_FORMAT = new AtomicBoolean();

    /**
     * Guarded by the class lock together with owner. Neither field is volatile, so every read goes
     * through a synchronized block.
     */
    private static final Map<Method, Object> PROVIDERS = new EnumMap<>(Method.class);
    private static @Nullable String owner;

    private WaterIncidentLink() {
    }

    enum Method { INCIDENT, COMPONENT, ACTION }

    static String name(Method method) {
        return switch (method) {
            case INCIDENT -> IMC_INCIDENT;
            case COMPONENT -> IMC_COMPONENT;
            case ACTION -> IMC_ACTION;
        };
    }

    public static void receive(InterModProcessEvent event) {
        for (Method method : Method.values()) {
            InterModComms.getMessages("b7_survival", name(method)::equals)
                    .forEach(message -> accept(message.senderModId(), method, message.messageSupplier().get()));
        }
    }

    /**
     * Each slot is set once, and only by the mod that claimed the first one. Calls answer only
     * when every slot is filled.
     */
    static synchronized boolean accept(String owner, Method method, @Nullable Object value) {
        if (!(value instanceof BiFunction<?, ?, ?>)) {
            DtcSurvivalMod.LOGGER.error("DTC water outages: ignored {} from {}: not a function", name(method), owner);
            return false;
        }
        // The first accepted message fixes the owner. Suppose mod A fills INCIDENT and mod B then
        // sends COMPONENT: B is refused, and calls keep answering nothing until A also sends
        // COMPONENT and ACTION. A second value for a filled slot is refused even from the owner.
        if ((WaterIncidentLink.owner != null && !WaterIncidentLink.owner.equals(owner))
                || PROVIDERS.containsKey(method)) {
            DtcSurvivalMod.LOGGER.error("DTC water outages: ignored {} from {}; {} stays the owner",
                    name(method), owner, WaterIncidentLink.owner);
            return false;
        }
        WaterIncidentLink.owner = owner;
        // The raw function is stored; call casts it to the argument type of its method, a BlockPos
        // or a String.
        PROVIDERS.put(method, value);
        return true;
    }

    public static synchronized boolean connected() {
        // True only when all three slots hold a function.
        return PROVIDERS.size() == Method.values().length;
    }

    public static Optional<Incident> incident(ServerLevel level, BlockPos pos) {
        return parseIncident(call(Method.INCIDENT, level, pos.immutable()));
    }

    public static Optional<Component> component(ServerLevel level, BlockPos pos) {
        return parseComponent(call(Method.COMPONENT, level, pos.immutable()));
    }

    public static Result act(ServerLevel level, String verb, String key) {
        // The verb and key are checked before the provider sees them. A request then reads, for
        // example, "repair|town_a#12".
        if (!List.of("inspect", "repair", "restart", "state").contains(verb) || !KEY.matcher(key).matches()) {
            return Result.INVALID;
        }
        return parseResult(call(Method.ACTION, level, verb + "|" + key));
    }

    /** Only the exact reply {@code ok|used} confirms the use; anything else is false. */
    public static boolean confirmUse(ServerLevel level, String region) {
        return region != null && REGION.matcher(region).matches()
                && "ok|used".equals(call(Method.ACTION, level, "use|" + region));
    }

    private static @Nullable String call(Method method, ServerLevel level, Object arg) {
        Object provider;
        // The function is looked up under the lock but applied after it is released, so provider
        // code never runs while accept or connected is blocked.
        synchronized (WaterIncidentLink.class) {
            if (!connected()) return null;
            provider = PROVIDERS.get(method);
        }
        try {
            @SuppressWarnings("unchecked")
            BiFunction<ServerLevel, Object, String> typed = (BiFunction<ServerLevel, Object, String>) provider;
            return typed.apply(level, arg);
        } catch (LinkageError | RuntimeException cause) {
            if (WARNED_FAILURE.compareAndSet(false, true)) {
                DtcSurvivalMod.LOGGER.error("DTC water outages: {} failed; treated as no outage", name(method), cause);
            }
            return null;
        }
    }

    static Optional<Incident> parseIncident(@Nullable String reply) {
        if (reply == null || reply.isEmpty()) return Optional.empty();
        try {
            // The limit of -1 keeps trailing empty fields. "town_a#3|waterworks|10|64|" therefore
            // splits into five fields, and the empty last one fails parseInt instead of being
            // dropped.
            String[] fields = reply.split("\\|", -1);
            if (fields.length != 5) throw new IllegalArgumentException("fields");
            // The layout is key|facility|x|y|z, for example "town_a#3|waterworks|10|64|-5". The
            // Incident constructor then rejects a bad key or facility by throwing.
            return Optional.of(new Incident(fields[0], fields[1],
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4])));
        } catch (RuntimeException e) {
            return unreadable(reply);
        }
    }

    static Optional<Component> parseComponent(@Nullable String reply) {
        if (reply == null || reply.isEmpty()) return Optional.empty();
        try {
            String[] fields = reply.split("\\|", -1);
            if (fields.length != 5 || !(fields[4].equals("0") || fields[4].equals("1")))
                throw new IllegalArgumentException("fields");
            // The layout is key|fault|stage|parts|stocked, with stocked given as "0" or "1". The
            // stage has to be an open one, because the constructor disallows done and unknown.
            return Optional.of(new Component(fields[0], fields[1], fields[2], parts(fields[3]), fields[4].equals("1")));
        } catch (RuntimeException e) {
            return unreadable(reply);
        }
    }

    static Result parseResult(@Nullable String reply) {
        if (reply == null || reply.isEmpty()) return Result.INVALID;
        try {
            String[] fields = reply.split("\\|", -1);
            // A bare "invalid" is a legitimate answer and returns without logging.
            if (fields[0].equals("invalid") && fields.length == 1) return Result.INVALID;
            if (!fields[0].equals("ok") && !fields[0].equals("stale"))
                throw new IllegalArgumentException("status");
            // A two-field reply such as "ok|done" reports only a stage, and here the closed stages
            // done and unknown are accepted too.
            if (fields.length == 2) {
                requireStage(fields[1], true);
                return new Result(fields[0], fields[1], "", List.of());
            }
            // A four-field reply reads status|inspected-or-repaired|fault|parts, for example
            // "ok|repaired|pipe_burst|minecraft:iron_ingot*2".
            if (fields.length != 4 || (!fields[1].equals("inspected") && !fields[1].equals("repaired"))
                    || !FAULT.matcher(fields[2]).matches())
                throw new IllegalArgumentException("fields");
            return new Result(fields[0], fields[1], fields[2], parts(fields[3]));
        } catch (RuntimeException e) {
            // Logs the first bad reply only; the Optional it returns is discarded in favour of
            // INVALID.
            unreadable(reply);
            return Result.INVALID;
        }
    }

    static List<Part> parts(String section) {
        if (section.isEmpty()) return List.of();
        List<Part> result = new ArrayList<>();
        for (String entry : section.split(",", -1)) {
            // Splits each entry at its last '*'. An entry that has no '*' or starts with one gives
            // a separator below 1 and is rejected.
            int separator = entry.lastIndexOf('*');
            if (separator < 1) throw new IllegalArgumentException("part");
            result.add(new Part(entry.substring(0, separator), Integer.parseInt(entry.substring(separator + 1))));
        }
        // Counted after every entry parses, so five well-formed parts still fail and make the
        // whole reply unreadable.
        if (result.size() > 4) throw new IllegalArgumentException("too many parts");
        return List.copyOf(result);
    }

    /** The region id part of an outage key. */
    static String regionOf(String key) {
        // Assumes a key that matches KEY. "town_a#12" gives "town_a", and serialOf gives 12.
        return key.substring(0, key.lastIndexOf('#'));
    }

    static int serialOf(String key) {
        return Integer.parseInt(key.substring(key.lastIndexOf('#') + 1));
    }

    private static void requireKey(String key) {
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("outage key");
    }

    static void requireFacility(String facility) {
        if (!"waterworks".equals(facility) && !"treatment_plant".equals(facility))
            throw new IllegalArgumentException("facility");
    }

    private static void requireStage(String stage, boolean allowClosed) {
        // The open stages are broken, inspected and repaired. Done and unknown count only when
        // allowClosed is set, which happens for two-field action results.
        boolean open = "broken".equals(stage) || "inspected".equals(stage) || "repaired".equals(stage);
        boolean closed = allowClosed && ("done".equals(stage) || "unknown".equals(stage));
        if (!open && !closed) throw new IllegalArgumentException("stage");
    }

    /**
     * Generic, so both Optional parsers can return it directly.
     */
    private static <T> Optional<T> unreadable(String reply) {
        if (WARNED_FORMAT.compareAndSet(false, true)) {
            DtcSurvivalMod.LOGGER.error("DTC water outages: unreadable answer '{}'; treated as no outage",
                    reply.length() > 160 ? reply.substring(0, 160) : reply);
        }
        return Optional.empty();
    }

    public record Incident(String key, String facility, int gateX, int gateY, int gateZ) {
        public Incident {
            requireKey(key);
            requireFacility(facility);
        }

        public String regionId() {
            return regionOf(key);
        }
    }

    public record Component(String key, String fault, String stage, List<Part> parts, boolean stocked) {
        public Component {
            requireKey(key);
            if (!FAULT.matcher(fault).matches()) throw new IllegalArgumentException("fault");
            requireStage(stage, false);
            parts = List.copyOf(parts);
        }
    }

    public record Part(String item, int count) {
        public Part {
            Objects.requireNonNull(item, "item");
            // A count must be between 1 and 64. Any violation throws, which makes the reply being
            // parsed unreadable.
            if (!ITEM.matcher(item).matches() || count < 1 || count > 64)
                throw new IllegalArgumentException("part");
        }
    }

    public record Result(String status, String stage, String fault, List<Part> parts) {
        /**
         * A shared value that every rejected or unreadable action returns. Its ok() is false, as
         * it is for "stale".
         */
        public static final Result INVALID = new Result("invalid", "", "", List.of());

        public Result {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(fault, "fault");
            parts = List.copyOf(parts);
        }

        public boolean ok() {
            return status.equals("ok");
        }
    }

    /** Test seam: a registration is a permanent claim on a static field. */
    static synchronized void resetForTests() {
        PROVIDERS.clear();
        owner = null;
    }
}
