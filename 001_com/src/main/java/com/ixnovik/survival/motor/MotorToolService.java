/*
 * Runs held motor tools on the server. The public throttle and refuel entry points open one
 * Session per player. The server tick then advances that session: it either finishes a timed
 * refuel or fires repeated cuts at a living entity or a block while fuel lasts. Each cut runs
 * inside a thread-local CutFrame, so the knockback and incoming-damage listeners can recognise the
 * tool's own hit. Nearly every step re-checks, through Owner.current/terminal and identity
 * comparisons of the held stack, selected slot and session map entry, that nothing changed since
 * the step began; if something did, it aborts without side effects. Display state goes to the
 * owner and trackers as MotorStatePayload, and only when the shown state or contact actually
 * changes.
 */
package com.ixnovik.survival.motor;

import com.ixnovik.survival.combat.HeavyAttackService;
import com.ixnovik.survival.network.MotorStatePayload;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.registry.ModSounds;
import com.ixnovik.survival.specialbook.FieldBookRules;
import com.ixnovik.survival.specialbook.SpecialBookData;
import com.ixnovik.survival.specialbook.SpecialBookEffectChannel;
import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.SpecialBookEffects;
import com.ixnovik.survival.specialbook.SpecialBookRuntimeStatus;
import com.ixnovik.survival.util.ComponentPatchView;
import com.ixnovik.survival.weaponmod.ToolBreakage;
import com.ixnovik.survival.weaponmod.WeaponModRules;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingKnockBackEvent;
import de.calsator.neofab.neoforge.event.entity.player.AttackEntityEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.level.BlockDropsEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.zusatz.Zusatz;
import de.ixvenia.dtccore.api.BlockDamageBookApi;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.BlockDamageProfiles;
import de.ixvenia.dtccore.blockhp.BlockHpProfile;
import de.ixvenia.dtccore.blockhp.BlockHpProfiles;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.combat.CombatDeviceRules;
import de.ixvenia.dtccore.combat.MeleeCadenceService;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.DemoMode;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Static-only service; all mutable state lives in the two maps and the thread-local frame, and is
 * touched only from the server thread, which usable() enforces at every entry point.
 */
public final class MotorToolService {
    /**
     * One live session per player UUID. Many checks compare SESSIONS.get(id) with a session
     * reference held earlier, to detect that the entry was replaced or removed during nested
     * calls.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Game tick at which this player's next cut may fire. It outlives the session, so releasing
     * and re-engaging the throttle cannot cut early; throttle clamps the stored value to at most 4
     * ticks ahead of now.
     */
    private static final Map<UUID, Double> NEXT_CUT = new HashMap<>();
    // Set only while a single cut is being resolved on the server thread.
    private static final ThreadLocal<CutFrame> FRAME = new ThreadLocal<>();

    /**
     * Post-attack invulnerability given to a target after a motor hit, so the target is not
     * shielded for long against the following cuts.
     */
    static final int CUT_INVULNERABILITY_TICKS = 1;
    /**
     * Durability points per successful wear roll; CutFrame.afterWear accepts a damage change of at
     * most this much.
     */
    static final int WEAR_POINTS = 1;
    static final double REACH_TOLERANCE = 0.01;
    /**
     * Id of the attack-speed modifier that tempoShare looks for; the remote-support bonus counts
     * only when a modifier with this id carries exactly the expected amount.
     */
    static final Identifier COMBAT_DEVICES_TEMPO =
            Identifier.fromNamespaceAndPath("b7_core", "skill_cadence/remote_support");
    /**
     * Client server and player-list classes are named by string, so this class never links against
     * client-only types; vanillaClass compares them by name.
     */
    private static final String INTEGRATED_SERVER =
            "net.minecraft.client.server.IntegratedServer";
    private static final String INTEGRATED_PLAYER_LIST =
            "net.minecraft.client.server.IntegratedPlayerList";
    /**
     * Class of the entry set returned for an empty patch; patch() refuses any entry set of another
     * class.
     */
    private static final Class<?> PATCH_ENTRIES =
            ComponentPatchView.entries(DataComponentPatch.EMPTY).getClass();
    private static final Class<?> NO_PATCH_ENTRIES =
            ComponentPatchView.entries(DataComponentPatch.EMPTY).getClass();

    /**
     * Not instantiable.
     */
    private MotorToolService() {}

    /**
     * HIGHEST priority lets the attack, left-click and knockback handlers cancel before other
     * listeners act. The incoming-damage handler runs at LOWEST, so its invulnerability override
     * comes after other listeners have adjusted the event.
     */
    public static void install(IEventBus bus) {
        Bruecke.addListener(bus, EventPriority.HIGHEST, MotorToolService::attackEntity,
                AttackEntityEvent.class);
        Bruecke.addListener(bus, EventPriority.HIGHEST, MotorToolService::leftClickBlock,
                PlayerInteractEvent.LeftClickBlock.class);
        Bruecke.addListener(bus, EventPriority.HIGHEST, MotorToolService::knockBack,
                LivingKnockBackEvent.class);
        Bruecke.addListener(bus, EventPriority.LOWEST, MotorToolService::ownCutCooldown,
                LivingIncomingDamageEvent.class);
        Bruecke.addListener(bus, EventPriority.HIGHEST, MotorHarvest::drops, BlockDropsEvent.class);
        Bruecke.addListener(bus, MotorToolService::serverTick, ServerTickEvent.Post.class);
        Bruecke.addListener(bus, MotorToolService::startTracking, PlayerEvent.StartTracking.class);
        // On logout, the player's own cut time is dropped, then any other entry whose UUID
        // resolves to the same player object, and then the session is discarded with an IDLE
        // payload if needed.
        Bruecke.addListener(bus, event -> {
            NEXT_CUT.remove(event.getEntity().getUUID());
            MinecraftServer server = event.getEntity().level().getServer();
            if (server != null) {
                NEXT_CUT.keySet().removeIf(id -> server.getPlayerList()
                        .getPlayer(id) == event.getEntity());
            }
            forget(event.getEntity().getUUID());
        }, PlayerEvent.PlayerLoggedOutEvent.class);
        // Clone, respawn and dimension change replace the player object or its level, which an
        // Owner captured, so the old session is dropped; a later throttle call builds a fresh
        // Owner.
        Bruecke.addListener(bus, event -> forget(event.getEntity().getUUID()),
                PlayerEvent.Clone.class);
        Bruecke.addListener(bus, event -> forget(event.getEntity().getUUID()),
                PlayerEvent.PlayerRespawnEvent.class);
        Bruecke.addListener(bus, event -> forget(event.getEntity().getUUID()),
                PlayerEvent.PlayerChangedDimensionEvent.class);
        // Server stop clears both maps outright; no payloads are sent because the players are
        // gone.
        Bruecke.addListener(bus, event -> { SESSIONS.clear(); NEXT_CUT.clear(); },
                ServerStoppedEvent.class);
    }

