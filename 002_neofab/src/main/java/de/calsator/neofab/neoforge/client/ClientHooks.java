/*
 * Builds client tooltip component lists from an item's tooltip text and optional image components,
 * and lets listeners on Bus.GLOBAL take over first-person hand rendering through a cancellable
 * RenderHandEvent. The tooltip helpers turn each text element into a visual order sequence. The
 * element-list variant first measures every element to pick one shared wrap width. The mouse button
 * hooks post InputEvent.MouseButton before and after the game handles a button (MausMixin).
 */
package de.calsator.neofab.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Either;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RenderHandEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public final class ClientHooks {
    private ClientHooks() {
    }

    /**
     * Returns the font it was given, unchanged, so callers always draw the tooltip with their own
     * font whatever the stack is.
     */
    public static Font getTooltipFont(ItemStack stack, Font font) {
        return font;
    }

    public static List<ClientTooltipComponent> gatherTooltipComponents(
            ItemStack stack,
            List<? extends FormattedText> textElements,
            int mouseX,
            int screenWidth,
            int screenHeight,
            Font font) {
        // Delegates with no image component, so the result holds exactly one component per text
        // element, in the same order.
        return gatherTooltipComponents(stack, textElements, Optional.empty(), mouseX, screenWidth, screenHeight, font);
    }

    public static List<ClientTooltipComponent> gatherTooltipComponents(
            ItemStack stack,
            List<? extends FormattedText> textElements,
            Optional<TooltipComponent> itemComponent,
            int mouseX,
            int screenWidth,
            int screenHeight,
            Font font) {
        List<ClientTooltipComponent> components = new ArrayList<>();

        for (FormattedText text : textElements) {
            // A Component supplies its own visual order text; any other FormattedText is reordered
            // through the current Language instance.
            FormattedCharSequence visualOrder = text instanceof Component component
                    ? component.getVisualOrderText()
                    : Language.getInstance().getVisualOrder(text);
            components.add(ClientTooltipComponent.create(visualOrder));
        }

        // Inserts the image component at index 1, right after the first text line, or at index 0
        // when there is no text. With three text lines the result is line, image, line, line.
        itemComponent.ifPresent(component -> components.add(components.isEmpty() ? 0 : 1, ClientTooltipComponent.create(component)));

        return components;
    }

    /** Posts InputEvent.MouseButton.Pre; true when a listener cancelled it (the game then ignores the button). */
    public static boolean onMouseButtonPre(MouseButtonInfo mouseButton, int action) {
        return Bus.GLOBAL.post(new InputEvent.MouseButton.Pre(mouseButton, action)).isCanceled();
    }

    public static void onMouseButtonPost(MouseButtonInfo mouseButton, int action) {
        Bus.GLOBAL.post(new InputEvent.MouseButton.Post(mouseButton, action));
    }

    public static boolean renderSpecificFirstPersonHand(
            InteractionHand hand,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int packedLight,
            float partialTick,
            float interpolatedPitch,
            float swingProgress,
            float equipProgress,
            ItemStack itemStack) {
        Bus modBus = Bus.GLOBAL;
        // When modBus.hat(RenderHandEvent.class) is false, no event object is built or posted and
        // the hook returns false.
        if (!modBus.hat(RenderHandEvent.class)) {
            return false;
        }
        RenderHandEvent event = modBus.post(new RenderHandEvent(
                hand,
                poseStack,
                submitNodeCollector,
                packedLight,
                partialTick,
                interpolatedPitch,
                swingProgress,
                equipProgress,
                itemStack));
        // The caller gets true only if some listener cancelled the posted event.
        return event.isCanceled();
    }

    public static List<ClientTooltipComponent> gatherTooltipComponentsFromElements(
            ItemStack stack,
            List<Either<FormattedText, TooltipComponent>> elements,
            int mouseX,
            int screenWidth,
            int screenHeight,
            Font font) {
        // Holds the widest element in pixels. Image components are measured by creating their
        // client component just to ask for its width.
        int maxWidth = 0;
        for (Either<FormattedText, TooltipComponent> element : elements) {
            maxWidth = Math.max(maxWidth, element.map(
                    font::width,
                    component -> ClientTooltipComponent.create(component).getWidth(font)));
        }

        // Wrap only when the tooltip fits on neither side of the cursor
        int wrapWidth = -1;
        // Example: with screenWidth 400, mouseX 300 and maxWidth 320, there are 84 pixels to the
        // right and 284 to the left. 320 exceeds both, so the wrap width becomes max(50, 284) =
        // 284. If either side had room, wrapWidth would stay -1.
        if (maxWidth > screenWidth - mouseX - 16
                && maxWidth > mouseX - 16) {
            wrapWidth = Math.max(50, Math.max(screenWidth - mouseX - 16, mouseX - 16));
        }

        // Copied into a final local because the lambdas below can only capture effectively final
        // variables.
        final int finalWrapWidth = wrapWidth;
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Either<FormattedText, TooltipComponent> element : elements) {
            element.ifLeft(text -> {
                // Only text wider than the chosen wrap width is split into several lines; a wrap
                // width of -1 turns splitting off. Image components are added unwrapped whatever
                // their width.
                if (finalWrapWidth > 0 && font.width(text) > finalWrapWidth) {
                    for (FormattedCharSequence line : font.split(text, finalWrapWidth)) {
                        components.add(ClientTooltipComponent.create(line));
                    }
                } else {
                    components.add(ClientTooltipComponent.create(
                            text instanceof Component component
                                    ? component.getVisualOrderText()
                                    : Language.getInstance().getVisualOrder(text)));
                }
            }).ifRight(component -> components.add(ClientTooltipComponent.create(component)));
        }

        return components;
    }
}
