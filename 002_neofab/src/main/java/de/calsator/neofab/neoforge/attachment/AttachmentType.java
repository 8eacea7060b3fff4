package de.calsator.neofab.neoforge.attachment;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Eine Art von Daten, die an Entitäten, Blockentitäten, Chunks und Welten hängt: mit
 *  Anfangswert, wahlweise gespeichert, beim Tod mitgenommen und an Spieler gesendet. Die Werte
 *  liegen in der Fabric-Anhangstabelle des Halters. */
public final class AttachmentType<T> implements net.fabricmc.fabric.api.attachment.v1.AttachmentType<T> {
    private static final Map<Identifier, AttachmentType<?>> NACH_NAME = new ConcurrentHashMap<>();

    private final Function<IAttachmentHolder, T> defaultValueSupplier;
    private final IAttachmentSerializer<T> serializer;
    private final boolean copyOnDeath;
    private final SyncFilter syncFilter;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;
    private volatile Identifier id;

    private AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
        this.syncFilter = builder.syncFilter;
        this.syncCodec = builder.syncCodec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(holder -> defaultValueSupplier.get());
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValueConstructor) {
        return new Builder<>(defaultValueConstructor);
    }

    /** Die Art, die unter diesem Namen registriert wurde, oder null. */
    public static AttachmentType<?> byId(Identifier id) {
        return NACH_NAME.get(id);
    }

    /** Gibt der Art beim Registrieren ihren Namen; eine gespeicherte Art meldet sich damit bei Fabric
     *  als dauerhaft an, so dass Fabric ihre Werte mit dem Datensatz des Halters speichert und lädt. */
    public void benennen(Identifier name) {
        this.id = name;
        NACH_NAME.put(name, this);
        if (serializer != null) {
            net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.register(this);
        }
    }

    public Identifier id() {
        return id;
    }

    @Override
    public Identifier identifier() {
        return id;
    }

    /** Fabrics Speicher-Codec: der Speicherer der Art, über den Datensatz eines Tags; null, wenn sie
     *  nicht gespeichert wird. Ein Wert, den der Speicherer nicht schreibt, wird nicht gespeichert. */
    @Override
    public Codec<T> persistenceCodec() {
        if (serializer == null) {
            return null;
        }
        return new Codec<T>() {
            @Override
            public <O> DataResult<Pair<T, O>> decode(DynamicOps<O> ops, O input) {
                return CompoundTag.CODEC.parse(ops, input).map(tag -> Pair.of(serializer.read(null,
                        TagValueInput.create(ProblemReporter.DISCARDING, nachschlag(ops), tag)), input));
            }

            @Override
            public <O> DataResult<O> encode(T wert, DynamicOps<O> ops, O prefix) {
                var ausgabe = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, nachschlag(ops));
                if (!serializer.write(wert, ausgabe)) {
                    return DataResult.error(() -> "Nicht gespeichert: " + id);
                }
                return CompoundTag.CODEC.encode(ausgabe.buildResult(), ops, prefix);
            }
        };
    }

    private static HolderLookup.Provider nachschlag(DynamicOps<?> ops) {
        return ops instanceof RegistryOps<?> registerOps ? registerOps.lookupProvider() : null;
    }

    /** Der Anfangswert für diesen Halter. */
    public T anfangswert(IAttachmentHolder holder) {
        return defaultValueSupplier.apply(holder);
    }

    /** Der Wert am Anhangsziel; fehlt er, legt ihn die Art für genau dieses Ziel an (Arten, deren
     *  Anfangswert den Halter braucht, erhalten so das Ziel selbst statt keines). */
    public static <T> T anlegen(Object ziel, net.fabricmc.fabric.api.attachment.v1.AttachmentType<T> typ) {
        var tabelle = (AttachmentTarget) ziel;
        T wert = tabelle.getAttached(typ);
        if (wert == null) {
            wert = typ instanceof AttachmentType<T> art ? art.anfangswert(IAttachmentHolder.von(ziel)) : typ.initializer().get();
            if (wert != null) {
                tabelle.setAttached(typ, wert);
            }
        }
        return wert;
    }

    @Override
    public Supplier<T> initializer() {
        return () -> defaultValueSupplier.apply(null);
    }

    /** Der Speicherer, oder null, wenn die Art nicht gespeichert wird. */
    public IAttachmentSerializer<T> serializer() {
        return serializer;
    }

    /** Ob der Wert beim Tod auf den neuen Spieler übergeht. */
    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    /** Ob die Art an Spieler gesendet wird. */
    public boolean synced() {
        return syncCodec != null;
    }

    public StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec() {
        return syncCodec;
    }

    /** Welche Spieler den Wert erhalten. */
    public SyncFilter syncFilter() {
        return syncFilter;
    }

    /** Beim Ersetzen eines Spielers: nach dem Tod gehen die Anhänge mit {@code copyOnDeath} auf den
     *  neuen über, sonst (Rückkehr aus dem End) alle gespeicherten. */
    public static void beimKlonen(Object alt, Object neu, boolean tod) {
        if (!(alt instanceof AttachmentTarget altesZiel) || !(neu instanceof AttachmentTarget neuesZiel)) {
            return;
        }
        for (var eintrag : Map.copyOf(altesZiel.attachmentTable()).entrySet()) {
            if (eintrag.getKey() instanceof AttachmentType<?> art && art.serializer != null
                    && (!tod || art.copyOnDeath)) {
                neuesZiel.attachmentTable().put(art, eintrag.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return "AttachmentType[" + (id == null ? "?" : id) + "]";
    }

    /** Welche Spieler den Wert eines Halters erhalten. */
    @FunctionalInterface
    public interface SyncFilter {
        boolean test(Object holder, ServerPlayer to);
    }

    public static final class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValueSupplier;
        private IAttachmentSerializer<T> serializer;
        private boolean copyOnDeath;
        private SyncFilter syncFilter;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> syncCodec;

        private Builder(Function<IAttachmentHolder, T> defaultValueSupplier) {
            this.defaultValueSupplier = defaultValueSupplier;
        }

        public Builder<T> serialize(IAttachmentSerializer<T> serializer) {
            if (this.serializer != null) {
                throw new IllegalStateException("Speicherer schon gesetzt");
            }
            this.serializer = Objects.requireNonNull(serializer);
            return this;
        }

        /** Speichert den Wert mit dem Codec als den Eintrag der Art selbst (seine Felder auf der Ebene des Halters). */
        public Builder<T> serialize(Codec<T> codec) {
            return serialize(codec, wert -> true);
        }

        /** Speichert den Wert mit dem Codec, aber nur, wenn er die Prüfung besteht. */
        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            return serialize(MapCodec.assumeMapUnsafe(Objects.requireNonNull(codec)), shouldSerialize);
        }

        /** Speichert den Wert mit dem Karten-Codec auf der Ebene des Halters. */
        public Builder<T> serialize(MapCodec<T> codec) {
            return serialize(codec, wert -> true);
        }

        /** Speichert den Wert mit dem Karten-Codec, aber nur, wenn er die Prüfung besteht. */
        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) {
            Objects.requireNonNull(codec);
            var anfang = defaultValueSupplier;
            return serialize(new IAttachmentSerializer<T>() {
                @Override
                public T read(IAttachmentHolder holder, ValueInput input) {
                    return input.read(codec).orElseGet(() -> anfang.apply(holder));
                }

                @Override
                public boolean write(T attachment, ValueOutput output) {
                    if (!shouldSerialize.test(attachment)) {
                        return false;
                    }
                    output.store(codec, attachment);
                    return true;
                }
            });
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        /** Sendet den Wert an jeden Spieler, der ihn sehen kann. */
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            return sync((holder, to) -> true, streamCodec);
        }

        /** Sendet den Wert an die Spieler, die der Filter zulässt. */
        public Builder<T> sync(SyncFilter sendToPlayer, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.syncFilter = Objects.requireNonNull(sendToPlayer);
            this.syncCodec = Objects.requireNonNull(streamCodec);
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
