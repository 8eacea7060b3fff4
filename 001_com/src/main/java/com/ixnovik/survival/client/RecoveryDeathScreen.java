/*
 * Replaces the vanilla death screen's first button with two respawn choices, bed and recovery
 * backpack, stacked above the remaining button. The RespawnScreenState advances every tick.
 * refresh enables a choice only when DeathRespawnClient reports this screen as current and the
 * state allows that option. Once the state reaches COMPLETED, the screen closes itself. A status
 * message chosen by the state's message key is drawn under the buttons.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.respawn.RespawnChoice;
import com.ixnovik.survival.respawn.RespawnScreenState;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * 死亡畫面；以床與回收背包兩個重生選項取代第一個原生按鈕，並依重生狀態啟用選項。
 */
public final class RecoveryDeathScreen extends DeathScreen {
    private static final int TEXT = 0xFFE8E2D6;
    private final RespawnScreenState state = new RespawnScreenState();
    private Button bed;
    private Button bag;

    public RecoveryDeathScreen(Component title, LocalPlayer player) {
        // The boolean is DeathScreen's hardcore flag, so the non-hardcore button layout is built.
        super(title, false, player);
    }

    RespawnScreenState state() {
        return state;
    }

    @Override
    protected void init() {
        super.init();
        List<Button> buttons = children().stream()
                .filter(Button.class::isInstance).map(Button.class::cast).toList();
        // The layout is changed only when exactly two buttons exist. Otherwise bed and bag stay
        // null and refresh does nothing.
        if (buttons.size() != 2) {
            return;
        }
        // The first button is removed and the second moves down to height/4 + 120, below the new
        // bed row at +72 and bag row at +96.
        removeWidget((GuiEventListener) buttons.get(0));
        buttons.get(1).setY(height / 4 + 120);
        bed = addRenderableWidget(Button.builder(
                Component.translatable("screen.b7_survival.respawn.bed"),
                button -> DeathRespawnClient.choose(this, RespawnChoice.BED))
                .bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
        bag = addRenderableWidget(Button.builder(
                Component.translatable("screen.b7_survival.respawn.bag"),
                button -> DeathRespawnClient.choose(this, RespawnChoice.RECOVERY))
                .bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        state.tick();
        if (state.phase() == RespawnScreenState.Phase.COMPLETED) {
            // Closes only if this screen is still the one shown, so a screen opened meanwhile is
            // not dismissed. refresh is skipped once completed.
            if (minecraft != null && minecraft.gui.screen() == this) {
                minecraft.gui.setScreen(null);
            }
            return;
        }
        refresh();
    }

    private void refresh() {
        if (bed == null || bag == null) {
            return;
        }
        // Both choices stay disabled whenever DeathRespawnClient does not treat this screen as
        // current, whatever the state allows.
        boolean live = DeathRespawnClient.current(this);
        bed.active = live && state.bedEnabled();
        bag.active = live && state.bagEnabled();
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The message wraps within 280 pixels and starts 140 left of center, so it is centered
        // below the moved button.
        graphics.textWithWordWrap(
                font,
                Component.translatable("screen.b7_survival.respawn." + state.messageKey()),
                width / 2 - 140,
                height / 4 + 148,
                280,
                TEXT);
    }

}
