package de.ixvenia.pathweaver.progression;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.Netz;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.registries.RegisterEvent;
import de.ixvenia.pathweaver.PathweaverProgression;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;

/**
 * A server with one level in a temporary world folder, b7_skills started on a mod bus once per
 * test run, and players that join it. Players carry the character-load state the mixin gives real
 * players.
 */
final class TestWorld {
    private static boolean started;
    private static boolean survivalRegistered;

    final MinecraftServer server;
    final ServerLevel level;

    TestWorld(Path folder) {
        start();
        server = new MinecraftServer(folder, 0L, null);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        CharacterProgressionOwner.clearSession();
    }

    /** Constructs the mod as the start does and posts its registrations and payload handlers. */
    private static synchronized void start() {
        if (started) return;
        started = true;
        var bus = BusBuilder.builder().build();
        new PathweaverProgression(bus, new ModContainer(PathweaverProgression.MOD_ID, bus));
        RegisterEvent.allePosten(bus);
        bus.post(new RegisterPayloadHandlersEvent());
        Netz.anmelden();
    }

    /** The death malus resets b7_survival's state, so its attachments must be registered too. */
    static synchronized void registerSurvivalState() {
        if (survivalRegistered) return;
        survivalRegistered = true;
        var bus = BusBuilder.builder().build();
        com.ixnovik.survival.registry.ModAttachments.register(bus);
        RegisterEvent.allePosten(bus);
    }

    /** A fresh character: no saved record, listed on the server, logged in. */
    Player join() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "survivor");
        Player player = new Player(server, level, profile);
        player.setUUID(profile.id());
        server.getPlayerList().placeNewPlayer(null, player, null);
        CharacterProgressionOwner.initializeOnLogin(player);
        return player;
    }

    static final class Player extends ServerPlayer implements CharacterLoadProvenance.Access {
        private final CharacterLoadTracker load = new CharacterLoadTracker();

        Player(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile, ClientInformation.createDefault());
        }

        @Override
        public CharacterLoadProvenance.State dtc$characterLoadState() {
            return load.state();
        }

        @Override
        public void dtc$characterLoadBegin(net.minecraft.world.level.storage.ValueInput input) {
            load.begin(this, input);
        }

        @Override
        public void dtc$characterLoadComplete() {
            load.complete(this);
        }

        @Override
        public void dtc$characterCloneFrom(ServerPlayer source) {
            load.cloneFrom(this, source);
        }

        @Override
        public void dtc$characterConfirmFresh() {
            load.confirmFresh(this);
        }

        @Override
        public CharacterLoadProvenance.ReleaseObservation dtc$characterReleaseObservation() {
            return load.observation();
        }

        @Override
        public void dtc$characterOwnerCommitted(CharacterProgressionStorage before, CharacterProgressionStorage after) {
            load.ownerCommitted(before, after);
        }
    }
}
