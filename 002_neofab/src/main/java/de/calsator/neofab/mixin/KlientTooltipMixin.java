/*
 * Routes item tooltips through RenderTooltipEvent. The wrapper around setTooltipForNextFrame(Font,
 * ItemStack, int, int) records the stack. When GatherComponents is registered, it also builds the
 * component list itself and sets the tooltip through the shadowed internal method. The wrapper
 * around tooltip fires Pre, passing the stack recorded in neofab$stapel. That shared field ties
 * the two together: Pre only sees a stack if setTooltipForNextFrame ran earlier, and tooltip
 * resets the field after reading it.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.datafixers.util.Either;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.ClientHooks;
import de.calsator.neofab.neoforge.client.event.RenderTooltipEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/** Löst {@link RenderTooltipEvent.GatherComponents} und {@link RenderTooltipEvent.Pre}
 *  in {@link GuiGraphicsExtractor} aus.
 *    • GatherComponents: umhüllt {@code setTooltipForNextFrame(Font, ItemStack, II)},
 *      baut die Komponentenliste auf, löst das Ereignis aus, bricht bei Bedarf nach der
 *      Maximalbreite um und setzt den Tooltip per {@code setTooltipForNextFrameInternal}.
 *    • Pre: umhüllt {@code tooltip}; übergibt den zuletzt gemerkten Gegenstand und
 *      übernimmt Abbruch, Font und Position aus dem Ereignis. */
@Mixin(GuiGraphicsExtractor.class)
public abstract class KlientTooltipMixin {

    /** Gegenstand des letzten {@code setTooltipForNextFrame}-Aufrufs; wird an das
     *  Pre-Ereignis weitergereicht, weil {@code tooltip} keinen Gegenstand bekommt. */
    @Unique private ItemStack neofab$stapel = ItemStack.EMPTY;

    /**
     * Shadowed so the event-built component list can be set directly instead of calling the
     * original overload. The last argument is always passed as false below.
     */
    @Shadow
    protected abstract void setTooltipForNextFrameInternal(Font font, List<ClientTooltipComponent> components,
                                                           int x, int y, ClientTooltipPositioner positioner,
                                                           Identifier style, boolean bereit);

    @Shadow public abstract int guiWidth();
    @Shadow public abstract int guiHeight();

    @WrapMethod(method = "setTooltipForNextFrame(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;II)V")
    private void neofab$gegenstandTooltip(Font fnt, ItemStack stapel, int mx, int my, Operation<Void> original) {
        // The stack is stored before the early return, so the Pre event still receives it when no
        // GatherComponents listener exists.
        this.neofab$stapel = stapel;
        if (!Bus.GLOBAL.hat(RenderTooltipEvent.GatherComponents.class)) {
            original.call(fnt, stapel, mx, my);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        List<Either<FormattedText, TooltipComponent>> zeilen = new ArrayList<>();
        // Every line from Screen.getTooltipFromItem becomes an Either.left entry, so listeners can
        // insert, remove or reorder text and image entries in one list.
        for (Component komp : Screen.getTooltipFromItem(mc, stapel)) {
            zeilen.add(Either.left(komp));
        }
        // The image goes in at index 1, directly under the first text line, or at index 0 when
        // there are no text lines. For example, three text lines become four entries with the
        // image second.
        stapel.getTooltipImage().ifPresent(bild ->
                zeilen.add(zeilen.isEmpty() ? 0 : 1, Either.right(bild)));

        // The maximum width starts as -1, so the custom wrapping branch is taken only if a
        // listener sets a positive width.
        RenderTooltipEvent.GatherComponents ev = Bus.GLOBAL.post(new RenderTooltipEvent.GatherComponents(
                stapel, this.guiWidth(), this.guiHeight(), zeilen, -1));
        // Cancelling returns before setTooltipForNextFrameInternal, so no tooltip is set for this
        // frame.
        if (ev.isCanceled()) return;

        List<ClientTooltipComponent> komponenten;
        if (ev.getMaxWidth() > 0) {
            // Benutzerdefinierte Maximalbreite: Textzeilen per Font umbrechen, Bilder direkt durchreichen.
            komponenten = new ArrayList<>();
            for (Either<FormattedText, TooltipComponent> zeile : ev.getTooltipElements()) {
                zeile.ifLeft(text -> {
                    // fnt.split breaks one text entry into as many sequences as needed to fit the
                    // width. For example, a line twice the limit becomes at least two components,
                    // while image entries stay single components.
                    for (FormattedCharSequence folge : fnt.split(text, ev.getMaxWidth())) {
                        komponenten.add(ClientTooltipComponent.create(folge));
                    }
                }).ifRight(bild -> komponenten.add(ClientTooltipComponent.create(bild)));
            }
        } else {
            // Without a custom width, layout is delegated to ClientHooks, using the mouse x and
            // the screen size to decide wrapping.
            komponenten = ClientHooks.gatherTooltipComponentsFromElements(stapel, ev.getTooltipElements(),
                    mx, this.guiWidth(), this.guiHeight(), fnt);
        }
        // The style comes from the stack's TOOLTIP_STYLE component, and positioning always uses
        // DefaultTooltipPositioner.INSTANCE.
        this.setTooltipForNextFrameInternal(fnt, komponenten, mx, my, DefaultTooltipPositioner.INSTANCE,
                stapel.get(DataComponents.TOOLTIP_STYLE), false);
    }

    @WrapMethod(method = "tooltip")
    private void neofab$tooltipZeichnen(Font fnt, List<ClientTooltipComponent> komponenten, int x, int y,
                                        ClientTooltipPositioner positioner, Identifier style,
                                        Operation<Void> original) {
        // Reading and clearing happen before the listener check, so a later tooltip without a
        // preceding item call sees EMPTY rather than an earlier stack.
        ItemStack stapel = this.neofab$stapel;
        this.neofab$stapel = ItemStack.EMPTY;  // der gemerkte Gegenstand gilt nur für einen Tooltip
        if (!Bus.GLOBAL.hat(RenderTooltipEvent.Pre.class)) {
            original.call(fnt, komponenten, x, y, positioner, style);
            return;
        }
        // Listeners receive the same component list that is drawn afterwards, along with the
        // positioner and screen size.
        RenderTooltipEvent.Pre ev = Bus.GLOBAL.post(new RenderTooltipEvent.Pre(stapel,
                (GuiGraphicsExtractor) (Object) this,
                x, y, this.guiWidth(), this.guiHeight(), fnt, komponenten, positioner));
        if (ev.isCanceled()) return;
        // Only the font and the x and y position can be replaced by listeners; the components,
        // positioner and style pass through unchanged.
        original.call(ev.getFont(), komponenten, ev.getX(), ev.getY(), positioner, style);
    }
}
