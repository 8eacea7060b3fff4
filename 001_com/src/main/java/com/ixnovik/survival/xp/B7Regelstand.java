/*
 * Answers a client's request for the world's rule code over a custom network channel. When a
 * player sends a Frage, the server loads the world's settings through the cached lookup, falls
 * back to altwelt when there is no file, and encodes the result with B7Code. It sends the code
 * back in a Stand, together with whether a file was found. The payloads are registered with
 * optional(), so the channel is not required for a connection.
 */
package com.ixnovik.survival.xp;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

/** Der Client fragt den Regelstand der Welt ab; der Server antwortet mit dem 15-Zeichen-Code und der Angabe,
 *  ob die Werte aus der Einstellungsdatei der Welt stammen oder die Altwelt-Vorgabe sind. */
@EventBusSubscriber(modid = "b7_survival")
public final class B7Regelstand {

    private B7Regelstand() {}

    /** Client->Server-Nachricht ohne Nutzdaten. */
    public record Frage() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Frage> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("b7_survival", "b7_regelstand_frage"));
        /**
         * StreamCodec.unit writes nothing and always decodes to this one instance.
         */
        public static final StreamCodec<ByteBuf, Frage> CODEC = StreamCodec.unit(new Frage());

        @Override
        public CustomPacketPayload.Type<Frage> type() {
            return TYPE;
        }
    }

    /** Server->Client: der 15-Zeichen-Code und ob er aus der Einstellungsdatei der Welt stammt. */
    public record Stand(String code, boolean ausDatei) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Stand> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("b7_survival", "b7_regelstand"));
        /**
         * The string limit of 32 covers the 17-character grouped code.
         */
        public static final StreamCodec<ByteBuf, Stand> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), Stand::code,
                ByteBufCodecs.BOOL, Stand::ausDatei,
                Stand::new);

        @Override
        public CustomPacketPayload.Type<Stand> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Only Frage gets a handler; Stand is registered just so the server can send it to
        // clients.
        event.registrar("1")
                .optional()
                .playToServer(Frage.TYPE, Frage.CODEC, B7Regelstand::frage)
                .playToClient(Stand.TYPE, Stand.CODEC);
    }

    private static void frage(Frage nachricht, IPayloadContext context) {
        // Ignores payloads that did not come from a server-side player.
        if (!(context.player() instanceof ServerPlayer spieler)) return;
        if (!NetworkRegistry.hasChannel(spieler.connection, Stand.TYPE.id())) return; // Client ohne Kanal bekommt keine Antwort
        MinecraftServer server = spieler.level().getServer();
        // forWorld caches per server, so repeated questions do not reread the file.
        Optional<WorldCreationSettings> zieldatei = WorldCreationSettings.forWorld(server);
        WorldCreationSettings settings = zieldatei.orElseGet(() -> altwelt(server));
        PacketDistributor.sendToPlayer(spieler,
                new Stand(B7Code.code(settings), zieldatei.isPresent()));
    }

    /** Regelstand fuer Welten ohne Einstellungsdatei: Altwelt-Vorgaben aller Regeln und das XP-Prozent der Welt
     *  (100, falls es kein Preset ist). */
    static WorldCreationSettings altwelt(MinecraftServer server) {
        Map<String, Integer> regeln = new HashMap<>();
        // Includes the non-editable rules as well; the constructor drops those again.
        for (B7Regeln.Regel regel : B7Regeln.ALLE) regeln.put(regel.key(), regel.altwelt());
        int xp = XpWorldSettings.percent(server);
        WorldCreationSettings standard = WorldCreationSettings.DEFAULT;
        // The world's XP percent is kept only if it is an accepted preset, because the constructor
        // would throw otherwise.
        return new WorldCreationSettings(XpWorldSettings.PRESETS.contains(xp) ? xp : 100,
                standard.zombieDay(), standard.zombieNight(), standard.zombieFeral(), standard.zombieBloodMoon(), regeln);
    }
}
