/*
 * Runs the client side of fuel-driven motor tools: the attack key becomes throttle on/off packets,
 * the refuel key becomes rate-limited refuel requests, and motor states from the server are kept
 * per entity id. A client tick counter drives the rest: each tick sends throttle changes, moves a
 * cut blend toward 1 or 0, drops stale states and feeds the sound director. Rendering hooks read
 * the same map, counter and blend for the first-person hand transform, the off-hand fuel can while
 * refuelling, the third-person arm pose and the running item model frame. A tooltip hook swaps
 * swing stats for motor numbers, and a slot decorator draws a fuel bar. install must run before
 * these events fire, and clear resets all shared state when the world goes away.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.motor.MotorContact;
import com.ixnovik.survival.motor.MotorFuel;
import com.ixnovik.survival.motor.MotorTools;
import com.ixnovik.survival.network.MotorRefuelPayload;
import com.ixnovik.survival.network.MotorStatePayload;
import com.ixnovik.survival.network.MotorThrottlePayload;
import com.ixnovik.survival.registry.ModItems;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.MapCodec;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.IItemDecorator;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RegisterItemDecorationsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import de.calsator.neofab.neoforge.client.event.RenderHandEvent;
import de.calsator.neofab.neoforge.client.extensions.common.IClientItemExtensions;
import de.calsator.neofab.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.client.renderstate.AvatarRenderStateModifier;
import de.calsator.neofab.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import de.calsator.neofab.neoforge.client.settings.IKeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

import org.jspecify.annotations.Nullable;

/** Client half of the motor tool: key handling and network traffic, the sound loops, the first-person hand
 * model and the running item model, the two-handed third-person pose and the tooltip. */
public final class MotorToolClient {

    /**
     * Refuel key with default keyboard code 21, registered by registerKeys; it is matched in both
     * key and mouse, so it still works when rebound to a mouse button.
     */
    static final KeyMapping REFUEL = new KeyMapping("key.b7_survival.motor_refuel",
            InputConstants.Type.KEYBOARD, 21, DtcSurvivalClient.CATEGORY);

    /** Range-select model property for the running item. */
    private static final Identifier RUNNING_PROPERTY = DtcSurvivalMod.id("motor_running");

    /**
     * Last motor state seen per entity id, filled by accept and emptied by expireObserved and
     * clear; IDLE is never stored, so an absent entry means idle.
     */
    private static final Map<Integer, Observed> OBSERVED = new HashMap<>();
    /**
     * Throttle value last sent to the server; tick sends only when it changes, so the server gets
     * one packet per press or release.
     */
    private static boolean throttleSent;
    /**
     * Hotbar slot that was selected when the throttle was last sent, or -1 after a reset.
     */
    private static int throttleSlot = -1;
    /**
     * Client tick clock, advanced only while a level and player exist and reset to 0 otherwise;
     * every Observed start tick is measured on it.
     */
    private static long ticks;

    /**
     * Cut blend in 0..1, moved by 1/3 per tick, so a full rise from 0 goes 0.333, 0.667, 1;
     * previousCutBlend keeps the value from one tick earlier so renderers can interpolate by
     * partial tick.
     */
    private static float cutBlend;
    private static float previousCutBlend;
    /**
     * Starting at -100 means the first request after a reset passes the 10-tick limit, since 0 -
     * (-100) = 100.
     */
    private static long lastRefuelRequest = -100L;
    /** The main hand as of the last client tick. */
    private static ItemStack heldAtTick = ItemStack.EMPTY;

    /**
     * One shared instance, registered for the auger in registerExtensions.
     */
    private static final IClientItemExtensions FIRST_PERSON = new FirstPersonTransform();

    /**
     * One shared instance, registered for the auger in registerDecorations.
     */
    private static final IItemDecorator FUEL_GAUGE = new FuelGauge();

    /** The swing-only lines the tooltip replaces with real numbers. */
    private static final Set<String> SWING_LINES = Set.of(
            "tooltip.b7_core.entity_damage", "tooltip.b7_core.entity_damage_factor",
            "tooltip.b7_core.block_damage", "tooltip.b7_core.attack_rate",
            "tooltip.b7_core.range", "tooltip.b7_core.exhaustion");

    private MotorToolClient() {
    }

