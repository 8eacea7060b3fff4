// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class DeathScreen extends Screen {
    private final @Nullable Component causeOfDeath;
    private final boolean hardcore;
    private final LocalPlayer player;
    private final List<Button> exitButtons = new ArrayList<>();
    private int delayTicker;

    public DeathScreen(@Nullable Component causeOfDeath, boolean hardcore, LocalPlayer player) {
        super(Component.empty());
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
        this.player = player;
    }

    /** The respawn (or, in hardcore, spectate) button and the title screen button; they wake after 20 ticks. */
    @Override
    protected void init() {
        delayTicker = 0;
        exitButtons.clear();
        exitButtons.add(addRenderableWidget(Button.builder(Component.translatable(hardcore ? "deathScreen.spectate" : "deathScreen.respawn"),
                button -> {
                    player.respawn();
                    button.active = false;
                }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build()));
        // Goes straight to the title screen here; Minecraft asks to confirm outside hardcore and
        // leaves the world first.
        exitButtons.add(addRenderableWidget(Button.builder(Component.translatable("deathScreen.titleScreen"),
                button -> minecraft.setScreen(new TitleScreen())).bounds(width / 2 - 100, height / 4 + 96, 200, 20).build()));
        exitButtons.forEach(button -> button.active = false);
    }

    @Override
    public void tick() {
        super.tick();
        if (++delayTicker == 20) exitButtons.forEach(button -> button.active = true);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
