/*
 * Keeps the cutting bleed state that is stored as a NeoForge attachment on a living entity: the
 * bleed data, the exact effect instance it tracks, and optionally the player and connection that
 * applied it. The serializer rebuilds a storage from saved data in a loaded state. The first
 * successful physicalCurrent call then adopts the entity's live effect as the tracked one.
 * physicalCurrent checks the thread, the entity, the attachment identity and the effect, while
 * current adds dimension, timing and actor-session checks on top. On save, state that is no longer
 * current is retired or dropped, and the effect's remaining duration is written.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.registry.ModAttachments;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import de.calsator.neofab.neoforge.attachment.IAttachmentHolder;
import de.calsator.neofab.neoforge.attachment.IAttachmentSerializer;

public final class CuttingBleedStorage {

    /**
     * Null only for storages made by empty for a holder that is not a living entity.
     */
    final LivingEntity target;
    /**
     * Null means there is no bleed; a retired copy keeps the record but is never current.
     */
    CuttingBleedData data;
    /**
     * The effect instance expected on the target; it stays null after a load until physicalCurrent
     * adopts the live instance.
     */
    MobEffectInstance effect;
    ServerPlayer actor;
    /**
     * Captured together with the actor, so a player object whose connection has since been
     * replaced no longer counts as the same session.
     */
    Object connection;
    boolean loaded;
    /**
     * While set, write saves a retired copy and does not invalidate the in-memory state.
     */
    boolean busy;

    public static final IAttachmentSerializer<CuttingBleedStorage> SERIALIZER =
            new IAttachmentSerializer<>() {
                @Override public CuttingBleedStorage read(IAttachmentHolder holder, ValueInput input) {
                    // Holders that are not living entities get an empty storage, so nothing is
                    // restored for them.
                    if (!(holder instanceof LivingEntity entity)) return empty(holder);
                    try {
                        CuttingBleedData data = input.read(
                                MapCodec.assumeMapUnsafe(CuttingBleedData.CODEC)).orElse(null);
                        // loaded is true only when data was decoded, which defers effect matching
                        // to the first physicalCurrent call.
                        return new CuttingBleedStorage(entity, data, null, data != null);
                    } catch (RuntimeException ignored) {
                        return empty(holder);
                    }
                }

                @Override public boolean write(CuttingBleedStorage storage, ValueOutput output) {
                    // Returning false writes nothing, so stale state is left out of the save.
                    if (!storage.physicalCurrent()) return false;
                    // invalidate may fall through to forget and null the data, which is why the
                    // physical check is repeated before saving.
                    if (!storage.busy && !storage.current()) storage.invalidate();
                    if (!storage.physicalCurrent()) return false;
                    CuttingBleedData source = storage.busy ? storage.data.retire() : storage.data;
                    // The saved duration comes from the live effect, so a reload resumes with the
                    // time that remained.
                    CuttingBleedData saved = source.savedDuration(storage.effect.getDuration());
                    output.store(
                            MapCodec.assumeMapUnsafe(CuttingBleedData.CODEC), saved);
                    return true;
                }
            };

    private CuttingBleedStorage(
            LivingEntity target, CuttingBleedData data, MobEffectInstance effect, boolean loaded) {
        this.target = target;
        this.data = data;
        this.effect = effect;
        this.loaded = loaded;
    }

    public static CuttingBleedStorage empty(IAttachmentHolder holder) {
        return new CuttingBleedStorage(
                holder instanceof LivingEntity entity ? entity : null, null, null, false);
    }

    /**
     * Records the actor's current connection so that later actorCurrent checks can detect a change
     * of session.
     */
    static CuttingBleedStorage active(
            LivingEntity target, CuttingBleedData data, MobEffectInstance effect, ServerPlayer actor) {
        CuttingBleedStorage storage = new CuttingBleedStorage(target, data, effect, false);
        storage.actor = actor;
        storage.connection = actor.connection;
        return storage;
    }

    /**
     * True for any non-null candidate when no actor is bound; otherwise the candidate must be the
     * same player object with the same connection object as captured.
     */
    boolean actorCurrent(ServerPlayer candidate) {
        return candidate != null && (actor == null
                || actor == candidate && connection == candidate.connection);
    }

    void bindActor(ServerPlayer attacker) {
        // A mismatching attacker causes an exception rather than a silent rebind to a new session.
        if (!actorCurrent(attacker)) throw new IllegalStateException("Changed cutting actor session");
        this.actor = attacker;
        this.connection = attacker.connection;
    }

    boolean physicalCurrent() {
        if (data == null || target == null || !(target.level() instanceof ServerLevel)) return false;
        ServerLevel level = (ServerLevel) target.level();
        // The storage must still be the very attachment the entity holds, so an object whose
        // attachment has been replaced stops counting even when its data looks valid.
        if (!level.getServer().isSameThread() || target.isRemoved() || !target.isAlive()
                || !target.getUUID().equals(data.target())
                || target.getExistingDataOrNull(ModAttachments.CUTTING_BLEED.get()) != this) return false;
        Holder<MobEffect> holder = CuttingBleedService.holder();
        if (holder == null) return false;
        MobEffectInstance current = target.getEffect(holder);
        // Subclasses of MobEffectInstance are rejected; CuttingBleedRules.effectMatches compares
        // the live effect with the tracked one, the recorded duration and the loaded flag.
        if (current == null || current.getClass() != MobEffectInstance.class
                || !CuttingBleedRules.effectMatches(
                        effect, current, data.duration(), current.getDuration(), current.getAmplifier(), loaded)) {
            return false;
        }
        // After a load, the first successful check adopts the live instance and clears loaded, so
        // every later check compares against that exact instance.
        if (loaded) {
            effect = current;
            loaded = false;
        }
        return true;
    }

    boolean current() {
        // Retired data can still be physically current, but it is never current.
        if (!physicalCurrent() || data.retired()) return false;
        ServerLevel level = (ServerLevel) target.level();
        if (!level.dimension().identifier().toString().equals(data.dimension())) return false;
        if (!CuttingBleedRules.live(data.created(), data.expires(), data.last(), level.getGameTime())) return false;
        // When an actor is bound, it must be the same session, match the recorded UUID, share the
        // level, be alive and connected, and still be the player list's entry for that UUID.
        return actor == null || actorCurrent(actor) && actor.getUUID().equals(data.actor())
                && actor.level() == level && actor.isAlive() && !actor.isRemoved()
                && !actor.hasDisconnected() && actor.connection != null
                && actor.connection.player == actor
                && level.getServer().getPlayerList().getPlayer(data.actor()) == actor;
    }

    void invalidate() {
        // A physically current state keeps its effect tracking and is only retired with the actor
        // dropped; anything else is forgotten outright, and both paths clear the slowdown.
        if (physicalCurrent()) {
            data = data.retire(); actor = null; connection = null;
            CuttingBleedService.clearSlowdown(target);
        } else {
            forget();
        }
    }

    void forget() {
        data = null; effect = null; loaded = false; actor = null; connection = null;
        if (target != null) CuttingBleedService.clearSlowdown(target);
    }

    boolean retired() { return physicalCurrent() && data.retired(); }
}
