/*
 * Holds the timers for special-book effects: cooldown end times and armed-window end times keyed
 * by effect-source ids, plus a fractional durability carry for each series. The compact
 * constructor normalizes every input. It reports withdrawn keys, drops unparseable keys and
 * out-of-range values, rewrites keys to their stable ids, orders entries by key and stamps the
 * current schema. Every mutator copies a map, edits the copy and builds a new instance through
 * that constructor, so all instances follow the same rules. CODEC decodes leniently and lets the
 * constructor filter bad entries, while STREAM_CODEC throws on any malformed network entry.
 */
package com.ixnovik.survival.specialbook;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * cooldownUntil and armedUntil hold absolute world-time ticks, and durabilityCarry holds values in
 * [0, 1) keyed by series id.
 */
public record SpecialBookEffectData(int schemaVersion, Map<String, Long> cooldownUntil,
                                    Map<String, Double> durabilityCarry, Map<String, Long> armedUntil) {
    public SpecialBookEffectData {
        // Versions 0 through 5 are accepted, and 0 is what CODEC supplies when schema_version is
        // absent. Any accepted version is overwritten with CURRENT_SCHEMA further down, so no
        // per-version migration happens here.
        if (schemaVersion < 0 || schemaVersion > CURRENT_SCHEMA) throw new IllegalArgumentException("unsupported DTC special-book effect schema " + schemaVersion);
        // These null checks run before any map is read, so a null map fails with a message naming
        // its field. The withdrawn keys counted across all three maps are passed as one total.
        SpecialBookRetirement.dropped("special-book effect",
                (int) (Objects.requireNonNull(cooldownUntil, "cooldownUntil").keySet().stream()
                        .filter(SpecialBookRetirement::withdrawn).count()
                        + Objects.requireNonNull(durabilityCarry, "durabilityCarry").keySet().stream()
                        .filter(SpecialBookRetirement::withdrawn).count()
                        + Objects.requireNonNull(armedUntil, "armedUntil").keySet().stream()
                        .filter(SpecialBookRetirement::withdrawn).count()));
        // Sorting by key makes insertion order, and therefore encode order, independent of the
        // input map's type. Keys that parse to the same stable id collide, and the last one in
        // sorted order wins.
        LinkedHashMap<String, Long> cooldowns = new LinkedHashMap<>();
        Objects.requireNonNull(cooldownUntil, "cooldownUntil").entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> SpecialBookEffectSource.parse(entry.getKey()).ifPresent(source -> {
                    // Null or negative end times are skipped. Zero is kept, and ready treats it
                    // the same as having no cooldown.
                    if (entry.getValue() == null || entry.getValue() < 0) return;
                    cooldowns.put(source.stableId(), entry.getValue());
                }));
        LinkedHashMap<String, Double> carries = new LinkedHashMap<>();
        Objects.requireNonNull(durabilityCarry, "durabilityCarry").entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> SpecialBookSeries.byId(entry.getKey()).ifPresent(series -> {
                    // Non-finite values and values outside [0, 1) are dropped, so a carry of 1.0
                    // or NaN disappears. A stored 0.0 survives here, though withDurabilityCarry
                    // never stores it.
                    if (entry.getValue() == null || !Double.isFinite(entry.getValue()) || entry.getValue() < 0.0 || entry.getValue() >= 1.0) return;
                    carries.put(series.id(), entry.getValue());
                }));
        LinkedHashMap<String, Long> arms = new LinkedHashMap<>();
        Objects.requireNonNull(armedUntil, "armedUntil").entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> SpecialBookEffectSource.parse(entry.getKey()).ifPresent(source -> {
                    if (entry.getValue() == null || entry.getValue() < 0) return;
                    arms.put(source.stableId(), entry.getValue());
                }));
        // Assigning the parameters in a compact constructor sets the fields, so every instance
        // reports CURRENT_SCHEMA and exposes read-only maps.
        schemaVersion = CURRENT_SCHEMA;
        cooldownUntil = Collections.unmodifiableMap(cooldowns);
        durabilityCarry = Collections.unmodifiableMap(carries);
        armedUntil = Collections.unmodifiableMap(arms);
    }

    public SpecialBookEffectData(int schemaVersion, Map<String, Long> cooldownUntil) { this(schemaVersion, cooldownUntil, Map.of(), Map.of()); }

    public SpecialBookEffectData(int schemaVersion, Map<String, Long> cooldownUntil, Map<String, Double> durabilityCarry) {
        this(schemaVersion, cooldownUntil, durabilityCarry, Map.of());
    }

    public static SpecialBookEffectData empty() { return new SpecialBookEffectData(CURRENT_SCHEMA, Map.of(), Map.of(), Map.of()); }

    /**
     * A missing key defaults to 0, so any non-negative time counts as ready. The end tick itself
     * is ready: a cooldown until 1200 is ready at 1200.
     */
    public boolean ready(SpecialBookId id, long worldTime) { return worldTime >= cooldownUntil.getOrDefault(id.stableId(), 0L); }

    public boolean ready(SpecialBookEffectKind kind, long worldTime) {
        return ready(SpecialBookDefinitions.source(kind), worldTime);
    }

    public boolean ready(SpecialBookEffectSource source, long worldTime) {
        return worldTime >= cooldownUntil.getOrDefault(source.stableId(), 0L);
    }

    public SpecialBookEffectData startCooldown(SpecialBookId id, long worldTime, int ticks) {
        return startCooldown(SpecialBookEffectSource.volume(id), worldTime, ticks);
    }

    public SpecialBookEffectData startCooldown(SpecialBookEffectKind kind, long worldTime, int ticks) {
        return startCooldown(SpecialBookDefinitions.source(kind), worldTime, ticks);
    }

    /**
     * Negative world time is clamped to 0, and the end saturates at Long.MAX_VALUE instead of
     * overflowing. Merging with max means a new cooldown never shortens a running one: with 500
     * stored, now 100 and 200 ticks, the result of 300 loses and 500 stays.
     */
    public SpecialBookEffectData startCooldown(SpecialBookEffectSource source, long worldTime, int ticks) {
        if (ticks < 1) throw new IllegalArgumentException("cooldown must be positive");
        LinkedHashMap<String, Long> next = new LinkedHashMap<>(cooldownUntil);
        long now = Math.max(worldTime, 0);
        long until = now > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : now + ticks;
        next.merge(source.stableId(), until, Math::max);
        return new SpecialBookEffectData(CURRENT_SCHEMA, next, durabilityCarry, armedUntil);
    }

    /**
     * A series with no entry has a carry of 0.0.
     */
    public double durabilityCarry(SpecialBookSeries series) { return durabilityCarry.getOrDefault(Objects.requireNonNull(series, "series").id(), 0.0D); }

    public SpecialBookEffectData withDurabilityCarry(SpecialBookSeries series, double value) {
        Objects.requireNonNull(series, "series");
        if (!Double.isFinite(value) || value < 0.0 || value >= 1.0) throw new IllegalArgumentException("durability carry must be finite and in [0, 1)");
        LinkedHashMap<String, Double> next = new LinkedHashMap<>(durabilityCarry);
        // Zero is removed rather than stored, so the map holds only nonzero carries.
        if (value == 0.0) next.remove(series.id());
        else next.put(series.id(), value);
        return new SpecialBookEffectData(CURRENT_SCHEMA, cooldownUntil, next, armedUntil);
    }

    /**
     * A stored 0 or a missing entry means not armed. The window includes its end tick: arming at
     * 100 for 20 ticks gives 120, which is armed at 120 but not at 121.
     */
    public boolean armed(SpecialBookEffectKind kind, long worldTime) {
        long until = armedUntil(kind);
        return until > 0 && Math.max(0L, worldTime) <= until;
    }

    public long armedUntil(SpecialBookEffectKind kind) {
        return armedUntil.getOrDefault(SpecialBookDefinitions.source(Objects.requireNonNull(kind, "kind")).stableId(), 0L);
    }

    /**
     * Uses the same clamping, saturation and max-merge as startCooldown, so re-arming can only
     * extend the window.
     */
    public SpecialBookEffectData arm(SpecialBookEffectKind kind, long worldTime, int ticks) {
        Objects.requireNonNull(kind, "kind");
        if (ticks < 1) throw new IllegalArgumentException("armed duration must be positive");
        long now = Math.max(worldTime, 0L);
        long until = now > Long.MAX_VALUE - ticks ? Long.MAX_VALUE : now + ticks;
        LinkedHashMap<String, Long> next = new LinkedHashMap<>(armedUntil);
        next.merge(SpecialBookDefinitions.source(kind).stableId(), until, Math::max);
        return new SpecialBookEffectData(CURRENT_SCHEMA, cooldownUntil, durabilityCarry, next);
    }

    /**
     * Removes the entry whether or not it has expired. When no entry exists it returns this and
     * builds nothing.
     */
    public SpecialBookEffectData consumeArm(SpecialBookEffectKind kind) {
        Objects.requireNonNull(kind, "kind");
        String key = SpecialBookDefinitions.source(kind).stableId();
        if (!armedUntil.containsKey(key)) return this;
        LinkedHashMap<String, Long> next = new LinkedHashMap<>(armedUntil);
        next.remove(key);
        return new SpecialBookEffectData(CURRENT_SCHEMA, cooldownUntil, durabilityCarry, next);
    }

    public static final int CURRENT_SCHEMA = 5;
    /**
     * Missing fields default to schema 0 and empty maps, so older data still decodes. Bad keys or
     * values do not fail decoding here; the constructor drops them.
     */
    public static final MapCodec<SpecialBookEffectData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema_version", 0).forGetter(SpecialBookEffectData::schemaVersion),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("cooldown_until", Map.of()).forGetter(SpecialBookEffectData::cooldownUntil),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("durability_carry", Map.of()).forGetter(SpecialBookEffectData::durabilityCarry),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("armed_until", Map.of()).forGetter(SpecialBookEffectData::armedUntil)
    ).apply(instance, (schema, cooldowns, carries, armed) -> new SpecialBookEffectData(schema, cooldowns, carries, armed)));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpecialBookEffectData> STREAM_CODEC = new StreamCodec<>() {
        // Each count read from the buffer is checked against these caps before any entry is read,
        // which bounds the work done for one payload.
        private static final int MAX_COOLDOWNS = 144;
        private static final int MAX_CARRIES = 18;
        private static final int MAX_ARMED_EFFECTS = 144;
        @Override public SpecialBookEffectData decode(RegistryFriendlyByteBuf buffer) {
            int schema = buffer.readVarInt();
            // The wire format has no compatibility window: only the exact current schema is
            // accepted.
            if (schema != CURRENT_SCHEMA) throw new IllegalArgumentException("unsupported DTC special-book effect wire schema " + schema + ", expected " + CURRENT_SCHEMA);
            int count = buffer.readVarInt();
            if (count < 0 || count > MAX_COOLDOWNS) throw new IllegalArgumentException("invalid special-book cooldown count");
            LinkedHashMap<String, Long> cooldowns = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                String key = buffer.readUtf(64);
                long value = buffer.readVarLong();
                SpecialBookEffectSource source = SpecialBookEffectSource.parse(key).orElse(null);
                // Unlike CODEC, this throws instead of dropping. It rejects a negative time, an
                // unparseable key, or a key whose stable id repeats an earlier entry.
                if (value < 0L || source == null || cooldowns.put(source.stableId(), value) != null) throw new IllegalArgumentException("invalid special-book cooldown entry");
            }
            int carryCount = buffer.readVarInt();
            if (carryCount < 0 || carryCount > MAX_CARRIES) throw new IllegalArgumentException("invalid special-book durability carry count");
            LinkedHashMap<String, Double> carries = new LinkedHashMap<>();
            for (int index = 0; index < carryCount; index++) {
                String key = buffer.readUtf(32);
                double value = buffer.readDouble();
                SpecialBookSeries series = SpecialBookSeries.byId(key).orElse(null);
                // The same range rule as the constructor is applied, but a violation here is an
                // error.
                if (series == null || !Double.isFinite(value) || value < 0.0 || value >= 1.0 || carries.put(series.id(), value) != null) {
                    throw new IllegalArgumentException("invalid special-book durability carry entry");
                }
            }
            int armedCount = buffer.readVarInt();
            if (armedCount < 0 || armedCount > MAX_ARMED_EFFECTS) throw new IllegalArgumentException("invalid special-book armed-effect count");
            LinkedHashMap<String, Long> arms = new LinkedHashMap<>();
            for (int index = 0; index < armedCount; index++) {
                String key = buffer.readUtf(64);
                long value = buffer.readVarLong();
                SpecialBookEffectSource source = SpecialBookEffectSource.parse(key).orElse(null);
                if (value < 0L || source == null || arms.put(source.stableId(), value) != null) throw new IllegalArgumentException("invalid special-book armed-effect entry");
            }
            // The constructor re-sorts and re-validates, so decoded data matches locally built
            // data.
            return new SpecialBookEffectData(schema, cooldowns, carries, arms);
        }
        @Override public void encode(RegistryFriendlyByteBuf buffer, SpecialBookEffectData data) {
            // The constructor has already ordered each map by key, so the same data always encodes
            // to the same bytes. The string limits of 64 and 32 match the readUtf limits in
            // decode.
            buffer.writeVarInt(CURRENT_SCHEMA);
            buffer.writeVarInt(data.cooldownUntil.size());
            data.cooldownUntil.forEach((key, value) -> {
                buffer.writeUtf(key, 64);
                buffer.writeVarLong(value);
            });
            buffer.writeVarInt(data.durabilityCarry.size());
            data.durabilityCarry.forEach((key, value) -> {
                buffer.writeUtf(key, 32);
                buffer.writeDouble(value);
            });
            buffer.writeVarInt(data.armedUntil.size());
            data.armedUntil.forEach((key, value) -> {
                buffer.writeUtf(key, 64);
                buffer.writeVarLong(value);
            });
        }
    };
}
