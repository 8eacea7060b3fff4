/*
 * Reflows Sodium's video settings screen into a page rail, an option list and a details card,
 * using rectangles from DtcSodiumDetailLayout.arrange. During rebuild, the Dim2i constructor calls
 * are hooked by position: the first supplies the root's origin and width, the second supplies the
 * height, triggers the layout and places the rail, and the third and fourth place the options and
 * details. Each render then activates the details region at its head, draws the three panels under
 * Sodium's widgets, and clears the region at its tail. A null dtcSurvival$regions switches every
 * hook off, so Sodium's own layout stays whenever the sequence breaks.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.DtcSodiumDetailLayout;
import com.ixnovik.survival.client.PostApocalypticUiTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen", remap = false)
abstract class SodiumVideoSettingsLayoutMixin {
    private static final String DIMENSION_CONSTRUCTOR =
            "Lnet/caffeinemc/mods/sodium/client/util/Dim2i;<init>(IIII)V";
    private static final String UPDATE_CONTROLS =
            "Lnet/caffeinemc/mods/sodium/client/gui/VideoSettingsScreen;updateControls(II)V";
    private static final String REBUILD_ACTION_BUTTONS =
            "Lnet/caffeinemc/mods/sodium/client/gui/VideoSettingsScreen;rebuildActionButtons(Z)V";
    private static final String OPTION_LIST_CLASS =
            "net.caffeinemc.mods.sodium.client.gui.widgets.OptionListWidget";

    @Unique private DtcSodiumDetailLayout.Regions dtcSurvival$regions;
    @Unique private int dtcSurvival$rootX;
    @Unique private int dtcSurvival$rootY;
    @Unique private int dtcSurvival$rootWidth;
    @Unique private boolean dtcSurvival$rootCaptured;

    @Inject(method = "rebuild", at = @At("HEAD"), require = 0)
    private void dtcSurvival$beginResponsiveRebuild(CallbackInfo info) {
        // Resetting at the start of every rebuild stops regions built for an earlier screen size
        // from being reused if the later hooks fail to match this time.
        this.dtcSurvival$regions = null;
        this.dtcSurvival$rootCaptured = false;
    }

    @ModifyArgs(method = "rebuild", at = @At(value = "INVOKE", target = DIMENSION_CONSTRUCTOR, ordinal = 0), require = 0)
    private void dtcSurvival$captureRoot(Args args) {
        // The root's arguments are only read, never changed, so the root rectangle stays as Sodium
        // built it.
        this.dtcSurvival$rootX = dtcSurvival$intArgument(args, 0);
        this.dtcSurvival$rootY = dtcSurvival$intArgument(args, 1);
        this.dtcSurvival$rootWidth = dtcSurvival$intArgument(args, 2);
        this.dtcSurvival$rootCaptured = true;
    }

    @ModifyArgs(method = "rebuild", at = @At(value = "INVOKE", target = DIMENSION_CONSTRUCTOR, ordinal = 1), require = 0)
    private void dtcSurvival$placePageRail(Args args) {
        // If the root hook did not fire, the rail keeps Sodium's rectangle and regions stays null,
        // which also disables the option, details, action-button and render hooks.
        if (!this.dtcSurvival$rootCaptured) return;

        // Height from the root's top edge down to the rail's bottom edge.
        int railY = dtcSurvival$intArgument(args, 1);
        int railHeight = dtcSurvival$intArgument(args, 3);
        // Root y 20, rail y 40 and rail height 200 give 40 - 20 + 200 = 220 pixels of available
        // height.
        int availableHeight = railY - this.dtcSurvival$rootY + railHeight;
        this.dtcSurvival$regions = DtcSodiumDetailLayout.arrange(
                this.dtcSurvival$rootX, this.dtcSurvival$rootY,
                this.dtcSurvival$rootWidth, availableHeight
        );
        dtcSurvival$setRectangle(args, this.dtcSurvival$regions.pages());
    }

    @ModifyArg(method = "rebuild", at = @At(value = "INVOKE", target = REBUILD_ACTION_BUTTONS), index = 0, require = 0)
    private boolean dtcSurvival$useNativeHorizontalActions(boolean original) {
        // Forces the argument to false whenever the custom layout is active and passes the
        // original through otherwise.
        return this.dtcSurvival$regions == null ? original : false;
    }

    @ModifyArgs(method = "rebuild", at = @At(value = "INVOKE", target = DIMENSION_CONSTRUCTOR, ordinal = 2), require = 0)
    private void dtcSurvival$placeOptionList(Args args) {
        if (this.dtcSurvival$regions == null) return;
        dtcSurvival$setRectangle(args, this.dtcSurvival$regions.options());
    }

    @ModifyArgs(method = "rebuild", at = @At(value = "INVOKE", target = DIMENSION_CONSTRUCTOR, ordinal = 3), require = 0)
    private void dtcSurvival$placeScrollableDetails(Args args) {
        if (this.dtcSurvival$regions == null) return;
        dtcSurvival$setRectangle(args, this.dtcSurvival$regions.details());
    }

    /**
     * When keyboard focus is on the option list and the mouse is outside both the list and the
     * details card, the coordinates passed to updateControls are moved one pixel inside the list's
     * top-left corner, so the description stays tied to the list rather than the pointer.
     */
    @ModifyArgs(method = "extractRenderState", at = @At(value = "INVOKE", target = UPDATE_CONTROLS), require = 0)
    private void dtcSurvival$keepKeyboardFocusedDescription(Args args) {
        if (this.dtcSurvival$regions == null) return;
        GuiEventListener focused = ((Screen) (Object) this).getFocused();
        // The focused listener is matched by its exact class name, so subclasses of the option
        // list do not qualify.
        if (focused == null || !OPTION_LIST_CLASS.equals(focused.getClass().getName())) return;

        int hoverX = dtcSurvival$intArgument(args, 0);
        int hoverY = dtcSurvival$intArgument(args, 1);
        if (this.dtcSurvival$regions.options().contains(hoverX, hoverY)
                || this.dtcSurvival$regions.details().contains(hoverX, hoverY)) return;

        args.set(0, this.dtcSurvival$regions.options().x() + 1);
        args.set(1, this.dtcSurvival$regions.options().y() + 1);
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), require = 0)
    private void dtcSurvival$drawReservedPanels(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo info
    ) {
        if (this.dtcSurvival$regions == null) return;
        DtcSodiumDetailLayout.Region pages = this.dtcSurvival$regions.pages();
        DtcSodiumDetailLayout.Region options = this.dtcSurvival$regions.options();
        DtcSodiumDetailLayout.Region details = this.dtcSurvival$regions.details();
        // The details region is activated at the head of every render and cleared by the tail
        // hook, so it is live only for the span of this render call.
        DtcSodiumDetailLayout.activateDetails(details);
        // Drawing at HEAD lets Sodium's widgets render over the panels; the rail and details card
        // pass true and the option list passes false.
        PostApocalypticUiTheme.drawMaterialPanel(
                graphics, pages.x(), pages.y(), pages.width(), pages.height(), true);
        PostApocalypticUiTheme.drawMaterialPanel(
                graphics, options.x(), options.y(), options.width(), options.height(), false);
        PostApocalypticUiTheme.drawMaterialPanel(
                graphics, details.x(), details.y(), details.width(), details.height(), true);
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"), require = 0)
    private void dtcSurvival$releaseReservedPanel(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo info
    ) {
        // Runs even when regions is null, so no region stays active between frames.
        DtcSodiumDetailLayout.clearActiveDetails();
    }

    @Unique
    private static int dtcSurvival$intArgument(Args args, int index) {
        // Args holds boxed values, and the unboxing cast fails if the slot is not an Integer.
        return (Integer) args.get(index);
    }

    @Unique
    private static void dtcSurvival$setRectangle(Args args, DtcSodiumDetailLayout.Region region) {
        // The four slots follow Dim2i(IIII) order: x, y, width, height.
        args.set(0, region.x());
        args.set(1, region.y());
        args.set(2, region.width());
        args.set(3, region.height());
    }
}
