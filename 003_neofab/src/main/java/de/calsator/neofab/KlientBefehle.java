/*
 * Bridges client commands announced through RegisterClientCommandsEvent into Fabric's client
 * command tree. When Fabric asks for registration, a private dispatcher is filled by posting the
 * event. Each of its root names is then mirrored as a Fabric literal with a greedy trailing
 * argument. Execution and suggestions always return to that private dispatcher, running as a
 * command source built from the local player whose feedback goes to the client chat.
 */
package de.calsator.neofab;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import de.calsator.neofab.neoforge.client.event.RegisterClientCommandsEvent;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Registriert unter Fabric die ueber {@link RegisterClientCommandsEvent} gemeldeten
 * Klient-Befehle als clientseitige Fabric-Root-Literale; ausgefuehrt und
 * vervollstaendigt wird ueber den Dispatcher des Events. Hat das Event keine
 * Abonnenten, wird nichts registriert.
 */
public final class KlientBefehle {
    private KlientBefehle() {}

    /**
     * Shared by every source quelle builds: success and failure feedback both reach the chat, but
     * nothing is forwarded to admins.
     */
    private static final CommandSource QUELLE = new CommandSource() {
        @Override
        public void sendSystemMessage(Component nachricht) {
            Minecraft.getInstance().gui.getChat().addClientSystemMessage(nachricht);
        }
        @Override public boolean acceptsSuccess() { return true; }
        @Override public boolean acceptsFailure() { return true; }
        @Override public boolean shouldInformAdmins() { return false; }
    };

    /** Befehlsquelle des lokalen Spielers; Meldungen landen im Klient-Chat. */
    static CommandSourceStack quelle() {
        // Built anew on each call from the current local player, so position, rotation and
        // permissions are the player's present ones.
        LocalPlayer spieler = Minecraft.getInstance().player;
        return new CommandSourceStack(QUELLE, spieler.position(), spieler.getRotationVector(),
                null, spieler.permissions(), spieler.getName().getString(),
                spieler.getDisplayName(), null, spieler);
    }

    static void start() {
        // Nothing is registered when no listener for the event exists, so Fabric's tree gains no
        // mirror literals.
        if (!Bus.GLOBAL.hat(RegisterClientCommandsEvent.class)) return;
        ClientCommandRegistrationCallback.EVENT.register((fabricDisp, registryAccess) -> {
            // A fresh dispatcher per callback means each registration round starts empty, and
            // listeners cannot add the same node twice.
            CommandDispatcher<CommandSourceStack> disp = new CommandDispatcher<>();
            Bus.GLOBAL.post(new RegisterClientCommandsEvent(disp, registryAccess));
            for (CommandNode<CommandSourceStack> zweig : disp.getRoot().getChildren()) {
                // Each root name gets two executable paths: the bare literal, and the literal
                // followed by a greedy string that swallows the rest of the line. Both paths run
                // the whole input, so Fabric never needs to know the real argument structure.
                fabricDisp.register(
                        ClientCommands.literal(zweig.getName())
                                .executes(c -> ausfuehren(disp, c.getInput()))
                                .then(ClientCommands.argument("args", StringArgumentType.greedyString())
                                        .suggests((c, b) -> {
                                            // Suggestions parse the full input seen by the builder,
                                            // past any leading slash, against the private
                                            // dispatcher, so completions come from the event's tree
                                            // and not from the placeholder argument.
                                            StringReader leser = new StringReader(b.getInput());
                                            if (leser.canRead() && leser.peek() == '/') leser.skip();
                                            var parse = disp.parse(leser, quelle());
                                            return disp.getCompletionSuggestions(parse);
                                        })
                                        .executes(c -> ausfuehren(disp, c.getInput()))));
            }
        });
    }

    /** Ganze Eingabezeile (inkl. Root-Name, ohne fuehrenden Schraegstrich) ueber den Dispatcher des Events laufen lassen. */
    private static int ausfuehren(CommandDispatcher<CommandSourceStack> disp, String input)
            throws CommandSyntaxException {
        // Example: "/foo bar" becomes "foo bar", which the private dispatcher parses starting at
        // the root literal "foo".
        String zeile = input.startsWith("/") ? input.substring(1) : input;
        return disp.execute(zeile, quelle());
    }
}
