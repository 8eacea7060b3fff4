/*
 * Bridges client command registration. When something listens for RegisterClientCommandsEvent,
 * start hooks into Fabric's client command callback, collects the commands into a private
 * Brigadier dispatcher and registers each top-level name with Fabric. Fabric only sees the literal
 * plus a greedy rest argument. Execution and suggestions are passed back to the private dispatcher
 * with a command source built from the local player, whose feedback goes to the client chat.
 */
package de.calsator.neofab;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.calsator.neofab.neoforge.client.event.RegisterClientCommandsEvent;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Verteiler von NeoForges {@link RegisterClientCommandsEvent} auf Fabrics
 * {@link ClientCommandRegistrationCallback}.
 */
public final class KlientBefehle {
    private KlientBefehle() {
    }

    /** Befehlsquelle aus Sicht des lokalen Spielers. */
    static CommandSourceStack quelle() {
        // The local player must exist when this runs; otherwise the first call on it throws a
        // NullPointerException.
        var spieler = Minecraft.getInstance().player;
        return new CommandSourceStack(QUELLE, spieler.position(),
                spieler.getRotationVector(), null, spieler.permissions(),
                spieler.getName().getString(), spieler.getDisplayName(), null, spieler);
    }

    static void start() {
        // Die per NeoForge-Ereignis gesammelten Wurzelbefehle werden als Fabric-Klientenbefehle
        // angemeldet und an einen eigenen Verteiler weitergereicht.
        if (Bus.GLOBAL.hat(RegisterClientCommandsEvent.class)) {
            ClientCommandRegistrationCallback.EVENT.register(
                    (dispatcher, gebaut) -> {
                        // A fresh dispatcher is built and the event posted each time Fabric runs
                        // the callback, so listeners run once per registration pass.
                        var brigadier = new CommandDispatcher<CommandSourceStack>();
                        Bus.GLOBAL.post(new RegisterClientCommandsEvent(brigadier, gebaut));
                        // Only the top-level names are copied to Fabric; deeper structure stays in
                        // the private dispatcher, which parses the full line.
                        for (var wurzel : brigadier.getRoot().getChildren()) {
                            var name = wurzel.getName();
                            // Jede Wurzel wird ohne und mit Argumentrest angenommen.
                            dispatcher.register(ClientCommands.literal(name)
                                    .executes(kontext -> ausfuehren(brigadier, kontext.getInput()))
                                    .then(ClientCommands.argument(
                                                    "args", StringArgumentType.greedyString())
                                            .suggests((kontext, bau) -> {
                                                // Suggestions come from parsing the whole input,
                                                // past a leading slash, against the private
                                                // dispatcher with a new player source.
                                                var leser = new StringReader(bau.getInput());
                                                if (leser.canRead() && leser.peek() == '/') {
                                                    leser.skip();
                                                }
                                                var parse = brigadier.parse(leser, quelle());
                                                return brigadier.getCompletionSuggestions(parse);
                                            })
                                            .executes(kontext -> ausfuehren(brigadier, kontext.getInput()))));
                        }
                    });
        }
    }

    private static int ausfuehren(
            CommandDispatcher<CommandSourceStack> dispatcher,
            String zeile) throws CommandSyntaxException {
        // One leading slash is removed before execution, so "/foo bar" runs as "foo bar"; a
        // CommandSyntaxException from execute propagates to the caller.
        return dispatcher.execute(zeile.startsWith("/") ? zeile.substring(1) : zeile, quelle());
    }

    /** Befehlsquelle, die Meldungen in den Klienten-Chat schreibt. */
    private static final CommandSource QUELLE = new CommandSource() {
        @Override
        public void sendSystemMessage(Component bote) {
            Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(bote);
        }

        @Override
        public boolean acceptsSuccess() {
            // Success and failure feedback are both accepted, so both reach the chat.
            return true;
        }

        @Override
        public boolean acceptsFailure() {
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            // No feedback is forwarded to admins.
            return false;
        }
    };

}
