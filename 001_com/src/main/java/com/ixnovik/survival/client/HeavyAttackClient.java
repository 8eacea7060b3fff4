/*
 * Turns Use presses into heavy-attack requests to the server, then plays the server's feedback
 * back as first-person, third-person and camera motion. Physical mouse and key edges and a
 * once-per-tick observation feed a HeavyUseHold, which input() asks before it sends a
 * HeavyAttackRequestPayload. Feedback arrives through accept(): CANCEL, WINDUP, or any other
 * phase, which is handled as the impact. It keeps one Animation per actor id in
 * OBSERVED_ANIMATIONS and, for the local player, also sets the shared animation field and an input
 * lock. tick() advances and expires every Animation, and the render hooks read the same static
 * state each frame; clear() resets it whenever no level is loaded.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.combat.HeavyAttackProfile;
import com.ixnovik.survival.combat.HeavyAttackRules;
import com.ixnovik.survival.combat.HeavyMiningRules;
import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.ixnovik.survival.network.HeavyAttackRequestPayload;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.ixvenia.dtccore.client.ClientBrawlingAttackController;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.event.RenderPlayerEvent;
import de.calsator.neofab.neoforge.client.event.ViewportEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

public final class HeavyAttackClient {
    private static final Set<Identifier> HANDHELD_LANCES = Set.of();

    /**
     * Animations keyed by entity id for every actor, the local player included; entries are
     * removed by CANCEL feedback or once they reach their total length.
     */
    private static final Map<Integer, Animation> OBSERVED_ANIMATIONS = new HashMap<>();
    /**
     * The local player's running animation or null; it is only ever set to an object that was also
     * put into OBSERVED_ANIMATIONS, so the identity checks in accept and tick can tell when the
     * local entry goes away.
     */
    private static Animation animation;
    /**
     * Ticks left during which attack and use triggers are swallowed; tick() counts it down, and
     * accept() only raises it through Math.max, so a shorter later lock never cuts a longer one
     * short.
     */
    private static int inputLockTicks;
    private static final HeavyUseHold USE_HOLD = new HeavyUseHold();
    /**
     * Use state captured by the HIGHEST-priority mouse Pre hook, compared in the LOWEST-priority
     * Post hook with the state after all handlers ran, to detect a toggle flip.
     */
    private static boolean useDownBeforeMouse;
    /**
     * Use state after the last edge or tick; it serves as the before value for keyboard edges,
     * which have no Pre hook recording one.
     */
    private static boolean lastKnownUseDown;

    /**
     * Counters of local WINDUP, impact and CANCEL feedback; they only grow and survive clear(), so
     * comparing two feedbackState snapshots shows which events happened between them.
     */
    private static long localWindupSequence;
    private static long localImpactSequence;
    private static long localCancelSequence;
    /**
     * Phase, style and impact of the most recent local feedback payload; clear() leaves them
     * untouched.
     */
    private static HeavyAttackFeedbackPayload.Phase localFeedbackPhase = HeavyAttackFeedbackPayload.Phase.CANCEL;
    private static HeavyAttackProfile.Style localFeedbackStyle = HeavyAttackProfile.Style.BALANCED;
    private static HeavyAttackFeedbackPayload.Impact localFeedbackImpact = HeavyAttackFeedbackPayload.Impact.NONE;
    /**
     * Set on a new main-hand Use press made without a heavy profile when it targets a managed
     * block; it stays set for the rest of that press so repeat triggers remain canceled.
     */
    private static boolean blockOnlyPress;

    private HeavyAttackClient() {
    }

    /**
     * Registration order matters: input runs at HIGHEST so it can cancel triggers before
     * lower-priority listeners handle them, and the mouse Pre and Post hooks bracket every other
     * handler so the before and after Use states include their changes.
     */
    public static void install(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, HeavyAttackClient::input);
        bus.addListener(EventPriority.HIGHEST, HeavyAttackClient::useMousePre);
        bus.addListener(EventPriority.LOWEST, HeavyAttackClient::useMousePost);
        bus.addListener(EventPriority.LOWEST, HeavyAttackClient::useKeyInput);
        bus.addListener(HeavyAttackClient::tick);
        bus.addListener(HeavyAttackClient::renderPlayer);
        bus.addListener(HeavyAttackClient::cameraAngles);
    }

    /**
     * A CANCEL payload is handled even when no level is loaded; WINDUP starts a fresh Animation at
     * tick 0; any other phase reuses the actor's running animation or builds one already at the
     * end of its wind-up.
     */
    public static void accept(HeavyAttackFeedbackPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean local = minecraft.player != null && minecraft.player.getId() == payload.actorId();
        if (payload.phase() == HeavyAttackFeedbackPayload.Phase.CANCEL) {
            // remove returns null for an unknown actor; if animation is also null the comparison
            // is true and only sets it to null again.
            if (OBSERVED_ANIMATIONS.remove(payload.actorId()) == animation) {
                animation = null;
            }
            if (local) {
                localCancelSequence++;
                rememberLocalFeedback(payload);
            }
            return;
        }
        if (minecraft.level == null) {
            return;
        }
        if (payload.phase() == HeavyAttackFeedbackPayload.Phase.WINDUP) {
            ItemStack item = animationItem(minecraft, payload.actorId(), local);
            Animation created = new Animation(payload.style(), payload.windupTicks(),
                    payload.recoveryTicks(), item);
            OBSERVED_ANIMATIONS.put(payload.actorId(), created);
            if (local) {
                if (payload.style() == HeavyAttackProfile.Style.FIST) {
                    ClientBrawlingAttackController.cancelForHeavyAttack();
                }
                animation = created;
                localWindupSequence++;
                rememberLocalFeedback(payload);
                // Lock attack and use input for the whole wind-up and recovery.
                inputLockTicks = Math.max(inputLockTicks, payload.windupTicks() + payload.recoveryTicks());
            }
            return;
        }

        Animation existing = OBSERVED_ANIMATIONS.get(payload.actorId());
        // A missing animation or a style change is rebuilt with elapsed set to the wind-up length,
        // so playback starts at the strike; with windup 8 and recovery 12 it starts at tick 8 of
        // 20.
        if (existing == null || existing.style != payload.style()) {
            ItemStack item = animationItem(minecraft, payload.actorId(), local);
            existing = new Animation(payload.style(), payload.windupTicks(), payload.recoveryTicks(), item);
            existing.elapsedTicks = payload.windupTicks();
            OBSERVED_ANIMATIONS.put(payload.actorId(), existing);
        }
        // Moves an animation that is still winding up forward to the strike but never moves one
        // backwards; elapsed 5 with windup 8 becomes 8, while elapsed 10 stays 10.
        existing.elapsedTicks = Math.max(existing.elapsedTicks, existing.windupTicks);
        existing.impact = payload.impact();
        // Five ticks of impact pulse; cameraAngles divides by the same length of 5.
        existing.impactPulseTicks = 5;
        if (local) {
            animation = existing;
            localImpactSequence++;
            rememberLocalFeedback(payload);
            // Only the recovery length is locked, since the animation now sits at or past the end
            // of its wind-up.
            inputLockTicks = Math.max(inputLockTicks, existing.recoveryTicks);
        }
    }

    /**
     * Copies the actor's main-hand stack when feedback arrives, so hasFirstPersonPose compares
     * against the item the swing began with; unknown or non-living actors get an empty stack.
     */
    private static ItemStack animationItem(Minecraft minecraft, int actorId, boolean local) {
        if (local) {
            return minecraft.player.getMainHandItem().copy();
        }
        return minecraft.level.getEntity(actorId) instanceof LivingEntity living
                ? living.getMainHandItem().copy() : ItemStack.EMPTY;
    }

    /**
     * Reads animation once so all three animation values come from the same object; with nothing
     * playing, elapsed is -1 and the pulse is 0.
     */
    public static FeedbackState feedbackState() {
        Animation currentAnimation = animation;
        return new FeedbackState(localWindupSequence, localImpactSequence, localCancelSequence,
                localFeedbackPhase, localFeedbackStyle, localFeedbackImpact,
                currentAnimation != null, currentAnimation == null ? -1 : currentAnimation.elapsedTicks,
                currentAnimation == null ? 0 : currentAnimation.impactPulseTicks);
    }

    private static void rememberLocalFeedback(HeavyAttackFeedbackPayload payload) {
        localFeedbackPhase = payload.phase();
        localFeedbackStyle = payload.style();
        localFeedbackImpact = payload.impact();
    }

    /**
     * Resets animation, input-lock and hold state; the feedback counters and the last phase, style
     * and impact are kept.
     */
    public static void clear() {
        animation = null;
        inputLockTicks = 0;
        OBSERVED_ANIMATIONS.clear();
        USE_HOLD.reset();
        blockOnlyPress = false;
    }

    /**
     * Every main-hand Use trigger updates the hold state first, even one that the input lock then
     * cancels, so press tracking stays in step with the physical key.
     */
    private static void input(InputEvent.InteractionKeyMappingTriggered triggered) {
        Minecraft minecraft = Minecraft.getInstance();
        HeavyUseHold.Decision holdDecision = HeavyUseHold.Decision.PASS;
        boolean newHeavyPress = false;
        if (triggered.isUseItem() && triggered.getHand() == InteractionHand.MAIN_HAND && minecraft.player != null) {
            // newPress must be read before onUse, because onUse consumes the release latch.
            newHeavyPress = USE_HOLD.newPress();
            if (newHeavyPress) {
                blockOnlyPress = false;
            }
            holdDecision = USE_HOLD.onUse(minecraft.options.toggleUse().get(),
                    minecraft.player.getMainHandItem().isEmpty());
        }
        // While locked, both attack and use are cancelled without a swing and nothing is sent.
        if (inputLockTicks > 0 && (triggered.isAttack() || triggered.isUseItem())) {
            triggered.setCanceled(true);
            triggered.setSwingHand(false);
            return;
        }
        if (!triggered.isUseItem() || minecraft.player == null || minecraft.level == null
                || minecraft.getConnection() == null || minecraft.gui.screen() != null
                || minecraft.player.isUsingItem() || minecraft.player.isSpectator()
                || DtcSurvivalClient.waterInteractionHand(minecraft) != null) {
            return;
        }
        // resolve yields an Optional profile; an empty one means only the block-only path can take
        // the press.
        var profile = HeavyAttackRules.resolve(minecraft.player.getMainHandItem());
        if (profile.isEmpty()) {
            // Without a heavy profile, only a new press on a managed block is taken over.
            if (newHeavyPress && triggered.getHand() == InteractionHand.MAIN_HAND) {
                blockOnlyPress = managedSecondaryTarget(minecraft);
            }
            // Repeat triggers of a block-only press stay cancelled because blockOnlyPress persists
            // until the next new press, but only the first trigger sends a request.
            if (!blockOnlyPress) {
                return;
            }
            triggered.setCanceled(true);
            triggered.setSwingHand(false);
            if (newHeavyPress && triggered.getHand() == InteractionHand.MAIN_HAND) {
                ClientPacketDistributor.sendToServer(new HeavyAttackRequestPayload());
            }
            return;
        }
        // With a heavy profile, every Use trigger is cancelled whatever its hand, yet only a
        // main-hand one that the hold logic does not suppress sends a request.
        triggered.setCanceled(true);
        triggered.setSwingHand(false);
        // SUPPRESS means an empty-hand trigger in a press that held an item earlier, or a
        // toggle-off click; PASS and FIST both send.
        if (triggered.getHand() == InteractionHand.MAIN_HAND
                && holdDecision != HeavyUseHold.Decision.SUPPRESS) {
            if (profile.orElseThrow().style() == HeavyAttackProfile.Style.FIST) {
                ClientBrawlingAttackController.cancelForHeavyAttack();
            }
            ClientPacketDistributor.sendToServer(new HeavyAttackRequestPayload());
        }
    }

    private static void useMousePre(InputEvent.MouseButton.Pre event) {
        KeyMapping use = Minecraft.getInstance().options.keyUse;
        if (isUseMouse(use, event.getButton())) {
            useDownBeforeMouse = use.isDown();
        }
    }

    private static void useMousePost(InputEvent.MouseButton.Post event) {
        if (isUseMouse(Minecraft.getInstance().options.keyUse, event.getButton())) {
            useEdge(event.getAction(), useDownBeforeMouse);
        }
    }

    private static void useKeyInput(InputEvent.Key event) {
        KeyMapping use = Minecraft.getInstance().options.keyUse;
        InputConstants.Key key = use.getKey();
        // A binding stored as a key code matches on the key; one stored as a scan code matches on
        // the scan code.
        boolean matches = key.getType() == InputConstants.Type.KEYSYM
                && key.getValue() == event.getKey()
                || key.getType() == InputConstants.Type.SCANCODE
                && key.getValue() == event.getScanCode();
        if (matches) {
            useEdge(event.getAction(), lastKnownUseDown);
        }
    }

    private static boolean isUseMouse(KeyMapping use, int button) {
        InputConstants.Key key = use.getKey();
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    /**
     * A release ends the hold only in hold mode; a press counts as a toggle click only in toggle
     * mode and only when the vanilla Use state flipped, so before down and after up is the off
     * click. Any other action just refreshes lastKnownUseDown.
     */
    private static void useEdge(int action, boolean beforeDown) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean toggle = minecraft.options.toggleUse().get();
        boolean afterDown = minecraft.options.keyUse.isDown();
        if (action == GLFW.GLFW_RELEASE) {
            USE_HOLD.physicalRelease(toggle);
        } else if (action == GLFW.GLFW_PRESS) {
            if (toggle && beforeDown != afterDown) {
                USE_HOLD.toggled(afterDown);
            }
        }
        // Remember the resulting state so the next edge can detect a toggle.
        lastKnownUseDown = afterDown;
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            clear();
        } else {
            // Observe the resulting Use state once per tick.
            USE_HOLD.observe(minecraft.options.keyUse.isDown(),
                    minecraft.gui.screen() == null && minecraft.isWindowActive(),
                    minecraft.options.toggleUse().get());
            lastKnownUseDown = minecraft.options.keyUse.isDown();
            if (inputLockTicks > 0) {
                inputLockTicks--;
            }
            // The iterator allows finished entries to be removed mid-loop; an animation with
            // windup 8 and recovery 12 is removed on the tick its elapsed reaches 20.
            for (var iterator = OBSERVED_ANIMATIONS.entrySet().iterator(); iterator.hasNext();) {
                Animation observed = iterator.next().getValue();
                observed.elapsedTicks++;
                if (observed.impactPulseTicks > 0) {
                    observed.impactPulseTicks--;
                }
                if (observed.elapsedTicks >= observed.totalTicks()) {
                    // Dropping the local reference stops the first-person and camera hooks from
                    // posing.
                    if (observed == animation) {
                        animation = null;
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Only the main hand qualifies, and only while it holds the same item as the one captured at
     * the start, so swapping items mid-swing drops the heavy pose.
     */
    public static boolean hasFirstPersonPose(InteractionHand hand, ItemStack stack) {
        Animation current = animation;
        return current != null && hand == InteractionHand.MAIN_HAND
                && ItemStack.isSameItem(current.item, stack);
    }

    /**
     * Samples the pose at elapsed plus partialTick for smooth frames; thrust animations use the
     * thrust curve, all others the curve for their style.
     */
    public static void applyFirstPersonPose(PoseStack pose, float partialTick, float attackValue) {
        Animation current = animation;
        if (current == null) {
            return;
        }

        // side is 1 for a right main arm and -1 for a left one, mirroring the X pivot.
        float side = handSide();
        float ticks = current.elapsedTicks + partialTick;
        HeavyAttackAnimationMath.Pose transform = current.thrust
                ? HeavyAttackAnimationMath.thrustPose(side, ticks, current.windupTicks, current.recoveryTicks,
                        current.nativeSpearGrip)
                : HeavyAttackAnimationMath.pose(current.style, side, ticks, current.windupTicks,
                        current.recoveryTicks);

        // Rotate around a pivot near the held item.
        float pivotX = side * (current.style == HeavyAttackProfile.Style.FIST ? 0.64F : 0.56F);
        // The pivot drops as attackValue grows: a non-fist style at attackValue 0.5 gives -0.52 -
        // 0.30 = -0.82.
        float pivotY = (current.style == HeavyAttackProfile.Style.FIST ? -0.60F : -0.52F) - 0.60F * attackValue;
        float pivotZ = -0.72F;
        pose.translate(transform.x() + pivotX, transform.y() + pivotY, transform.z() + pivotZ);
        // Fist rotates pitch before yaw, other styles yaw before pitch; since each mulPose
        // composes onto the stack, swapping the order changes the final orientation.
        if (current.style == HeavyAttackProfile.Style.FIST) {
            pose.mulPose(Axis.XP.rotationDegrees(transform.pitch()));
            pose.mulPose(Axis.YP.rotationDegrees(transform.yaw()));
            pose.mulPose(Axis.ZP.rotationDegrees(transform.roll()));
        } else {
            pose.mulPose(Axis.YP.rotationDegrees(transform.yaw()));
            pose.mulPose(Axis.XP.rotationDegrees(transform.pitch()));
            pose.mulPose(Axis.ZP.rotationDegrees(transform.roll()));
        }
        // Only the pivot offset is undone, so the rotations turn about the pivot while the
        // animated translation remains.
        pose.translate(-pivotX, -pivotY, -pivotZ);
    }

    /**
     * Poses any rendered player that has an observed animation, the local player included, looked
     * up by the render state's entity id.
     */
    private static void renderPlayer(RenderPlayerEvent.Pre<?> event) {
        Animation current = OBSERVED_ANIMATIONS.get(event.getRenderState().id);
        if (current == null) {
            return;
        }
        float side = event.getRenderState().mainArm == HumanoidArm.LEFT ? -1.0F : 1.0F;
        var pose = HeavyAttackAnimationMath.observerPose(current.style, side,
                current.elapsedTicks + event.getPartialTick(), current.windupTicks, current.recoveryTicks);
        // Sets the attack arm to the main arm and picks STAB for thrusts and fists, WHACK
        // otherwise, so the vanilla arm swing follows the animation's attackTime.
        event.getRenderState().attackArm = event.getRenderState().mainArm;
        event.getRenderState().swingAnimationType = current.thrust
                || current.style == HeavyAttackProfile.Style.FIST
                ? SwingAnimationType.STAB : SwingAnimationType.WHACK;
        event.getRenderState().attackTime = pose.attackTime();
        event.getPoseStack().translate(pose.x(), pose.y(), pose.z());
        event.getPoseStack().mulPose(Axis.YP.rotationDegrees(pose.yaw()));
        event.getPoseStack().mulPose(Axis.XP.rotationDegrees(pose.pitch()));
        event.getPoseStack().mulPose(Axis.ZP.rotationDegrees(pose.roll()));
    }

    private static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Animation current = animation;
        Minecraft minecraft = Minecraft.getInstance();
        if (current == null || current.impactPulseTicks <= 0
                || minecraft.options.getCameraType() != CameraType.FIRST_PERSON) {
            return;
        }
        // Progress runs 0 to 5 over the pulse: 5 ticks left at partialTick 0 gives 0, and 3 left
        // at 0.5 gives 2.5; sin of pi times progress over 5 then peaks at 1 halfway and returns to
        // 0.
        float pulse = 5.0F - current.impactPulseTicks + (float) event.getPartialTick();
        pulse = (float) Math.sin(Math.PI * Mth.clamp(pulse / 5.0F, 0.0F, 1.0F));
        float impactMagnitude = switch (current.impact) {
            case ENTITY -> 1.0F;
            case BLOCK -> 0.72F;
            case MISS, NONE -> 0.0F;
        };
        // IMPACT style scales the kick by 1.25, so an entity hit peaks at 0.25 * 1 * 1.25 = 0.3125
        // added pitch.
        float style = current.style == HeavyAttackProfile.Style.IMPACT ? 1.25F : 1.0F;
        // Small pitch kick on impact.
        event.setPitch(event.getPitch() + 0.25F * (pulse * impactMagnitude * style));
    }

    private static float handSide() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.getMainArm() == HumanoidArm.LEFT ? -1.0F : 1.0F;
    }

    /**
     * True only when the crosshair is on a block that HeavyMiningRules manages for the main-hand
     * item, the player is free to act, and the server has registered the request channel, so a
     * request only goes to a server that accepts it.
     */
    public static boolean managedSecondaryTarget(Minecraft minecraft) {
        return minecraft.player != null && minecraft.level != null
                && minecraft.getConnection() != null && minecraft.gui.screen() == null
                && !minecraft.player.isSpectator() && !minecraft.player.isUsingItem()
                && NetworkRegistry.hasChannel(minecraft.getConnection(), HeavyAttackRequestPayload.TYPE.id())
                && DtcSurvivalClient.waterInteractionHand(minecraft) == null
                && minecraft.hitResult instanceof BlockHitResult result
                && HeavyMiningRules.managedBlock(minecraft.player, result,
                        minecraft.player.getMainHandItem());
    }

    /**
     * One actor's heavy swing: timing and item fixed at creation, plus elapsed ticks and an impact
     * pulse that tick() and accept() change.
     */
    private static final class Animation {
        private final HeavyAttackProfile.Style style;
        private final int windupTicks;
        private final int recoveryTicks;
        private final ItemStack item;
        private final boolean thrust;
        private final boolean nativeSpearGrip;
        private int elapsedTicks;
        private int impactPulseTicks;
        private HeavyAttackFeedbackPayload.Impact impact = HeavyAttackFeedbackPayload.Impact.NONE;

        private Animation(HeavyAttackProfile.Style style, int windupTicks, int recoveryTicks, ItemStack item) {
            this.style = style;
            // Both lengths are clamped to at least 1, so even zero or negative payload values give
            // an animation lasting at least two ticks.
            this.windupTicks = Math.max(1, windupTicks);
            this.recoveryTicks = Math.max(1, recoveryTicks);
            this.item = item;
            // Only BLADE style can thrust, when the item overrides native air use or its registry
            // id is in HANDHELD_LANCES.
            this.thrust = style == HeavyAttackProfile.Style.BLADE
                    && (HeavyAttackRules.overridesNativeAirUse(item)
                            || HANDHELD_LANCES.contains(BuiltInRegistries.ITEM.getKey(item.getItem())));
            // Thrust items from the minecraft namespace are marked so the thrust pose can use
            // their native grip.
            this.nativeSpearGrip = thrust
                    && BuiltInRegistries.ITEM.getKey(item.getItem()).getNamespace().equals("minecraft");
        }

        private int totalTicks() {
            return windupTicks + recoveryTicks;
        }
    }

    public record FeedbackState(
            long windups,
            long impacts,
            long cancels,
            HeavyAttackFeedbackPayload.Phase phase,
            HeavyAttackProfile.Style style,
            HeavyAttackFeedbackPayload.Impact impact,
            boolean animationActive,
            int animationElapsedTicks,
            int animationImpactPulseTicks) {
    }

}
