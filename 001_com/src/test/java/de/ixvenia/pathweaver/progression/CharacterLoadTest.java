/*
 * Builds a ServerPlayer from a hand-made saved record, loads it, places it in the player list and
 * fires the join event, then checks how the stored character is converted. A migrated schema-one
 * owner becomes a tree that keeps its XP and returns its rank points. A record with only legacy
 * ranks is adopted into a tree. An unreadable record is loaded but yields neither a tree nor an
 * owner. returning nests a saved character under one attachment key; returningWith takes the whole
 * attachments compound.
 */
package de.ixvenia.pathweaver.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.mojang.authlib.GameProfile;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;

import org.junit.jupiter.api.Test;

/** A returning player: its saved record is read (what the load mixins see) before it joins. */
class CharacterLoadTest {
    @Test
    void aSavedSchemaOneOwnerIsReleasedIntoATreeThatKeepsItsXpAndReturnsItsPoints() {
        var programm = new Programm();
        // The owner has roadstep at level 1 and XP for level 3; after release roadstep reads 0 and
        // available points are 2.
        var owner = CharacterOwnerData.migrate(new CharacterProgressionData(1, LevelProgressionRules.xpToReach(3), 1, 4L),
                new ProgressionData().withLevel(Skill.ROADSTEP, 1));
        var player = returning(programm, "returning", CharacterProgressionStorage.owned(owner).payloadForSave().orElseThrow());

        var tree = CharacterProgressionOwner.treeView(player).orElseThrow();
        assertEquals(LevelProgressionRules.xpToReach(3), tree.ledger().lifetimeXp());
        assertEquals(2, tree.ledger().availableLevelPoints());
        assertEquals(0, CharacterProgressionOwner.ranks(player).level(Skill.ROADSTEP));
    }

    @Test
    void aSavedRecordWithOnlyLegacyRanksIsAdoptedAndReleasedIntoATree() {
        var programm = new Programm();
        var attachments = new CompoundTag();
        // Only the legacy progression key is present, with no character_progression entry, and the
        // resulting tree must have SCHEMA2_RELEASE as its origin kind.
        attachments.put("pathweaver_progression:progression", new ProgressionData().withLevel(Skill.ROADSTEP, 2).save());
        var player = returningWith(programm, "veteran", attachments);

        var tree = CharacterProgressionOwner.treeView(player).orElseThrow();
        assertEquals(CharacterTreeOwnerData.OriginKind.SCHEMA2_RELEASE, tree.origin().kind());
        assertTrue(CharacterProgressionApi.skillRanksSnapshot(programm.server, player.getUUID()).isPresent());
    }

    @Test
    void anUnreadableSavedRecordIsNeitherReleasedNorReplacedByANewCharacter() {
        var programm = new Programm();
        var raw = new CompoundTag();
        // The schema value broken is what makes the record unreadable.
        raw.put("schema", StringTag.valueOf("broken"));
        var player = returning(programm, "damaged", raw);

        // The load state still reports LOADED_PRESENT, so saved data counts as present and no new
        // character takes its place.
        assertEquals(CharacterLoadProvenance.State.LOADED_PRESENT,
                ((CharacterLoadProvenance.Access) player).dtc$characterLoadState());
        assertTrue(CharacterProgressionOwner.treeView(player).isEmpty());
        assertTrue(CharacterProgressionOwner.view(player).isEmpty());
    }

    static ServerPlayer returning(Programm programm, String name, CompoundTag saved) {
        var attachments = new CompoundTag();
        attachments.put("pathweaver_progression:character_progression", saved);
        return returningWith(programm, name, attachments);
    }

    /** A returning player whose record holds these attachments, read as Fabric loads persistent attachments (each with its type's serializer). */
    static ServerPlayer returningWith(Programm programm, String name, CompoundTag attachments) {
        var record = new CompoundTag();
        record.put("fabric:attachments", attachments);
        // Problems found while reading are discarded instead of failing the load.
        var input = TagValueInput.create(ProblemReporter.DISCARDING, null, record);
        // The UUID comes from the name's bytes, so the same name always yields the same UUID.
        var profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
        var player = new ServerPlayer(programm.server, programm.level, profile, ClientInformation.createDefault());

        // Entity.load: ServerPlayerCharacterLoadMixin begins the load at the head of
        // readAdditionalSaveData, Fabric reads the attachments and EntityCharacterLoadMixin completes
        // the load at its tail.
        player.load(input);

        // Placement comes after load, so the join sees the loaded attachments; the join event then
        // runs with a sender that goes through ServerPlayNetworking.send.
        programm.server.getPlayerList().placeNewPlayer(new Connection(), player, CommonListenerCookie.createInitial(profile, false));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection,
                payload -> ServerPlayNetworking.send(player, payload), programm.server);
        return player;
    }
}