    /**
     * Mod-bus listeners do the one-time registrations; game-bus listeners run per input, tick or
     * frame.
     */
    public static void install(IEventBus modBus, IEventBus gameBus) {
        Bruecke.addListener(modBus, MotorToolClient::registerExtensions,
                RegisterClientExtensionsEvent.class);
        Bruecke.addListener(modBus, MotorToolClient::registerModelProperty,
                RegisterRangeSelectItemModelPropertyEvent.class);
        Bruecke.addListener(modBus, MotorToolClient::registerDecorations,
                RegisterItemDecorationsEvent.class);
        Bruecke.addListener(modBus, MotorToolClient::registerRenderStateModifiers,
                RegisterRenderStateModifiersEvent.class);

        // HIGH priority lets the cancel happen before default-priority listeners see the attack.
        Bruecke.addListener(gameBus, EventPriority.HIGH, MotorToolClient::attackInput,
                InputEvent.InteractionKeyMappingTriggered.class);
        Bruecke.addListener(gameBus, MotorToolClient::key, InputEvent.Key.class);
        Bruecke.addListener(gameBus, MotorToolClient::mouse, InputEvent.MouseButton.Post.class);
        Bruecke.addListener(gameBus, MotorToolClient::tick, ClientTickEvent.Post.class);
        Bruecke.addListener(gameBus, MotorToolClient::renderHand, RenderHandEvent.class);
        // LOW priority runs after other tooltip listeners, so the lines this one removes are
        // already in the list.
        Bruecke.addListener(gameBus, EventPriority.LOW, MotorToolClient::tooltip,
                ItemTooltipEvent.class);
    }

    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(REFUEL);
    }

    public static void accept(MotorStatePayload payload) {
        // Payloads arriving with no level loaded are dropped instead of filling the map.
        if (Minecraft.getInstance().level == null) {
            return;
        }
        if (payload.state() == MotorStatePayload.State.IDLE) {
            OBSERVED.remove(payload.actorId());
        } else {
            // A repeated CUTTING state keeps its original start tick.
            Observed old = OBSERVED.get(payload.actorId());
            // Example: CUTTING arrives at tick 50 and again at 60, so the start stays 50; a
            // repeated REFUELLING or EMPTY restarts at the current tick, which restarts the refuel
            // progress and sputter.
            long since = old != null && old.state() == payload.state()
                    && payload.state() == MotorStatePayload.State.CUTTING
                    ? old.startTick() : ticks;
            OBSERVED.put(payload.actorId(), new Observed(payload.state(), since,
                    payload.refuelTicks(), payload.contactKind(), payload.fuelSlot()));
        }
    }

    public static void clear() {
        // Also resets the sound director's state, so no loop keeps playing across worlds.
        OBSERVED.clear();
        MotorSoundDirector.clear();
        throttleSent = false;
        throttleSlot = -1;
        previousCutBlend = 0;
        cutBlend = 0;
        lastRefuelRequest = -100L;
        heldAtTick = ItemStack.EMPTY;
    }

    /** The held motor tool's kind, or {@code null} when {@code player} holds none. */
    static MotorTools.@Nullable Kind heldKind(@Nullable Player player) {
        // MotorFuel.kind returns null for anything that is not a motor tool, which every caller
        // here uses as "not holding one".
        return player == null ? null : MotorFuel.kind(player.getMainHandItem());
    }

    /**
     * The attack key never swings a held motor tool; the throttle is read from the key each tick
     * instead. A non-living entity under the crosshair is exempt, so attacking it stays a vanilla hit.
     */
    private static void attackInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (heldKind(minecraft.player) == null) {
            return;
        }
        if (minecraft.hitResult instanceof EntityHitResult hit && !(hit.getEntity() instanceof LivingEntity)) {
            return;
        }
        // Canceling blocks the vanilla attack and mining, and disabling the swing keeps the arm
        // still; tick reads the held key through keyAttack.isDown() instead.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    private static void key(InputEvent.Key event) {
        // Keyboard events only; a mouse binding is handled in mouse.
        if (event.getAction() == InputConstants.PRESS && REFUEL.matches(event.getKeyEvent())) {
            requestRefuel();
        }
    }

    private static void mouse(InputEvent.MouseButton.Post event) {
        // Compares the bound key's type and button directly, because mouse presses arrive as a
        // separate event.
        if (event.getAction() == InputConstants.PRESS
                && Bruecke.keyMappingKey(REFUEL).getType() == InputConstants.Type.MOUSE
                && Bruecke.keyMappingKey(REFUEL).getValue() == event.getButton()) {
            requestRefuel();
        }
    }

    /** Asks the server to refuel the held motor tool, only with no screen open and at most every 10 ticks. */
    private static void requestRefuel() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // The request is dropped while a screen is open, when dead or spectating, without a motor
        // tool, or when the key is inactive. Example: presses at ticks 100 and 105 send only the
        // first, and the next one allowed is at 110.
        if (player == null || minecraft.getConnection() == null || minecraft.gui.screen() != null
                || !player.isAlive() || player.isSpectator() || heldKind(player) == null
                || !Bruecke.keyMappingAktiv(REFUEL) || ticks - lastRefuelRequest < 10) {
            return;
        }
        lastRefuelRequest = ticks;
        ClientPacketDistributor.sendToServer(new MotorRefuelPayload());
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            // After a world is left, clear runs once; ticks then stays 0, so the test fails on
            // later ticks and clear is not repeated.
            if (ticks != 0 || !OBSERVED.isEmpty()) {
                clear();
            }
            ticks = 0;
            return;
        }
        ticks++;
        LocalPlayer player = minecraft.player;
        // Captured each tick so RunningProperty can recognise the local player's stack by
        // identity.
        heldAtTick = player.getMainHandItem();

        Observed own = OBSERVED.get(player.getId());
        // The throttle is forced off while the server reports the local player as refuelling.
        boolean refuelling = own != null && own.state() == MotorStatePayload.State.REFUELLING;
        boolean throttle = minecraft.gui.screen() == null && minecraft.isWindowActive()
                && player.isAlive() && !player.isSpectator() && heldKind(player) != null
                && !refuelling && minecraft.options.keyAttack.isDown();
        // Switching slots while throttling first releases the throttle sent for the old slot.
        int slot = player.getInventory().getSelectedSlot();
        // Example: throttling on slot 2, then switching to slot 3 while holding the key: this tick
        // sends false and clears throttleSent, and the next tick's else branch sends true with
        // throttleSlot 3. Without a connection nothing changes, so the send is retried on a later
        // tick.
        if (throttleSent && throttle && slot != throttleSlot && minecraft.getConnection() != null) {
            throttleSent = false;
            ClientPacketDistributor.sendToServer(new MotorThrottlePayload(false));
        } else if (throttle != throttleSent && minecraft.getConnection() != null) {
            throttleSent = throttle;
            throttleSlot = slot;
            ClientPacketDistributor.sendToServer(new MotorThrottlePayload(throttle));
        }

        boolean empty = own != null && own.state() == MotorStatePayload.State.EMPTY;
        boolean cutting = own != null && own.state() == MotorStatePayload.State.CUTTING;
        // Loud means the throttle is sent, the server has not reported EMPTY, and either the
        // server reports cutting or the held stack still has fuel.
        boolean loud = throttleSent && !empty && (cutting || MotorFuel.fuel(player.getMainHandItem()) > 0);
        previousCutBlend = cutBlend;
        // Clamped to 0..1, so holding the throttle longer never pushes the blend past 1.
        cutBlend = Math.max(0, Math.min(1, cutBlend + (loud ? 1 : -1) / 3f));

        // Runs before updateLoops so the sound pass never sees entries for actors that are gone.
        expireObserved(minecraft);

        // Sound loops are not updated while the game is paused.
        if (!minecraft.isPaused()) {
            updateLoops(minecraft);
        }
    }

    /**
     * Forgets actors that are gone or no longer hold a motor tool, and refuel states that outlasted
     * their duration by more than 20 ticks.
     */
    private static void expireObserved(Minecraft minecraft) {
        Iterator<Map.Entry<Integer, Observed>> iterator = OBSERVED.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Observed> entry = iterator.next();
            Observed observed = entry.getValue();
            // Also true when the id has no entity in the client level or belongs to a non-player.
            boolean gone = !(minecraft.level.getEntity(entry.getKey()) instanceof Player player)
                    || heldKind(player) == null;
            boolean stalePump = observed.state() == MotorStatePayload.State.REFUELLING
                    && ticks - observed.startTick() > observed.refuelTicks() + 20;
            if (gone || stalePump) {
                iterator.remove();
            }
        }
    }

    private static void updateLoops(Minecraft minecraft) {
        Map<Player, MotorSoundDirector.Input> inputs = new HashMap<>();
        for (Player candidate : minecraft.level.players()) {
            MotorTools.Kind kind = heldKind(candidate);
            // Only players within 32 blocks get a loop; comparing squared distance avoids a square
            // root.
            if (kind == null || candidate.isSpectator() || !candidate.isAlive()
                    || candidate.distanceToSqr(minecraft.player) > 32 * 32) {
                continue;
            }
            Observed observed = OBSERVED.get(candidate.getId());
            MotorStatePayload.State state = observed == null
                    ? MotorStatePayload.State.IDLE : observed.state();
            // The local player uses its own blend, which passes 0.5 on the second loud tick
            // (0.667); others follow the server state.
            boolean cutting = candidate == minecraft.player
                    ? cutBlend > 0.5f
                    : state == MotorStatePayload.State.CUTTING;
            MotorContact contact = state == MotorStatePayload.State.CUTTING && observed != null
                    ? observed.contact() : null;
            // Contact is passed only while cutting; the fuel flag is always true for creative
            // players.
            inputs.put(candidate, new MotorSoundDirector.Input(kind, cutting, cutting ? contact : null,
                    state == MotorStatePayload.State.REFUELLING,
                    state == MotorStatePayload.State.EMPTY,
                    MotorFuel.fuel(candidate.getMainHandItem()) > 0 || candidate.isCreative()));
        }
        // The whole input map is handed over at once each unpaused tick.
        MotorSoundDirector.tick(minecraft, ticks, inputs);
    }

    private static float refuelProgress(Player player, float partialTick) {
        Observed observed = OBSERVED.get(player.getId());
        // -1 means "not refuelling"; renderHand checks for it, and a refuel length of 0 or less
        // returns it too instead of dividing by zero.
        if (observed == null || observed.state() != MotorStatePayload.State.REFUELLING
                || observed.refuelTicks() <= 0) {
            return -1;
        }
        // Example: refuelTicks 40, started at 100, now 110 with partial 0.5 gives 10.5 / 40 =
        // 0.2625; the result is capped at 1.
        return Math.min(1, (ticks - observed.startTick() + partialTick) / observed.refuelTicks());
    }

    private static float sputter(Player player, float partialTick) {
        Observed observed = OBSERVED.get(player.getId());
        if (observed == null || observed.state() != MotorStatePayload.State.EMPTY) {
            return 0;
        }
        float progress = ticks - observed.startTick() + partialTick;
        // Falls linearly from 1 to 0 over the six ticks after EMPTY arrives; 3 ticks in gives 0.5.
        return progress >= 6f ? 0 : 1 - progress / 6f;
    }

    // ---- The item: first-person hand model and the running state -------------------------------

    private static void registerExtensions(RegisterClientExtensionsEvent event) {
        // Only the auger gets the first-person transform; the transform still checks the stack's
        // kind itself.
        event.registerItem(FIRST_PERSON, ModItems.AUGER.get());
    }

    private static void registerModelProperty(RegisterRangeSelectItemModelPropertyEvent event) {
        event.register(RUNNING_PROPERTY, RunningProperty.MAP_CODEC);
    }

    /**
     * While the local player refuels with an empty off hand, draws the fuel can from the refuel
     * slot in that hand, at the transform the animation math computed.
     */
    private static void renderHand(RenderHandEvent event) {
        // Handles only the off-hand pass, and leaves an event that another listener already
        // canceled alone.
        if (event.isCanceled() || event.getHand() != InteractionHand.OFF_HAND) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Drawn only when the off hand is empty and the main hand holds a motor tool.
        if (player == null || !player.getOffhandItem().isEmpty() || heldKind(player) == null) {
            return;
        }
        float refuel = refuelProgress(player, event.getPartialTick());
        if (refuel < 0) {
            return;
        }
        Observed observed = OBSERVED.get(player.getId());
        int slot = observed == null ? -1 : observed.fuelSlot();
        // The fuel slot comes from the server, so it is bounds-checked before getItem.
        if (slot < 0 || slot >= player.getInventory().getContainerSize()) {
            return;
        }
        ItemStack stack = player.getInventory().getItem(slot);
        // Skips slots that no longer hold a fuel source.
        if (MotorFuel.source(stack) == null) {
            return;
        }
        // +1 for a right main arm and -1 for a left one, mirroring every x offset.
        float side = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
        MotorToolAnimationMath.Pose pose = MotorToolAnimationMath.canPose(refuel,
                ticks + event.getPartialTick(), side);
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        try {
            // The main-hand offset, mirrored to the other side.
            poseStack.translate(-side * 0.56f, -0.52f, -0.72f);
            // The animation pose is applied after the base offset, so it moves the can relative to
            // its rest spot; unlike the main hand there is no yaw.
            poseStack.translate(pose.x(), pose.y(), pose.z());
            poseStack.rotate(Axis.XP.rotationDegrees(pose.pitch()));
            poseStack.rotate(Axis.ZP.rotationDegrees(pose.roll()));
            ItemStackRenderState render = new ItemStackRenderState();
            // The off hand sits opposite the main arm, so a right main arm draws the can with the
            // left-hand context.
            minecraft.getItemModelResolver().updateForLiving(render, stack,
                    side > 0 ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                            : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, player);
            render.submit(poseStack, event.getSubmitNodeCollector(), event.getPackedLight(),
                    OverlayTexture.NO_OVERLAY, 0);
        } finally {
            // Popping in finally keeps the pose stack balanced even if rendering throws.
            poseStack.popPose();
        }
        // Canceling stops the vanilla empty off-hand rendering, so only the can is drawn.
        event.setCanceled(true);
    }

    private static void registerRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new TwoHandedPose());
    }

    /** Holds the tool two-handed like a crossbow, or in the item pose while refuelling, without a swing. */
    private static final class TwoHandedPose extends AvatarRenderStateModifier {
        @Override
        public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
            // Only players holding a motor tool are changed; everyone else keeps the normal pose.
            if (!(entity instanceof Player) || heldKind((Player) entity) == null) {
                return;
            }
            Observed observed = OBSERVED.get(entity.getId());
            HumanoidModel.ArmPose pose = observed != null
                    && observed.state() == MotorStatePayload.State.REFUELLING
                    ? HumanoidModel.ArmPose.ITEM : HumanoidModel.ArmPose.CROSSBOW_HOLD;
            // Zeroing the swing and setting only the main arm's pose removes any attack swing from
            // the third-person view.
            state.swingAnimation = 0;
            if (state.mainArm == HumanoidArm.RIGHT) {
                state.rightArmPose = pose;
            } else {
                state.leftArmPose = pose;
            }
        }
    }

    private static final class FirstPersonTransform implements IClientItemExtensions {
        @Override
        public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player,
                HumanoidArm arm, ItemStack stack, float partialTick, float equipProcess, float swing) {
            // Returning false leaves the default transform in place for non-motor stacks and for
            // the off arm.
            if (MotorFuel.kind(stack) == null || arm != player.getMainArm()) {
                return false;
            }
            float side = arm == HumanoidArm.RIGHT ? 1 : -1;
            // Replaces the default raise/lower and swing entirely.
            poseStack.translate(side * 0.56f, -0.52f + equipProcess * -0.6f, -0.72f);
            // Interpolated between the last two ticks; with 0.333 before, 0.667 now and partial
            // 0.5, the blend is 0.5.
            float blend = MotorToolClient.previousCutBlend
                    + (cutBlend - MotorToolClient.previousCutBlend) * partialTick;
            MotorToolAnimationMath.Pose pose = MotorToolAnimationMath.pose(ticks + partialTick,
                    MotorFuel.fuel(stack) > 0, blend,
                    refuelProgress(player, partialTick), sputter(player, partialTick), side);
            poseStack.translate(pose.x(), pose.y(), pose.z());
            poseStack.rotate(Axis.XP.rotationDegrees(pose.pitch()));
            poseStack.rotate(Axis.YP.rotationDegrees(pose.yaw()));
            poseStack.rotate(Axis.ZP.rotationDegrees(pose.roll()));
            return true;
        }
    }

    private static void registerDecorations(RegisterItemDecorationsEvent event) {
        event.register(ModItems.AUGER.get(), FUEL_GAUGE);
    }

    /** Draws a vertical fuel bar along the left edge of the slot. */
    private static final class FuelGauge implements IItemDecorator {
        @Override
        public boolean render(GuiGraphicsExtractor extractor, Font font, ItemStack stack, int x, int y) {
            if (MotorFuel.kind(stack) == null) {
                return false;
            }
            int capacity = MotorFuel.capacity(stack);
            // Ten pixels represent full capacity; 30 fuel of 100 gives round(3.0) = 3 pixels.
            int fill = Math.round(10f * MotorFuel.fuel(stack) / capacity);
            int left = x + 1;
            // A 2-pixel-wide dark track spans y+3 to y+13, and the fill grows upward from y+13.
            extractor.fill(left, y + 3, left + 2, y + 3 + 10, 0xD0101010);
            if (fill > 0) {
                extractor.fill(left, y + 13 - fill, left + 2, y + 13, 0xFF96A26C);
            }
            return false;
        }
    }

    // ---- Tooltip ------------------------------------------------------------------------------

    private static String decimal(double value) {
        // Formats to two decimals with a dot separator, then strips trailing zeros and a bare dot:
        // 2.50 gives "2.5", 3.00 gives "3" and 2.35 stays "2.35".
        return String.format(java.util.Locale.ROOT, "%.2f", value)
                .replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        MotorTools.Kind kind = MotorFuel.kind(stack);
        if (kind == null) {
            return;
        }
        if (kind == MotorTools.Kind.CHAINSAW) {
            // Drops the "Hit Effect: Bleeding" lines from the chainsaw's tooltip.
            event.getToolTip().removeIf(line -> line.getString().equals("§7Hit Effect:")
                    || line.getString().equals(" §9Bleeding"));
        }
        // Only translatable lines with one of the listed keys are removed; literal lines are left
        // alone.
        event.getToolTip().removeIf(line -> line.getContents() instanceof TranslatableContents text
                && SWING_LINES.contains(text.getKey()));
        // The motor's cut stats, scaled by the tool tier's multipliers.
        double multiplier = TieredToolSystem.resolve(stack)
                .map(tool -> tool.tier().entityDamageMultiplier()).orElse(1.0);
        // Both multipliers default to 1.0 when the stack has no tier.
        double block = TieredToolSystem.resolve(stack)
                .map(tool -> tool.tier().suitableBlockMultiplier()).orElse(1.0);
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.motor_cut",
                decimal(MotorTools.entityDamage(kind, multiplier)),
                decimal(MotorTools.blockDamage(kind, block, null)), 300)
                .withStyle(ChatFormatting.DARK_GREEN));
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.motor_reach",
                decimal(2.35), decimal(3.5))
                .withStyle(ChatFormatting.BLUE));
        int fuel = MotorFuel.fuel(stack);
        int capacity = MotorFuel.capacity(stack);
        // Gold while fuel remains, red when it is empty.
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.motor_fuel",
                fuel, capacity, MotorTools.secondsLeft(fuel, capacity))
                .withStyle(fuel > 0 ? ChatFormatting.GOLD : ChatFormatting.RED));
        // The key depends on the kind, so CHAINSAW uses motor_use.chainsaw; the refuel key's
        // current binding is passed in for display.
        event.getToolTip().add(Component.translatable(
                        "tooltip.b7_survival.motor_use." + kind.name().toLowerCase(Locale.ROOT),
                        REFUEL.getTranslatedKeyMessage())
                .withStyle(ChatFormatting.GRAY));
    }

    /** Active in game while a motor tool is held. */
    private enum MotorKeyContext implements IKeyConflictContext {
        INSTANCE;

        @Override
        public boolean isActive() {
            // Active only in game while the local player holds a motor tool.
            return KeyConflictContext.IN_GAME.isActive()
                    && MotorToolClient.heldKind(Minecraft.getInstance().player) != null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            // Conflicts only with itself, so bindings in other contexts may share a key.
            return this == other;
        }
    }

    /**
     * One server-reported state per actor: startTick is on the client tick clock, refuelTicks is
     * the refuel length, contact is the cut target and fuelSlot is the inventory slot of the can.
     */
    private record Observed(MotorStatePayload.State state, long startTick, int refuelTicks,
            @Nullable MotorContact contact, int fuelSlot) {
    }

    public record RunningProperty() implements RangeSelectItemModelProperty {
        public static final MapCodec<RunningProperty> MAP_CODEC = MapCodec.unit(new RunningProperty());

        @Override
        public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
            // Returns frame 0 for non-player owners, for a missing owner and for stacks that are
            // not motor tools.
            if (owner == null || !(owner.asLivingEntity() instanceof Player player)
                    || MotorFuel.kind(stack) == null) {
                return 0;
            }
            Minecraft minecraft = Minecraft.getInstance();
            // Compared by identity; the heldAtTick fallback also matches the local player's stack
            // captured on the last tick.
            boolean held = player.getMainHandItem() == stack
                    || (player == minecraft.player && stack == heldAtTick);
            if (!held) {
                return 0;
            }
            // The local player follows the client-side cut blend, others the server's state.
            boolean loud = player == minecraft.player
                    ? cutBlend > 0.5f
                    : OBSERVED.containsKey(player.getId())
                    && OBSERVED.get(player.getId()).state() == MotorStatePayload.State.CUTTING;
            // The frame is taken from wall-clock milliseconds, so the running animation does not
            // depend on the tick rate.
            return MotorToolAnimationMath.frame(loud, Util.getMillis());
        }

        @Override
        public MapCodec<RunningProperty> type() {
            return MAP_CODEC;
        }
    }
}
