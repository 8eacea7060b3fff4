/*
 * Makes every ServerPlayer a CharacterLoadProvenance.Access, which the character owner casts every
 * player to. Reading the saved record begins the load, a replacement player takes over the
 * observation of the one it replaces, and everything else goes to the player's
 * CharacterLoadTracker.
 */
package de.ixvenia.pathweaver.mixin;

import de.ixvenia.pathweaver.progression.CharacterLoadProvenance;
import de.ixvenia.pathweaver.progression.CharacterLoadTracker;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The mixin type joins CharacterLoadProvenance.Access onto ServerPlayer. Every Access method below
 * forwards to this player's own tracker, passing the player itself where the tracker needs it. The
 * tracker therefore holds all load state, and the mixin holds none of its own.
 */
@Mixin(ServerPlayer.class)
abstract class ServerPlayerCharacterLoadMixin implements CharacterLoadProvenance.Access {
    @Unique
    private final CharacterLoadTracker dtc$characterLoad = new CharacterLoadTracker();

    /**
     * This runs at HEAD, so the tracker is told a load began before ServerPlayer reads any of its
     * own saved data. The matching completion comes from the tail of Entity.load, which gives each
     * read a begin-then-complete order.
     */
    @Inject(method = "readAdditionalSaveData(Lnet/minecraft/world/level/storage/ValueInput;)V", at = @At("HEAD"))
    private void dtc$beginCharacterLoad(ValueInput input, CallbackInfo info) {
        dtc$characterLoadBegin(input);
    }

    /**
     * This runs at TAIL, so cloneFrom sees the replacement only after restoreFrom has finished its
     * own copying from the source player.
     */
    @Inject(method = "restoreFrom(Lnet/minecraft/server/level/ServerPlayer;Z)V", at = @At("TAIL"))
    private void dtc$restoreCharacterLoad(ServerPlayer source, boolean alive, CallbackInfo info) {
        dtc$characterCloneFrom(source);
    }

    @Override
    public CharacterLoadProvenance.State dtc$characterLoadState() {
        return dtc$characterLoad.state();
    }

    @Override
    public void dtc$characterLoadBegin(ValueInput input) {
        // The cast goes through Object because the compiler sees the mixin class, not
        // ServerPlayer. At runtime this instance is the ServerPlayer the mixin was applied to.
        dtc$characterLoad.begin((ServerPlayer) (Object) this, input);
    }

    @Override
    public void dtc$characterLoadComplete() {
        dtc$characterLoad.complete((ServerPlayer) (Object) this);
    }

    @Override
    public void dtc$characterCloneFrom(ServerPlayer source) {
        dtc$characterLoad.cloneFrom((ServerPlayer) (Object) this, source);
    }

    @Override
    public void dtc$characterConfirmFresh() {
        dtc$characterLoad.confirmFresh((ServerPlayer) (Object) this);
    }

    @Override
    public CharacterLoadProvenance.ReleaseObservation dtc$characterReleaseObservation() {
        return dtc$characterLoad.observation();
    }

    @Override
    public void dtc$characterOwnerCommitted(CharacterProgressionStorage before, CharacterProgressionStorage after) {
        dtc$characterLoad.ownerCommitted(before, after);
    }
}