    /**
     * Vanilla melee with a motor tool against living targets is cancelled; entity damage from
     * these tools comes only from runCut.
     */
    private static void attackEntity(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof LivingEntity
                && MotorFuel.kind(player.getMainHandItem()) != null) {
            event.setCanceled(true);
        }
    }

    /**
     * Block left-clicks with a motor tool are cancelled unless the action is ABORT or
     * HeavyAttackService accepts the event, so blocks are worked only through cutBlock.
     */
    private static void leftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player
                && MotorFuel.kind(player.getMainHandItem()) != null
                && event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.ABORT
                && !HeavyAttackService.explicitMiningValidation(event)) {
            event.setCanceled(true);
        }
    }

    /**
     * Suppresses knockback only for the entity currently being hurt by this thread's cut;
     * frame.target is non-null only inside cutEntity's hurtServer call.
     */
    private static void knockBack(LivingKnockBackEvent event) {
        CutFrame frame = FRAME.get();
        if (frame != null && frame.target != null && frame.target == event.getEntity()) {
            event.setCanceled(true);
        }
    }

    /**
     * Acts once per frame, on the first incoming-damage event whose entity and source are exactly
     * this cut's target and source. cooldownSet keeps repeated events within the same cut from
     * being handled again.
     */
    private static void ownCutCooldown(LivingIncomingDamageEvent event) {
        CutFrame frame = FRAME.get();
        if (frame == null || frame.cooldownSet
                || !frame.ownHit(event.getEntity(), event.getSource())) {
            return;
        }
        frame.cooldownSet = true;
        // The shortened invulnerability applies only while the frame is still terminal, meaning
        // the same player, tick, slot and stack.
        if (frame.terminal()) {
            event.getContainer().setPostAttackInvulnerabilityTicks(CUT_INVULNERABILITY_TICKS);
        }
    }

    /**
     * True only while this player's cut is resolving on the calling thread, so other code can tell
     * motor hits apart from ordinary ones.
     */
    public static boolean isCutting(ServerPlayer player) {
        CutFrame frame = FRAME.get();
        return player != null && frame != null && frame.owner.player() == player;
    }

    /**
     * Returns the player's session unless its captured Owner belongs to another player object or
     * is stale. A stale session is discarded, IDLE is sent if needed, and null is returned, so
     * callers build a new Owner.
     */
    private static @Nullable Session session(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session != null && (session.owner.player() != player || !session.owner.current())) {
            discard(session);
            return null;
        }
        return session;
    }

    /**
     * Engage or release of the throttle. Release stops an active cut session, or turns an EMPTY
     * display back to IDLE. Engage validates the player and tool, and then starts CUTTING or shows
     * EMPTY.
     */
    public static void throttle(ServerPlayer player, boolean engaged) {
        // Exact class match; subclasses of ServerPlayer are ignored by every entry point.
        if (player.getClass() != ServerPlayer.class) return;
        // The player's tick count, captured first; Owner.terminal compares against it, so
        // validation and start must happen within the same player tick.
        int local = player.tickCount;
        if (!engaged) {
            Session session = session(player);
            if (session != null && session.throttle) {
                stop(session, MotorStatePayload.State.IDLE);
            } else if (session != null && session.shown == MotorStatePayload.State.EMPTY) {
                show(session, MotorStatePayload.State.IDLE, 0, -1);
            }
            return;
        }
        if (!usable(player)) return;
        ItemStack tool = player.getMainHandItem();
        MotorTools.Kind kind = MotorFuel.kind(tool);
        // Only a single-item stack can be driven, so fuel and identity checks refer to exactly one
        // tool.
        if (kind == null || tool.getCount() != 1) return;
        Session session = session(player);
        Owner owner = session != null ? session.owner : Owner.of(player);
        if (owner == null) return;
        // A broken tool only notifies the player; no session is created.
        if (ToolBreakage.broken(tool)) { ToolBreakage.notifyBroken(player); return; }
        // Engaging while a refuel runs or while already throttling does nothing.
        if (session != null && (session.refuel != null || session.throttle)) return;
        // Creative players with instabuild never need fuel.
        boolean empty = !infinite(player) && MotorFuel.fuel(tool) <= 0;
        int slot = owner.inventory().getSelectedSlot();
        long now = player.level().getGameTime();
        Double next = NEXT_CUT.get(owner.id());
        // Final revalidation after the lookups: same player, tick, slot and held stack, and the
        // session map entry and session state unchanged; otherwise nothing is created.
        if (!owner.terminal(slot, tool, local)
                || SESSIONS.get(owner.id()) != session
                || session != null && (session.refuel != null || session.throttle)) {
            return;
        }
        if (session == null) {
            session = new Session(owner);
            SESSIONS.put(owner.id(), session);
        }
        // With an empty tank, the session stays in EMPTY display. The sound and message fire only
        // on the transition into EMPTY, and a later release turns it IDLE.
        if (empty) {
            if (session.shown != MotorStatePayload.State.EMPTY) {
                show(session, MotorStatePayload.State.EMPTY, 0, -1);
                cue(player, kind, ModSounds.MotorCue.EMPTY_START, 0.8F);
                player.sendOverlayMessage(Component.translatable("motor.b7_survival.empty"));
            }
            return;
        }
        session.throttle = true;
        session.slot = slot;
        session.tool = tool;
        // Resumes from the remembered time, but never earlier than now and never more than 4 ticks
        // ahead. Example: next 105.5, now 100 gives min(105.5, 104) = 104, then max(100, 104) =
        // 104. A missing or non-finite value gives now.
        session.nextCut = next != null && Double.isFinite(next)
                ? Math.max(now, Math.min(next, now + 4L))
                : now;
        // Starts a fresh contact debounce for the new run.
        session.contact = null; session.candidate = null; session.misses = 0;
        show(session, MotorStatePayload.State.CUTTING, 0, -1);
    }

    /**
     * Starts a refuel lasting 82 game ticks, using fuel that MotorFuel.find locates in the
     * inventory for the selected slot; completion happens in serverTick.
     */
    public static void refuel(ServerPlayer player) {
        if (player.getClass() != ServerPlayer.class) return;
        int local = player.tickCount;
        if (!usable(player)) return;
        ItemStack tool = player.getMainHandItem();
        if (MotorFuel.kind(tool) == null || tool.getCount() != 1) return;
        Session session = session(player);
        // A refuel already in progress is left alone; a cutting session is switched to refuelling
        // below.
        if (session != null && session.refuel != null) return;
        Owner owner = session != null ? session.owner : Owner.of(player);
        if (owner == null) return;
        // A tank that MotorTools.mayRefuel rejects reports full and starts nothing.
        if (!MotorTools.mayRefuel(MotorFuel.fuel(tool), MotorFuel.capacity(tool))) {
            player.sendOverlayMessage(Component.translatable("motor.b7_survival.tank_full"));
            return;
        }
        int slot = owner.inventory().getSelectedSlot();
        MotorFuel.Found found = MotorFuel.find(owner.inventory(), slot);
        if (found == null) {
            player.sendOverlayMessage(Component.translatable("motor.b7_survival.no_gasoline"));
            return;
        }
        ItemStack fuel = owner.inventory().getItem(found.slot());
        // Copies of tool and fuel are stored, so refuelCurrent can detect any content change with
        // ItemStack.matches. The live references detect a swap of the stack object.
        Refuel refuel = new Refuel(slot, tool, tool.copy(),
                found.slot(), fuel, fuel.copy(), found.source(),
                player.level().getGameTime() + 82L);
        // Revalidates that the player state is unchanged, that the fuel slot still holds the very
        // same stack object, and that no other refuel was registered meanwhile.
        if (!owner.terminal(slot, tool, local) || owner.inventory().getItem(found.slot()) != fuel
                || SESSIONS.get(owner.id()) != session
                || session != null && session.refuel != null) return;
        if (session == null) {
            session = new Session(owner);
            SESSIONS.put(owner.id(), session);
        }
        // Refuelling replaces cutting. throttle is cleared without stop(), and serverTick checks
        // refuel before throttle.
        session.throttle = false;
        session.refuel = refuel;
        // The duration and the fuel slot go to clients only for the REFUELLING state, so they can
        // show progress.
        show(session, MotorStatePayload.State.REFUELLING,
                82, found.slot());
    }

    /**
     * Iterates over a copy because complete, stop and discard change SESSIONS. Entries replaced
     * earlier in the same pass are skipped through the identity check.
     */
    private static void serverTick(ServerTickEvent.Post event) {
        for (Map.Entry<UUID, Session> entry : new ArrayList<>(SESSIONS.entrySet())) {
            Session session = entry.getValue();
            if (SESSIONS.get(entry.getKey()) != session) continue;
            // Tick count of the captured player, used by terminal checks during this pass.
            int local = session.owner.player().tickCount;
            ServerPlayer player = event.getServer().getPlayerList()
                    .getPlayer(entry.getKey());
            // A session whose player left, was replaced, or no longer matches its Owner is
            // discarded.
            if (player == null || player != session.owner.player() || !session.owner.current()) {
                discard(session); continue;
            }
            long now = player.level().getGameTime();
            if (session.refuel != null) {
                Refuel refuel = session.refuel;
                // At doneTick, complete always runs and validates everything itself. Before that,
                // any change to the tool, the fuel or the player cancels the refuel right away.
                if (now >= refuel.doneTick()) {
                    session.refuel = null; complete(player, session, refuel, local);
                } else if (!refuelCurrent(player, refuel)) {
                    session.refuel = null; show(session, MotorStatePayload.State.IDLE, 0, -1);
                    player.sendOverlayMessage(Component.translatable("motor.b7_survival.refuel_cancelled"));
                }
            } else if (session.throttle) {
                // Cutting stops if the player switched slot, swapped the held stack, or the held
                // stack is no longer a motor tool. A cut fires only once the scheduled tick has
                // been reached.
                if (!throttleCurrent(player, session)) stop(session, MotorStatePayload.State.IDLE);
                else if (now >= session.nextCut) {
                    ItemStack tool = session.tool;
                    MotorTools.Kind kind = MotorFuel.kind(tool);
                    if (ToolBreakage.broken(tool)) {
                        stop(session, MotorStatePayload.State.IDLE);
                        ToolBreakage.notifyBroken(player);
                    } else if (!infinite(player) && MotorFuel.fuel(tool) <= 0) {
                        stop(session, MotorStatePayload.State.EMPTY);
                        cue(player, kind, ModSounds.MotorCue.FUEL_OUT, 0.9F);
                        player.sendOverlayMessage(Component.translatable("motor.b7_survival.empty"));
                    } else runCut(player, session, tool, kind, now, local);
                }
            }
            // Sessions with nothing running and an IDLE display are dropped here; EMPTY sessions
            // stay until release.
            if (SESSIONS.get(entry.getKey()) == session && !session.throttle
                    && session.refuel == null && session.shown == MotorStatePayload.State.IDLE) {
                SESSIONS.remove(entry.getKey(), session);
            }
        }
    }

    /**
     * Finishes a refuel. It asks MotorFuel for a plan, checks that the plan only reduces the fuel
     * stack count and that neither stack changed, commits if all holds, and always ends in IDLE
     * with a success or cancel message.
     */
    private static void complete(ServerPlayer player, Session session, Refuel refuel,
            int local) {
        // Component patches are flattened before planning; samePatch later requires the very same
        // component objects, so any change to a patch during planning cancels the refuel.
        Object[] toolPatch = census(refuel.tool());
        Object[] fuelPatch = census(refuel.fuel());
        int capacity = MotorFuel.capacity(refuel.tool());
        MotorFuel.Plan plan = MotorFuel.plan(refuel.fuel(), refuel.source(),
                MotorFuel.fuel(refuel.tool()), capacity);
        DataComponentType<Integer> type = ModDataComponents.MOTOR_FUEL.get();
        // Without a plan, fuelAfter is 0, but valid is then false, so nothing is written.
        Integer fuelAfter = plan == null ? 0 : MotorTools.clampFuel(plan.fuelAfter(), capacity);
        ItemStack remainder = plan == null ? ItemStack.EMPTY : plan.remainder();
        int count = remainder.getCount();
        // The expected remainder is the original fuel stack at the plan's count. Example: 5 cans
        // with a remainder of 4 matches when only the count differs, and 4 < 5 holds; a remainder
        // of 5 or a changed item fails.
        ItemStack expected = refuel.fuel().copy();
        boolean hasFuel = !expected.isEmpty();
        if (hasFuel) expected.setCount(count);
        boolean valid = plan != null && hasFuel && count < refuel.fuel().getCount()
                && ItemStack.matches(expected, remainder) && refuelCurrent(player, refuel);
        Owner owner = session.owner;
        var inventory = owner.inventory();
        ItemStack tool = refuel.tool();
        ItemStack fuel = refuel.fuel();
        int fuelSlot = refuel.fuelSlot();
        // session.refuel is null here because serverTick cleared it before calling. A new refuel
        // registered during planning makes this false.
        valid = valid && owner.terminal(refuel.toolSlot(), tool, local)
                && inventory.getItem(fuelSlot) == fuel
                && SESSIONS.get(owner.id()) == session
                && session.refuel == null && samePatch(tool, toolPatch)
                && tool.getCount() == 1
                && samePatch(fuel, fuelPatch)
                && fuel.getCount() == refuel.fuelCopy().getCount();
        // The session is marked IDLE before the commit, and the payload is sent only if it is
        // still IDLE afterwards, so a state set during commitRefuel is not overwritten.
        boolean shouldSend = mark(session, MotorStatePayload.State.IDLE);
        if (valid) {
            MotorFuel.commitRefuel(inventory, tool, fuel, count, fuelAfter);
            inventory.setChanged();
        }
        if (shouldSend && session.shown == MotorStatePayload.State.IDLE) {
            send(session, MotorStatePayload.State.IDLE, 0, -1);
        }
        player.sendOverlayMessage(Component.translatable(valid
                ? "motor.b7_survival.refuelled"
                : "motor.b7_survival.refuel_cancelled"));
    }

    /**
     * Performs one cut. The FRAME check blocks a nested cut on this thread while another is
     * resolving.
     */
    private static void runCut(ServerPlayer player, Session session, ItemStack tool,
            MotorTools.Kind kind, long now, int local) {
        if (FRAME.get() != null) return;
        boolean creative = infinite(player);
        DataComponentType<Integer> type = ModDataComponents.MOTOR_FUEL.get();
        // Fuel after this cut is computed up front. toolCopy receives the same value, so
        // CutFrame.current compares against the stack as it will look after the debit.
        Integer fuel = MotorTools.afterCut(MotorFuel.fuel(tool), MotorFuel.capacity(tool));
        double base = MotorTools.cutBase(session.nextCut, now);
        CutFrame frame = new CutFrame(session.owner, session.slot, tool, kind, local);
        if (!creative && frame.toolCopy != ItemStack.EMPTY) frame.toolCopy.set(type, fuel);
        // Revalidated after building the frame: same tick, slot and stack, and still the
        // throttling session in the map.
        if (!session.owner.terminal(session.slot, tool, local)
                || SESSIONS.get(session.owner.id()) != session
                || !session.throttle || session.refuel != null) return;
        // The base interval is scheduled before the cut, so a cut that aborts partway still waits
        // a full interval. A valid tempo bonus later shortens the interval from the same base.
        session.nextCut = base + MotorTools.cutInterval(0.0);
        NEXT_CUT.put(session.owner.id(), session.nextCut);
        FRAME.set(frame);
        try {
            // Fuel is debited before the cut resolves and stays debited even when the cut misses.
            if (!creative) tool.set(type, fuel);
            Cut cut = cut(frame);
            // Once the frame is no longer current, neither wear, tempo nor contact is applied.
            if (!frame.current()) return;
            if (cut.impact() != Impact.MISS) {
                int before = tool.getDamageValue();
                wear(frame, player, tool);
                // afterWear stops the cut if anything other than a small durability increase
                // changed on the tool.
                if (!frame.afterWear(before)) return;
            }
            if (!sessionCurrent(session, frame)) return;
            // The bonus interval replaces the base only if every source that paid for it is still
            // valid.
            if (cut.tempo().current(session.owner)) {
                session.nextCut = base + MotorTools.cutInterval(cut.tempo().share());
                NEXT_CUT.put(session.owner.id(), session.nextCut);
            }
            contact(session, cut.contact());
        } finally {
            FRAME.remove();
        }
    }

    /**
     * True when the map still holds this session, with the same Owner, throttle on, and the
     * frame's slot and stack, and the frame is still terminal.
     */
    private static boolean sessionCurrent(Session session, CutFrame frame) {
        return SESSIONS.get(frame.owner.id()) == session
                && session.owner == frame.owner
                && session.throttle && session.slot == frame.slot
                && session.tool == frame.tool && frame.terminal();
    }

    /**
     * A 3.5-block outline ray finds blocks. The entity search range is min(2.35, distance to the
     * hit block), so entities behind a block are not cut. Example: block hit at 1.8 gives range
     * 1.8; no block gives 2.35.
     */
    private static Cut cut(CutFrame frame) {
        ServerPlayer player = frame.owner.player();
        ServerLevel level = frame.owner.level();
        Vec3 eye = player.getEyePosition();
        Vec3 view = player.getViewVector(1F);
        BlockHitResult block = level.clip(new ClipContext(eye,
                eye.add(view.scale(3.5D)), ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        double range = Math.min(2.35D, block.getType() == HitResult.Type.MISS
                ? 3.5D : eye.distanceTo(block.getLocation()));
        // Candidate box: the player's box stretched along the view by the range, then grown by one
        // block on every side.
        AABB scan = player.getBoundingBox().expandTowards(view.scale(range)).inflate(1D);
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(player, eye,
                eye.add(view.scale(range)), scan,
                candidate -> cuttable(player, candidate), range * range);
        // An entity hit takes precedence over a block.
        if (entity != null && entity.getEntity() instanceof LivingEntity target) {
            return cutEntity(frame, level, target);
        }
        if (block.getType() == HitResult.Type.BLOCK) {
            MotorContact contact = cutBlock(frame, level, block.getBlockPos());
            // Block cuts carry PaidTempo.NONE, so only entity hits can shorten the cut interval.
            if (contact != null) return new Cut(Impact.BLOCK, contact, PaidTempo.NONE);
        }
        return Cut.MISS;
    }

    /**
     * Only living, pickable, non-spectator entities other than the shooter qualify, and other
     * players only if the shooter may harm them.
     */
    private static boolean cuttable(ServerPlayer shooter, Entity candidate) {
        return candidate != shooter && candidate instanceof LivingEntity entity
                && entity.isAlive() && entity.isPickable() && !entity.isSpectator()
                && (!(entity instanceof Player other) || shooter.canHarmPlayer(other));
    }

    /**
     * Computes damage from the tool kind, tier and an optional remote-support rank bonus. It
     * re-checks the quote, reach and stack, and then hurts the target inside the frame, so the
     * listeners can identify the hit.
     */
    private static Cut cutEntity(CutFrame frame, ServerLevel level, LivingEntity target) {
        ServerPlayer player = frame.owner.player();
        ItemStack tool = frame.tool;
        // The witness is taken before the rank lookup; when the rank bonus applies, the hit also
        // requires witness.current() right before damage.
        CharacterProgressionApi.ProviderWitness witness = CharacterProgressionApi.providerWitness();
        Object[] toolPatch = census(tool);
        // Tools without tier data use a multiplier of 1.
        double multiplier = TieredToolSystem.resolve(tool).map(data -> data.tier()
                .entityDamageMultiplier()).orElse(1D);
        double damage = MotorTools.entityDamage(frame.kind, multiplier);
        CharacterSkillRanks.Snapshot devicesQuote =
                witness.bound() ? devicesQuote(frame) : null;
        int remoteSupportRank = devicesQuote == null ? 0
                : devicesQuote.rank(CharacterSkillRanks.Role.REMOTE_SUPPORT);
        if (remoteSupportRank > 0) {
            damage = CombatDeviceRules.append((float) damage, damage, remoteSupportRank);
        }
        PaidTempo paid = tempoShare(player, tool, remoteSupportRank, witness);
        // Zero, negative or non-finite damage misses, as does a rank quote that differs when
        // fetched again, or a target out of reach.
        if (damage <= 0D || !Double.isFinite(damage)
                || !sameQuote(frame, devicesQuote) || !frame.current()
                || !reachable(player, level, target)) return Cut.MISS;
        DamageSource source = player.damageSources().playerAttack(player);
        // Last checks before damage: still terminal, tool patch components identical, single item.
        if (!frame.terminal() || !samePatch(tool, toolPatch) || tool.getCount() != 1
                || remoteSupportRank > 0 && !witness.current()) return Cut.MISS;
        // Target and source stay set only for the duration of hurtServer; finally clears them,
        // even on an exception.
        frame.target = target;
        frame.source = source;
        boolean hit;
        try {
            hit = target.hurtServer(level, source, (float) damage);
        } finally {
            frame.target = null;
            frame.source = null;
        }
        // A rejected hit counts as a miss: no wear, no tempo bonus, and a miss for the contact
        // debounce.
        if (!hit) return Cut.MISS;
        if (frame.current() && frame.terminal()) player.setLastHurtMob(target);
        return new Cut(Impact.ENTITY, MotorContact.FLESH, paid);
    }

    /**
     * Rank quote for the remote-support bonus. It is null for creative players, for tools
     * CombatDeviceRules does not accept, and for stacks with a melee reference. Lookup exceptions
     * also give null.
     */
    private static CharacterSkillRanks.Snapshot devicesQuote(CutFrame frame) {
        ServerPlayer player = frame.owner.player();
        if (player.isCreative() || !CombatDeviceRules.motorGlaive(frame.tool)
                || MeleeReferences.forStack(frame.tool).isPresent()) return null;
        try {
            return CharacterProgressionApi.skillRanksSnapshot(frame.owner.level().getServer(),
                            player.getUUID()).orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * No quote means nothing to confirm; otherwise a fresh lookup must equal the earlier one.
     */
    private static boolean sameQuote(CutFrame frame, CharacterSkillRanks.Snapshot quote) {
        return quote == null || quote.equals(devicesQuote(frame));
    }

    /**
     * Rank quote for tool drive and resource recovery on block cuts; null for creative players or
     * on lookup failure.
     */
    private static CharacterSkillRanks.Snapshot skillsQuote(CutFrame frame) {
        ServerPlayer player = frame.owner.player();
        if (player.isCreative()) return null;
        try {
            return CharacterProgressionApi.skillRanksSnapshot(frame.owner.level().getServer(),
                            player.getUUID()).orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean sameSkills(CutFrame frame, CharacterSkillRanks.Snapshot quote) {
        return quote == null || quote.equals(skillsQuote(frame));
    }

    /**
     * Compares the squared distance from the eye to the target's box with 2.36 squared, about
     * 5.57, a little beyond the 2.35 search range.
     */
    private static boolean reachable(ServerPlayer player, ServerLevel level,
            LivingEntity target) {
        double reach = 2.36;
        return target.level() == level && !target.isRemoved()
                && cuttable(player, target)
                && target.getBoundingBox()
                        .distanceToSqr(player.getEyePosition()) <= reach * reach;
    }

    /**
     * Sums two possible attack-speed shares: TECH_HYDRAULICS book contribution for powered
     * devices, and a combat-device tempo bonus by rank. The result records what is needed to
     * re-check each share later.
     */
    private static PaidTempo tempoShare(ServerPlayer player, ItemStack tool,
            int remoteSupportRank,
            CharacterProgressionApi.ProviderWitness witness) {
        double share = 0D;
        boolean combatDevices = false;
        boolean mechanicalEngine = false;
        AttachmentType<SpecialBookData> mechanicalBooksType = null;
        SpecialBookData mechanicalBooks = null;
        try {
            if (SpecialBookEffects.eligible(player) && FieldBookRules.poweredDevice(tool)) {
                mechanicalBooksType = ModAttachments.SPECIAL_BOOKS.get();
                mechanicalBooks = Zusatz.getExistingDataOrNull(player, mechanicalBooksType);
                double books = SpecialBookEffectChannel.ATTACK_SPEED
                        .clamp(SpecialBookEffects.contribution(player,
                        SpecialBookEffectKind.TECH_HYDRAULICS));
                // The books attachment must exist and be the same object before and after reading
                // the contribution; otherwise no tempo is paid at all.
                if (books > 0D) {
                    if (mechanicalBooks == null ||
                            Zusatz.getExistingDataOrNull(player, mechanicalBooksType)
                                    != mechanicalBooks) {
                        return PaidTempo.NONE;
                    }
                    share += books;
                    mechanicalEngine = true;
                }
            }
            if (remoteSupportRank > 0) {
                MeleeCadenceService.refresh(player);
                AttributeInstance attribute =
                        player.getAttribute(Attributes.ATTACK_SPEED);
                AttributeModifier modifier = attribute == null ? null
                        : attribute.getModifier(COMBAT_DEVICES_TEMPO);
                double bonus = CombatDeviceRules.tempoBonus(remoteSupportRank);
                // The remote-support share counts only if, after refresh, the ATTACK_SPEED
                // modifier has this id, is ADD_MULTIPLIED_BASE, and has exactly the expected
                // amount.
                if (modifier != null
                        && modifier.operation() == AttributeModifier.Operation
                                .ADD_MULTIPLIED_BASE
                        && Double.compare(modifier.amount(), bonus) == 0) {
                    share += bonus;
                    combatDevices = true;
                }
            }
        } catch (RuntimeException ignored) {
            return PaidTempo.NONE;
        }
        return share > 0D ? new PaidTempo(share, witness, combatDevices,
                mechanicalBooksType, mechanicalBooks, mechanicalEngine)
                : PaidTempo.NONE;
    }

    /**
     * Blocks without an HP profile are handled only if they break instantly (destroy speed 0),
     * through the game mode. Profiled blocks take mining damage through BlockHpApi with tier,
     * book, weapon-mod and skill factors applied.
     */
    private static MotorContact cutBlock(CutFrame frame, ServerLevel level, BlockPos pos) {
        ServerPlayer player = frame.owner.player();
        ItemStack tool = frame.tool;
        BlockState state = level.getBlockState(pos);
        // For multi-block assemblies, the profile comes from the master position, and only when
        // that position is loaded.
        BlockPos master = BlockHpApi.assemblyDefinition(level, pos, state).master();
        BlockHpProfile profile = level.isLoaded(master)
                ? BlockHpProfiles.resolve(level.getBlockState(master), level, master) : null;
        if (profile == null) {
            if (state.isAir() || state.getDestroySpeed(level, pos) != 0F
                    || !level.mayInteract(player, pos) || !frame.current()
                    || level.getBlockState(pos) != state || !frame.terminal()) return null;
            return player.gameMode.destroyBlock(pos) ? MotorContact.WOOD : null;
        }
        double multiplier = TieredToolSystem.resolve(tool)
                .map(data -> data.tier().suitableBlockMultiplier()).orElse(1D);
        // Raw damage is the product of the kind's base damage for the material, the book factor
        // and the weapon-mod factor; any zero factor means no effect.
        double raw = MotorTools.blockDamage(frame.kind, multiplier, profile.material())
                * BlockDamageBookApi.factor(player, tool, state)
                * WeaponModRules.blockFactor(tool, profile.material());
        if (raw <= 0D || !Double.isFinite(raw)) return null;
        CharacterProgressionApi.ProviderWitness providerWitness =
                CharacterProgressionApi.providerWitness();
        CharacterSkillRanks.Snapshot skillQuote =
                providerWitness.bound() ? skillsQuote(frame) : null;
        int toolDriveRank = skillQuote == null ? 0
                : skillQuote.rank(CharacterSkillRanks.Role.TOOL_DRIVE);
        int resourceRecoveryRank = skillQuote == null ? 0
                : skillQuote.rank(CharacterSkillRanks.Role.RESOURCE_RECOVERY);
        // Tool drive gets both the modified damage and the unmodified base (multiplier 1) for the
        // same material.
        if (toolDriveRank > 0) {
            double base = MotorTools.blockDamage(frame.kind, 1D, profile.material());
            raw = MotorTools.toolDrive(raw, base, toolDriveRank);
        }
        // Chainsaws use the saw profile's armor penetration; every other kind uses the pickaxe
        // profile's.
        double armorPenetration = frame.kind == MotorTools.Kind.CHAINSAW
                ? BlockDamageProfiles.SAW.armorPenetration()
                : BlockDamageProfiles.PICKAXE.armorPenetration();
        if (!sameSkills(frame, skillQuote)) return null;
        // The harvest plan carries the recovery percent and re-check callbacks. With a recovery
        // rank, they also confirm that the skills quote and the provider are unchanged when drops
        // are made.
        MotorHarvest.Cut harvest = MotorHarvest.prepare(level, player, pos, state,
                frame.kind, tool, MotorHarvest.percent(resourceRecoveryRank),
                resourceRecoveryRank > 0 ? () -> sameSkills(frame, skillQuote)
                        : MotorHarvest.NO_QUOTE,
                resourceRecoveryRank > 0 ? () -> frame.terminal()
                        && providerWitness.current()
                        : frame::terminal);
        // The block must still be the same state object, and the frame still valid, before damage
        // is applied.
        if (!frame.current() || level.getBlockState(pos) != state) return null;
        if (!frame.terminal()
                || (toolDriveRank > 0 || resourceRecoveryRank > 0)
                        && !providerWitness.current()) return null;
        // The harvest scope is active only for the duration of the damage call; finally closes it,
        // so drops outside this cut are not touched.
        MotorHarvest.Scope scope = MotorHarvest.install(harvest);
        BlockHpApi.DamageResult result;
        try {
            result = BlockHpApi.damage(level, pos, raw, armorPenetration,
                    BlockHpApi.DamageKind.MINING, player);
        } finally {
            scope.close();
        }
        // Only accepted damage produces particles and a contact; rejected damage counts as a miss.
        if (!result.accepted()) return null;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + .5D, pos.getY() + .5D, pos.getZ() + .5D, 4, .18D, .18D, .18D, .05D);
        return MotorContact.of(profile.material());
    }

    /**
     * Debounces the displayed contact. A new material must be seen twice in a row before it
     * replaces the current one, and two misses in a row clear it. Example: contact WOOD, FLESH
     * seen once becomes the candidate; FLESH again becomes the contact.
     */
    private static void contact(Session session, MotorContact observed) {
        if (observed != null) {
            session.misses = 0;
            if (session.contact == null || observed == session.contact) {
                session.contact = observed; session.candidate = null;
            } else if (observed == session.candidate) {
                session.contact = observed; session.candidate = null;
            } else session.candidate = observed;
        } else if (++session.misses >= 2) {
            session.contact = null; session.candidate = null;
        }
        // show sends only when the contact actually changed.
        if (session.throttle) show(session, MotorStatePayload.State.CUTTING, 0, -1);
    }

    /**
     * Rolls 0 to 1999 against the maximum damage of the item's base component, through
     * MotorTools.wears. Damage is applied only while the frame is terminal.
     */
    private static void wear(CutFrame frame, ServerPlayer player, ItemStack tool) {
        int max = tool.getPrototype().getOrDefault(DataComponents.MAX_DAMAGE, 0);
        if (MotorTools.wears(max, player.getRandom().nextInt(2000))
                && frame.terminal()) tool.hurtAndBreak(WEAR_POINTS, player, EquipmentSlot.MAINHAND);
    }

    /**
     * The player must be on the server thread, alive, not removed or spectating, still connected,
     * and the same object the player list returns for the UUID.
     */
    private static boolean usable(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        return server != null && server.isSameThread() && player.isAlive()
                && !player.isRemoved() && !player.isSpectator()
                && !player.hasDisconnected()
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Creative instabuild players cut without using fuel.
     */
    private static boolean infinite(ServerPlayer player) {
        return player.getAbilities().instabuild;
    }

    /**
     * Returns the player list only for the plain ServerLevel class on the expected server: the
     * named integrated server on a client distribution, or exactly DedicatedServer otherwise. Any
     * other classes give null, so Owner.of refuses the player.
     */
    private static @Nullable PlayerList supportedPlayerList(ServerLevel level) {
        if (level == null || level.getClass() != ServerLevel.class) return null;
        MinecraftServer server = level.getServer();
        boolean integrated = FMLEnvironment.getDist().isClient();
        if (server == null || (integrated
                ? !vanillaClass(server.getClass(), INTEGRATED_SERVER, MinecraftServer.class)
                : server.getClass() != DedicatedServer.class)) return null;
        var list = server.getPlayerList();
        return list != null && (integrated
                ? vanillaClass(list.getClass(), INTEGRATED_PLAYER_LIST, PlayerList.class)
                : list.getClass() == DedicatedPlayerList.class) ? list : null;
    }

    /**
     * Accepts a class only if its direct superclass is the base, it shares the base's module and
     * class loader, and its name matches exactly.
     */
    private static boolean vanillaClass(Class<?> type, String name, Class<?> base) {
        return type.getSuperclass() == base
                && type.getModule() == base.getModule()
                && type.getClassLoader() == base.getClassLoader()
                && name.equals(type.getName());
    }

    /**
     * Checks the cutting session each tick: same player, same selected slot, the very same held
     * stack object, and still a motor tool.
     */
    private static boolean throttleCurrent(ServerPlayer player, Session session) {
        return session.owner.current() && session.owner.player() == player
                && player.getInventory().getSelectedSlot() == session.slot
                && player.getMainHandItem() == session.tool
                && MotorFuel.kind(session.tool) != null;
    }

    /**
     * Checks a running refuel: the tool and fuel stacks are the same objects in the same slots,
     * and their contents still match the copies taken at the start.
     */
    private static boolean refuelCurrent(ServerPlayer player, Refuel refuel) {
        var inventory = player.getInventory();
        return usable(player) && inventory.getSelectedSlot() == refuel.toolSlot()
                && player.getMainHandItem() == refuel.tool()
                && ItemStack.matches(refuel.tool(), refuel.toolCopy())
                && inventory.getItem(refuel.fuelSlot()) == refuel.fuel()
                && ItemStack.matches(refuel.fuel(), refuel.fuelCopy());
    }

    /**
     * Patch snapshot only for stacks whose item is a bound registry reference other than air; null
     * makes any later samePatch false.
     */
    private static Object[] census(ItemStack stack) {
        var holder = stack.typeHolder();
        return holder.getClass() == Holder.Reference.class && holder.isBound()
                && holder.value() != Items.AIR ? patch(stack) : null;
    }

    // Flattens the component patch into key/value pairs for identity comparison.
    private static Object[] patch(ItemStack stack) {
        // Returns null if the entry set has a different class or if its size and the iterated
        // entries disagree, so the comparison fails rather than passing.
        Set<Map.Entry<DataComponentType<?>, Optional<?>>> entries =
                ComponentPatchView.entries(stack.getComponentsPatch());
        Class<?> actualPatch = entries.getClass();
        if (actualPatch != PATCH_ENTRIES && actualPatch != NO_PATCH_ENTRIES) return null;
        Object[] parts = new Object[entries.size() * 2];
        int at = 0;
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : entries) {
            if (at == parts.length) return null;
            parts[at++] = entry.getKey();
            parts[at++] = entry.getValue().orElse(null);
        }
        return at == parts.length ? parts : null;
    }

    /**
     * Compares keys and values by identity, so even an equal but newly created component value
     * counts as a change.
     */
    private static boolean samePatch(ItemStack stack, Object[] expected) {
        if (expected == null) return false;
        Object[] actual = patch(stack);
        if (actual == null || actual.length != expected.length) return false;
        for (int i = 0; i < actual.length; i++) {
            if (actual[i] != expected[i]) return false;
        }
        return true;
    }

    /**
     * Ends cutting and clears all cut fields; the given state is shown, such as IDLE, or EMPTY
     * when fuel ran out.
     */
    private static void stop(Session session, MotorStatePayload.State state) {
        session.throttle = false; session.contact = null; session.candidate = null;
        session.misses = 0; session.tool = ItemStack.EMPTY; session.slot = -1;
        show(session, state, 0, -1);
    }

    /**
     * Removes the session only if it is still the mapped one, and resets every field. IDLE is sent
     * directly because shown is reset here and show() would then skip it.
     */
    private static void discard(Session session) {
        ServerPlayer player = session.owner.player();
        SESSIONS.remove(session.owner.id(), session);
        boolean show = session.shown != MotorStatePayload.State.IDLE;
        session.throttle = false; session.refuel = null; session.tool = ItemStack.EMPTY;
        session.slot = -1; session.contact = null; session.shown = MotorStatePayload.State.IDLE;
        session.shownContact = null;
        if (show && !player.isRemoved() && !player.hasDisconnected()) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    MotorStatePayload.of(player.getId(), MotorStatePayload.State.IDLE, 0, 0));
        }
    }

    /**
     * Discards any session for the UUID; NEXT_CUT is kept.
     */
    private static void forget(UUID id) { Session s = SESSIONS.get(id); if (s != null) discard(s); }

    /**
     * Sends a payload only when mark reports a change.
     */
    private static void show(Session session, MotorStatePayload.State state, int total, int slot) {
        if (mark(session, state)) send(session, state, total, slot);
    }

    /**
     * Records the new display state and returns whether it changed. The contact counts only while
     * CUTTING. REFUELLING always reports a change, so each new refuel resends its duration.
     */
    private static boolean mark(Session session, MotorStatePayload.State state) {
        MotorContact shown = state == MotorStatePayload.State.CUTTING
                ? session.contact : null;
        if (session.shown == state && session.shownContact == shown
                && state != MotorStatePayload.State.REFUELLING) return false;
        session.shown = state; session.shownContact = shown; return true;
    }

    /**
     * The contact id is sent only with CUTTING, and the fuel slot only with REFUELLING; otherwise
     * -1.
     */
    private static void send(Session session, MotorStatePayload.State state, int total, int slot) {
        MotorContact shown = state == MotorStatePayload.State.CUTTING ? session.contact : null;
        ServerPlayer owner = session.owner.player();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner,
                new MotorStatePayload(owner.getId(), state,
                        total, MotorContact.networkId(shown),
                        state == MotorStatePayload.State.REFUELLING ? slot : -1));
    }

    /**
     * Played on the server with a null player, so nearby players, including the owner, hear it; a
     * null kind plays nothing.
     */
    private static void cue(ServerPlayer player, MotorTools.Kind kind,
            ModSounds.MotorCue cue, float volume) {
        if (kind != null) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.motor(kind.name(), cue).get(), SoundSource.PLAYERS, volume, 1F);
        }
    }

    /**
     * When another player starts tracking someone with a visible motor state, that player is sent
     * the current state. For a refuel, the remaining ticks are sent, clamped to 0 to 200.
     */
    private static void startTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof ServerPlayer target)) return;
        Session session = SESSIONS.get(target.getUUID());
        if (session == null || session.owner.player() != target
                || session.shown == MotorStatePayload.State.IDLE) return;
        int total = session.refuel == null ? 0 : (int) Math.max(0L, Math.min(
                200L,
                session.refuel.doneTick() - target.level().getGameTime()));
        PacketDistributor.sendToPlayer(viewer, MotorStatePayload.of(target.getId(),
                session.shown, total, MotorContact.networkId(session.shownContact)));
    }

    /**
     * Result of one cut: nothing hit, a living entity hit, or block damage accepted.
     */
    private enum Impact { MISS, ENTITY, BLOCK }
    private record Cut(Impact impact, MotorContact contact, PaidTempo tempo) {
        static final Cut MISS = new Cut(Impact.MISS, null, PaidTempo.NONE);
    }
    /**
     * Attack-speed share earned by an entity hit, together with what is needed to confirm later
     * that each source behind it is still in effect.
     */
    private record PaidTempo(double share,
            CharacterProgressionApi.ProviderWitness provider, boolean combatDevices,
            AttachmentType<SpecialBookData> mechanicalBooksType,
            SpecialBookData mechanicalBooks,
            boolean mechanicalEngine) {
        static final PaidTempo NONE = new PaidTempo(0D, null, false, null, null, false);
        /**
         * Requires a positive share from at least one source. A combat-device share needs a
         * current provider. A books share needs the same attachment object, a non-instabuild
         * player and an active TECH_HYDRAULICS effect. The player must not be in creative.
         */
        boolean current(Owner owner) {
            return share > 0D && (combatDevices || mechanicalEngine)
                    && (!combatDevices || provider != null && provider.current())
                    && (!mechanicalEngine || mechanicalBooksType != null
                    && owner.player().getExistingDataOrNull(mechanicalBooksType)
                    == mechanicalBooks
                    && !owner.player().getAbilities().instabuild
                    && SpecialBookRuntimeStatus.isActive(
                            SpecialBookEffectKind.TECH_HYDRAULICS))
                    && owner.gameMode().getGameModeForPlayer() != GameType.CREATIVE;
        }
    }

    /**
     * Snapshot of the player object and everything around it when the session or frame began;
     * comparing against it detects reconnects, level changes and replaced inventories.
     */
    private record Owner(ServerPlayer player, ServerLevel level, ServerGamePacketListenerImpl connection, UUID id, Inventory inventory,
            ServerPlayerGameMode gameMode, MinecraftServer server, PlayerList list) {
        /**
         * Refuses subclasses of ServerPlayer, non-standard inventories, game modes other than
         * survival-style or demo, and unsupported servers; null stops the calling entry point.
         */
        static @Nullable Owner of(ServerPlayer player) {
            if (player.getClass() != ServerPlayer.class) return null;
            ServerLevel level = player.level();
            PlayerList list = supportedPlayerList(level);
            var inventory = player.getInventory();
            var gameMode = player.gameMode;
            Class<?> mode = gameMode.getClass();
            return list == null || inventory.getClass() != Inventory.class
                    || (mode != ServerPlayerGameMode.class && mode != DemoMode.class) ? null : new Owner(player, level,
                    player.connection, player.getUUID(), inventory, gameMode,
                    level.getServer(), list);
        }

        /**
         * Live check that the captured player is still usable, in the same level and connection,
         * and registered under the same UUID in the same player list.
         */
        boolean current() {
            return usable(player) && player.level() == level && player.connection == connection
                    && id.equals(player.getUUID()) && server.getPlayerList() == list
                    && list.getPlayer(id) == player;
        }

        /**
         * Stricter than current: it also requires the same player tick count, not spectator, and
         * the given slot holding exactly the given stack object. A tick boundary passing therefore
         * invalidates it.
         */
        boolean terminal(int slot, ItemStack stack, int local) {
            return player.level() == level && !player.isRemoved() && player.isAlive()
                    && player.tickCount == local && connection != null && player.connection == connection
                    && player.connection.player == player && !player.hasDisconnected()
                    && id.equals(player.getUUID()) && server.getPlayerList() == list
                    && list.getPlayer(id) == player && gameMode.getGameModeForPlayer() != GameType.SPECTATOR
                    && inventory.getSelectedSlot() == slot && inventory.getSelectedItem() == stack;
        }
    }
    /**
     * Refuel in progress: live tool and fuel references plus copies for change detection, the fuel
     * source, and the game tick at which it completes.
     */
    private record Refuel(int toolSlot, ItemStack tool, ItemStack toolCopy, int fuelSlot, ItemStack fuel,
            ItemStack fuelCopy, MotorFuel.Source source, long doneTick) {}
    /**
     * Per-player state. throttle, slot and tool describe active cutting; refuel an active refuel;
     * shown and shownContact what clients last received; contact, candidate and misses the
     * debounce.
     */
    private static final class Session {
        final Owner owner;
        boolean throttle; int slot = -1; ItemStack tool = ItemStack.EMPTY; double nextCut; Refuel refuel;
        MotorStatePayload.State shown = MotorStatePayload.State.IDLE;
        MotorContact contact; MotorContact shownContact; MotorContact candidate; int misses;
        Session(Owner owner) { this.owner = owner; }
    }
    /**
     * State of one cut. target, source and cooldownSet are filled in only during damage, for the
     * event listeners.
     */
    private static final class CutFrame {
        final Owner owner; final int slot; final ItemStack tool; final ItemStack toolCopy;
        final MotorTools.Kind kind; final int playerTick;
        LivingEntity target; DamageSource source; boolean cooldownSet;
        CutFrame(Owner owner, int slot, ItemStack tool, MotorTools.Kind kind, int playerTick) {
            this.owner = owner; this.slot = slot; this.tool = tool; toolCopy = tool.copy();
            this.kind = kind; this.playerTick = playerTick;
        }
        /**
         * Valid only while this frame is the one installed in FRAME, and only within the player
         * tick it was created in.
         */
        boolean terminal() { return FRAME.get() == this && owner.terminal(slot, tool, playerTick); }
        /**
         * Does not depend on FRAME or the tick, and also requires the tool to still match its
         * snapshot after the fuel debit.
         */
        boolean current() {
            ServerPlayer player = owner.player();
            return owner.current() && player.getInventory().getSelectedSlot() == slot
                    && player.getMainHandItem() == tool
                    && tool.getCount() == 1 && MotorFuel.kind(tool) == kind
                    && ItemStack.matches(tool, toolCopy);
        }
        /**
         * Accepts only a durability change of 0 to WEAR_POINTS, with the stack otherwise matching
         * its snapshot at the new damage value. Example: before 10, after 11 passes; after 12 or
         * any other component change fails.
         */
        boolean afterWear(int before) {
            int current = tool.getDamageValue();
            ItemStack expected = toolCopy.copy();
            if (current != before) expected.setDamageValue(current);
            ServerPlayer player = owner.player();
            return current >= before && current <= before + WEAR_POINTS
                    && ItemStack.matches(tool, expected) && owner.current()
                    && player.getInventory().getSelectedSlot() == slot
                    && player.getMainHandItem() == tool && tool.getCount() == 1
                    && MotorFuel.kind(tool) == kind;
        }
        /**
         * Matches only the exact target and source objects set for the current hurt call.
         */
        boolean ownHit(LivingEntity actual, DamageSource candidate) {
            return target != null && target == actual && source != null && source == candidate;
        }
    }
}
