// Stand-in for the game's ServerPlayer as Fabric's mixins leave it (host), not its code: the interface 001_com's mixins add to it.
package net.fabricmc.loader.impl.launch.knot;

import com.mojang.authlib.GameProfile;

import de.ixvenia.pathweaver.progression.CharacterLoadProvenance;
import de.ixvenia.pathweaver.progression.CharacterLoadTracker;
import de.ixvenia.pathweaver.progression.CharacterProgressionStorage;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;

/**
 * The launcher applies no mixins, yet b7_skills casts every ServerPlayer to the
 * CharacterLoadProvenance.Access that ServerPlayerCharacterLoadMixin gives it. The launcher's
 * player is this class, which carries that interface the way the mixin does: everything goes to
 * the player's CharacterLoadTracker. It lives here, beside the program, because stubs/ cannot see
 * b7_skills' classes; the launcher finds it by name.
 */
public class MixinSpieler extends ServerPlayer implements CharacterLoadProvenance.Access {
    private final CharacterLoadTracker characterLoad = new CharacterLoadTracker();

    public MixinSpieler(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(server, level, profile, information);
    }

    @Override
    public CharacterLoadProvenance.State dtc$characterLoadState() {
        return characterLoad.state();
    }

    @Override
    public void dtc$characterLoadBegin(ValueInput input) {
        characterLoad.begin(this, input);
    }

    @Override
    public void dtc$characterLoadComplete() {
        characterLoad.complete(this);
    }

    @Override
    public void dtc$characterCloneFrom(ServerPlayer source) {
        characterLoad.cloneFrom(this, source);
    }

    @Override
    public void dtc$characterConfirmFresh() {
        characterLoad.confirmFresh(this);
    }

    @Override
    public CharacterLoadProvenance.ReleaseObservation dtc$characterReleaseObservation() {
        return characterLoad.observation();
    }

    @Override
    public void dtc$characterOwnerCommitted(CharacterProgressionStorage before, CharacterProgressionStorage after) {
        characterLoad.ownerCommitted(before, after);
    }
}
