/*
 * Checks that a client command built on the dispatcher of NeoForge's RegisterClientCommandsEvent
 * ends up in Fabric's client command tree. A bus listener builds a "probe <wort>" command, and
 * KlientBefehle.start ties into Fabric's registration callback. Invoking that callback fills a
 * Fabric dispatcher, and executing the text on it must reach the listener's executes block with
 * the parsed word.
 */
package de.calsator.neofab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import de.calsator.neofab.neoforge.client.event.RegisterClientCommandsEvent;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

class KlientBefehleTest {
    @Test
    void klientBefehlAusFabricsBaumErreichtDenVerteilerDesEreignisses() throws Exception {
        List<String> gehoert = new ArrayList<>();
        Bus.GLOBAL.addListener(RegisterClientCommandsEvent.class, e -> e.getDispatcher().register(
                LiteralArgumentBuilder.<CommandSourceStack>literal("probe").then(
                        RequiredArgumentBuilder.<CommandSourceStack, String>argument("wort", StringArgumentType.word())
                                .executes(k -> {
                                    gehoert.add(StringArgumentType.getString(k, "wort"));
                                    return 1;
                                }))));
        // The Fabric callback is invoked only after start, so whatever start attaches to
        // ClientCommandRegistrationCallback.EVENT is in place when the tree is built.
        KlientBefehle.start();
        var fabric = new CommandDispatcher<FabricClientCommandSource>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(fabric, null);
        Minecraft.getInstance().player = new LocalPlayer(Minecraft.getInstance(), null, null);

        fabric.execute("probe hallo", new FabricClientCommandSource() {
        });

        // word() parses a single token, so "hallo" is the argument and exactly one entry is
        // recorded.
        assertEquals(List.of("hallo"), gehoert);
    }
}
