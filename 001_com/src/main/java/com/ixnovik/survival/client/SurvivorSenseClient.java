/*
 * Client side of the survivor sense. A key press, blocked while a screen is open or during the
 * cooldown, records the wave's start tick and origin and sends an empty request to the server.
 * When the reply arrives, accept() turns its hits into markers, each revealed later the further it
 * lies from that origin. clientTick draws the world-space dust ring, reveals, expires or drops
 * picked-up markers, and shows the summary once the wave has finished; render draws the screen
 * ripple and the marker icons. All state is static and tied to boundLevel, so a missing player or
 * a new level resets everything through clear().
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.network.SurvivorSensePayload;
import com.ixnovik.survival.network.SurvivorSenseResultPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.BrueckeK;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * 生存感知的客户端侧：按键向服务器请求扫描，
 * 并以涟漪、粒子、发光框体与 GUI 标记显示结果 .
 */
public final class SurvivorSenseClient {

    /** 可重绑的触发键，默认 B . */
    static final KeyMapping SENSE = BrueckeK.neuTasteMod("key.b7_survival.survivor_sense",
        KeyConflictContext.IN_GAME, KeyModifier.NONE, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, DtcSurvivalClient.CATEGORY);

    /** 发光框体与 GUI 标记用的橙色 . */
    static final int OUTLINE_COLOR = 0xFFB43C;
    /** 知觉涟漪的冰蓝色 . */
    private static final int WAVE_COLOR = 0x9FE6FF;

    /** 容器标记框体的缩放 . */
    private static final float CONTAINER_SCALE = 0.7f;
    /** 非容器标记框体的缩放 . */
    private static final float GROUND_SCALE = 0.45f;

    /** 当前的标记 . */
    private static final List<Marker> MARKERS = new ArrayList<>();
    /** 当前生成的框体显示实体 . */
    private static final List<Display.ItemDisplay> OUTLINES = new ArrayList<>();
    /**
     * Level that the current markers and outlines belong to. A mismatch with mc.level makes
     * clientTick reset, and accept() ignores replies that arrive after a switch.
     */
    private static @Nullable ClientLevel boundLevel;
    /** 上次触发的游戏时刻，用于冷却 . */
    private static long lastScan = Long.MIN_VALUE;
    /** 当前涟漪的起始游戏时刻；MIN_VALUE 即没有进行中的波 . */
    private static long waveStart = Long.MIN_VALUE;
    /** 触发时玩家所在位置 —— 涟漪中心与显影延迟都以它为准 . */
    private static @Nullable Vec3 waveOrigin;
    /** 已发请求、尚未收到结果 . */
    private static boolean awaitingResult;
    /** 本波的简报是否已显示 . */
    private static boolean resultShown;
    /** 本波收到的扫描结果 . */
    private static @Nullable SurvivorSenseResultPayload lastResult;

    private SurvivorSenseClient() {
    }

    static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(SENSE);
    }

    /**
     * Per-tick driver. The order matters: level check first, then key clicks (which may restart
     * the wave and wipe markers), then the world ring, marker updates, and finally the deferred
     * summary.
     */
    static void clientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        // Identity comparison, so any new ClientLevel instance drops all markers and outlines from
        // the previous one before they can be used.
        if (mc.level != boundLevel) {
            clear();
            boundLevel = mc.level;
        }
        long now = mc.level.getGameTime();
        // Drains every queued click each tick, so presses made while a screen is open or during
        // the cooldown are thrown away rather than replayed later.
        while (SENSE.consumeClick()) {
            if (mc.gui.screen() != null) {
                continue; // 打开界面时按键不触发
            }
            // The now >= lastScan check lets a scan start if game time has gone backwards;
            // otherwise the negative difference would keep the cooldown active.
            if (lastScan != Long.MIN_VALUE && now >= lastScan && now - lastScan < SurvivorSenseMath.COOLDOWN_TICKS) {
                // Remaining seconds are rounded up at 20 ticks per second. For example, a press 35
                // ticks after a scan leaves 65 ticks, and 65/20 = 3.25 shows as 4.
                int left = (int) Math.ceil((SurvivorSenseMath.COOLDOWN_TICKS - (now - lastScan)) / 20.0);
                mc.gui.hud.setOverlayMessage(
                    Component.translatable("message.b7_survival.sense.cooldown", left), false);
                continue; // 冷却中，只提示剩余秒数
            }
            start(mc, now);
        }

        if (waveStart == Long.MIN_VALUE) {
            return;
        }
        // Ticks since the wave began; the ring, the deferred summary and render all measure from
        // waveStart.
        long age = now - waveStart;
        // 涟漪在 WAVE_TICKS 内由脚边扩到扫描半径 .
        if (age >= 0L && age <= SurvivorSenseMath.WAVE_TICKS && waveOrigin != null && !mc.isPaused()) {
            spawnRing(mc.level, waveOrigin, SurvivorSenseMath.waveRadius(age));
        }
        // Runs every tick, even after the ring has stopped, so markers keep revealing and expiring
        // for up to MARKER_TICKS after their reveal.
        tickMarkers(mc, now);
        // 结果早于波走完到达时，简报等波走完再显示 .
        if (!resultShown && lastResult != null && age >= SurvivorSenseMath.WAVE_TICKS) {
            resultShown = true;
            showResult(mc, lastResult);
        }
    }

    /** 发起一次感知：清掉旧标记，开始涟漪并向服务器请求扫描 . */
    private static void start(Minecraft mc, long now) {
        // Old outlines and markers are dropped before the new request so a retrigger never mixes
        // markers from two scans.
        removeOutlines();
        MARKERS.clear();
        lastScan = now;
        waveStart = now;
        waveOrigin = mc.player.position();
        awaitingResult = true;
        resultShown = false;
        lastResult = null;
        ClientPacketDistributor.sendToServer(new SurvivorSensePayload());

        // The trigger sound plays at the wave origin, while reveal chimes later play at the
        // player's current position.
        mc.level.playLocalSound(waveOrigin.x, waveOrigin.y, waveOrigin.z, SoundEvents.BEACON_POWER_SELECT,
            SoundSource.PLAYERS, 0.35f, 1.6f, false);
    }

    /**
     * 收服务器的扫描结果 —— 为每个可识别的物品建标记，显影时刻按与波心的距离推迟;
     * 波已走完则立即显示简报 . 不在等结果或世界已换时忽略 .
     */
    static void accept(SurvivorSenseResultPayload payload) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !awaitingResult || mc.level != boundLevel) {
            return;
        }
        // Only the first reply per request is used; any further reply fails the awaitingResult
        // check above.
        awaitingResult = false;
        // Wave age at arrival. If no wave is recorded, the age is 0 and the current tick becomes
        // the wave start, so reveal delays still count from now.
        long age = mc.level.getGameTime() - (waveStart == Long.MIN_VALUE ? mc.level.getGameTime() : waveStart);
        Vec3 origin = waveOrigin != null ? waveOrigin : mc.player.position();
        if (waveStart == Long.MIN_VALUE) {
            waveStart = mc.level.getGameTime();
        }
        for (var h : payload.hits()) {
            // Hits whose item id fails to parse or is absent from the item registry are skipped
            // and get no marker.
            var item = Identifier.tryParse(h.item());
            var itemOpt = item == null ? Optional.<Item>empty()
                : BuiltInRegistries.ITEM.getOptional(item);
            if (itemOpt.isEmpty()) {
                continue;
            }
            Vec3 pos = new Vec3(h.x(), h.y(), h.z());
            // For example, a hit 12 blocks from the origin reveals ceil(12/24*20) = 10 ticks after
            // the wave start, when the ring reaches that distance.
            long revealAt = waveStart + SurvivorSenseMath.revealTick(pos.distanceTo(origin));
            var stack = new ItemStack(itemOpt.get());
            h.name().ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, name));
            // Clamping to the current tick keeps a late reply from giving reveal times in the
            // past, so each marker's fade-in still starts at age zero.
            MARKERS.add(new Marker(pos, stack, h.container(), h.entityId(), Math.max(mc.level.getGameTime(), revealAt)));
        }
        // Binds the new markers to item entities already loaded on this client right away, instead
        // of waiting for the next tick.
        bindOpenFinds(new LevelItems(mc.level));
        lastResult = payload;
        // If the wave has already finished, the summary shows now; otherwise clientTick shows it
        // once age reaches WAVE_TICKS.
        if (age >= SurvivorSenseMath.WAVE_TICKS && !resultShown) {
            resultShown = true;
            showResult(mc, lastResult);
        }
    }

    /** 感知简报 —— 没有发现，或第一个标记的名称与距离 . */
    private static void showResult(Minecraft mc, SurvivorSenseResultPayload payload) {
        if (MARKERS.isEmpty()) {
            mc.gui.hud.setOverlayMessage(Component.translatable("message.b7_survival.sense.nothing"), false);
        } else {
            // Takes the first marker, which follows the order of the payload's hits. Its distance
            // is measured from the player's current position, not from the wave origin.
            var nearest = MARKERS.getFirst();
            int meters = (int) Math.round(nearest.position().distanceTo(mc.player.position()));
            mc.gui.hud.setOverlayMessage(
                Component.translatable("message.b7_survival.sense.found", nearest.stack().getHoverName(), meters), false);
        }
    }

    /** 每 tick 更新标记：被拾取的移除，到时刻的显影（生成框体、响铃，每 tick 至多一声），超时的移除 . */
    private static void tickMarkers(Minecraft mc, long now) {
        // Limits the chime to one per tick even when several markers reveal in the same tick.
        boolean revealed = false;
        var items = new LevelItems(mc.level);
        // Rebinding every tick lets markers attach to item entities that loaded after the scan.
        bindOpenFinds(items);
        var it = MARKERS.iterator();
        while (it.hasNext()) {
            var m = it.next();
            // Checked before the reveal time, so an item picked up before its marker appears is
            // dropped without ever showing.
            if (SurvivorSenseBinding.taken(m.find, items)) {
                it.remove(); // 物品已被拾取: 标记与框体一起移除
                removeOutline(m);
                if (MARKERS.isEmpty()) {
                    removeOutlines();
                }
                continue;
            }
            // Negative age means the ring has not yet reached this marker.
            long age = now - m.revealAt;
            if (age < 0L) {
                continue; // 尚未到显影时刻
            }
            if (!m.revealed) {
                m.revealed = true;
                if (m.container() || m.stack().has(DataComponents.CUSTOM_NAME)) {
                    spawnOutline(mc.level, m); // 只有容器与带自定义名的物品有框体
                }
                if (!revealed) {
                    revealed = true;
                    var here = mc.player.position(); // 铃声在玩家位置播放
                    mc.level.playLocalSound(here.x, here.y, here.z, SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 0.9f, 1.25f, false);
                }
            }
            // An expiring marker keeps its outline in OUTLINES; outlines are collected together
            // only when the last marker is gone.
            if (age >= SurvivorSenseMath.MARKER_TICKS) {
                it.remove(); // 标记超时
                if (MARKERS.isEmpty()) {
                    removeOutlines(); // 最后一个标记没了，框体一并收回
                }
            }
        }
    }

    /** 把标记与本端已加载的物品实体绑定 . */
    private static void bindOpenFinds(LevelItems world) {
        // Collects every marker's Find so the binding logic sees all open markers in one call.
        var live = new ArrayList<SurvivorSenseBinding.Find<ItemEntity>>(MARKERS.size());
        for (var marker : MARKERS) {
            live.add(marker.find);
        }
        SurvivorSenseBinding.bind(live, world);
    }

    /** 在以 origin 为心、半径 radius 的圈上打几粒蓝尘（只打在方块表面，不在空中画环）。 */
    private static void spawnRing(ClientLevel level, Vec3 origin, float radius) {
        // Under half a block the ring is skipped; this also covers the first tick, where
        // waveRadius(0) is 0.
        if (radius < 0.5f) {
            return;
        }
        var dust = new DustParticleOptions(WAVE_COLOR, 1.1f);
        // Roughly one particle per 1.4 blocks of circumference, with at least 8. At radius 24 that
        // gives ceil(150.8/1.4) = 108 points.
        int points = Math.max(8, (int) Math.ceil((Math.PI * 2 * radius) / 1.4));
        int originY = (int) Math.floor(origin.y);
        var pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2 * i / points;
            double x = origin.x + Math.cos(angle) * radius;
            double z = origin.z + Math.sin(angle) * radius;
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            // 自上而下找首个「空格下方是实心方块」的位置，粒子飘在表面上方 0.15 格 —— 没有就不打。
            for (int dy = 3; dy >= -4; dy--) {
                int y = originY + dy;
                pos.set(bx, y, bz);
                // Scans from 3 blocks above down to 4 below the origin's block row. A point with
                // no empty-over-solid pair in that window gets no particle.
                if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                    pos.set(bx, y - 1, bz);
                    if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                        level.addParticle(dust, x, y + 0.15, z, 0, 0.02, 0);
                        break;
                    }
                }
            }
        }
    }

    /** 客户端本地显示实体的 id：从负数段递减分配 . */
    private static int nextEntityId = -1583218688;

    /** 为标记生成一个客户端本地、带发光的物品显示实体 . */
    private static void spawnOutline(ClientLevel level, Marker m) {
        if (level == null) {
            return;
        }
        // The outline uses the item's registry id with count 1; the stack's custom name is not
        // written into the tag.
        var id = BuiltInRegistries.ITEM.getKey(m.stack().getItem());
        var tag = new CompoundTag();
        var pos = new ListTag();
        pos.add(DoubleTag.valueOf(m.position().x));
        pos.add(DoubleTag.valueOf(m.position().y));
        pos.add(DoubleTag.valueOf(m.position().z));
        // The tag follows saved entity data so load() sets the item, billboard mode, glow colour,
        // full brightness, scale and view range in one pass.
        tag.put("Pos", pos);
        var item = new CompoundTag();
        item.putString("id", id.toString());
        item.putInt("count", 1);
        tag.put("item", item);
        tag.putString("item_display", "fixed");
        tag.putString("billboard", "vertical"); // 绕竖直轴转向相机
        tag.putInt("glow_color_override", OUTLINE_COLOR);
        var br = new CompoundTag();
        br.putInt("block", 15);
        br.putInt("sky", 15);
        tag.put("brightness", br);
        var transform = new CompoundTag();
        transform.put("translation", floats(0, 0, 0));
        transform.put("left_rotation", floats(0, 0, 0, 1));
        // Containers get the larger 0.7 frame and named ground items 0.45.
        float scale = m.container() ? CONTAINER_SCALE : GROUND_SCALE;
        transform.put("scale", floats(scale, scale, scale));
        transform.put("right_rotation", floats(0, 0, 0, 1));
        tag.put("transformation", transform);
        tag.putFloat("view_range", 2.0f);
        var entity = new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY, level);
        // Problems in the tag are discarded, so an unreadable field leaves that property at its
        // default instead of failing the spawn.
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        // Position is set again after load so the entity sits exactly on the marker.
        entity.setPos(m.position().x, m.position().y, m.position().z);
        entity.setId(nextEntityId--);
        // The glowing flag is what makes the client draw the outline in the glow_color_override
        // colour.
        entity.setGlowingTag(true);
        level.addEntity(entity);
        OUTLINES.add(entity);
        // The back-reference lets a picked-up marker remove just its own outline.
        m.outline = entity;
    }

    /** 构造一个 Float 列表 NBT。 */
    private static ListTag floats(float... v) {
        var list = new ListTag();
        for (float f : v) {
            list.add(FloatTag.valueOf(f));
        }
        return list;
    }

    /** 移除所有框体 . */
    private static void removeOutlines() {
        for (var entity : OUTLINES) {
            discardOutline(entity);
        }
        OUTLINES.clear();
    }

    /** 移除一个标记的框体 . */
    private static void removeOutline(Marker m) {
        var outline = m.outline;
        if (outline != null) {
            m.outline = null;
            // Removed from the tracking list first so a later removeOutlines does not discard it a
            // second time.
            OUTLINES.remove(outline);
            discardOutline(outline);
        }
    }

    /** 框体仍在当前世界则从世界移除，否则直接丢弃 . */
    private static void discardOutline(Display.ItemDisplay entity) {
        // An outline belonging to a level other than boundLevel cannot be removed through it, so
        // it is only marked discarded.
        if (entity.level() == boundLevel && boundLevel != null) {
            boundLevel.removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        } else {
            entity.discard();
        }
    }

    /**
     * 渲染层：在 GUI 上画涟漪与标记 —— 涟漪从屏幕中心向外扩，
     * 在视野内的标记画在其投影位置，其余贴在屏幕边缘指向其方向 .
     */
    static void render(GuiGraphicsExtractor graphics, float partialTick) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.gui.hud.isHidden() || waveStart == Long.MIN_VALUE) {
            return;
        }
        // Adding partialTick interpolates the ripple and the fades between ticks.
        float now = mc.level.getGameTime() + partialTick;
        float age = now - waveStart;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        // 涟漪：从屏幕中心向外扩、渐隐。
        if (age >= 0 && age <= SurvivorSenseMath.WAVE_TICKS) {
            float t = age / SurvivorSenseMath.WAVE_TICKS;
            // The ripple reaches 62% of the larger screen side at t = 1. On a 480x270 GUI that is
            // about 298 pixels.
            float radius = t * Math.max(width, height) * 0.62f;
            // Alpha falls from 114 to 0 across the wave; values of 4 or less are not drawn.
            int alpha = (int) ((1f - t) * 0.45f * 255);
            if (alpha > 4) {
                ring(graphics, width / 2f, height / 2f, radius, 96, (alpha << 24) | WAVE_COLOR);
            }
        }

        if (MARKERS.isEmpty()) {
            return;
        }
        var camera = mc.gameRenderer.mainCamera();
        var cam = camera.position();
        var forward = camera.forwardVector();
        var leftVec = camera.leftVector();
        var upVec = camera.upVector();
        var font = mc.font;

        for (var marker : MARKERS) {
            if (!marker.revealed) {
                continue;
            }
            float markerAge = now - marker.revealAt;
            float alpha = SurvivorSenseMath.markerAlpha(markerAge);
            if (alpha <= 0.02f) {
                continue;
            }

            Vec3 delta = marker.position().subtract(cam);
            // Dot product with the forward vector. The 0.05 threshold treats points almost level
            // with the camera plane as not in front, so they are placed by direction instead.
            boolean inFront = delta.x * forward.x() + delta.y * forward.y() + delta.z * forward.z() > 0.05;
            Vec3 screen = inFront ? mc.gameRenderer.projectPointToScreen(marker.position()) : Vec3.ZERO;
            // The negated left component gives the screen-right offset that screenPosition
            // expects.
            float rightness = (float) -(delta.x * leftVec.x() + delta.y * leftVec.y() + delta.z * leftVec.z());
            float upness = (float) (delta.x * upVec.x() + delta.y * upVec.y() + delta.z * upVec.z());

            // The margin of 22 keeps the largest ring (radius 13.5) and its arrow inside the
            // screen.
            float[] placed = SurvivorSenseMath.screenPosition(
                (float) screen.x, (float) screen.y, inFront, rightness, upness, width, height, 22);
            float sx = placed[0];
            float sy = placed[1];
            boolean onMarker = placed[2] > 0.5f;
            // Distance is measured from the player, not the camera, and rounded to whole blocks.
            int distance = (int) Math.round(marker.position().distanceTo(mc.player.position()));
            drawMarker(graphics, font, sx, sy, onMarker, alpha, marker.stack(),
                distance, now - marker.revealAt, width, height);
        }
    }

    /**
     * 画一个标记：半透明圆形底、脉动的金环、贴边时指向外侧的小箭头、
     * 物品图标、距离，以及在视野内时的自定义名 .
     */
    private static void drawMarker(GuiGraphicsExtractor graphics, Font font, float sx, float sy,
                                   boolean onMarker, float alpha, ItemStack stack, int distance, float ageTicks,
                                   int width, int height) {
        int alphaInt = Math.round(alpha * 255);
        // 环半径随时间轻微脉动 .
        float rBase = onMarker ? 12f : 10f;
        // The pulse cycles between 0 and 1 with a period of about 25 ticks (2π/0.25), so the ring
        // radius swings between rBase and rBase + 1.5.
        float rPulse = (float) (0.5 + 0.5 * Math.sin(ageTicks * 0.25f));
        float rr = rBase + rPulse * 1.5f;
        // 环内的半透明黑色圆底 .
        int shadow = Math.round(alpha * 0.5f * 255) << 24;
        int out = (int) rr - 1;
        // Fills the disc one horizontal row at a time, taking each row's half-width from the
        // circle equation.
        for (int gy = -out; gy <= out; gy++) {
            int gx = (int) Math.sqrt((double) out * out - (double) gy * gy);
            graphics.fill(Math.round(sx) - gx, Math.round(sy) + gy, Math.round(sx) + gx + 1, Math.round(sy) + gy + 1, shadow);
        }
        ring(graphics, sx, sy, rr, 40, (alphaInt << 24) | OUTLINE_COLOR);
        // 贴边的标记在环外画一个箭头，尖端朝远离屏幕中心的方向 .
        if (!onMarker) {
            double dx = sx - width / 2.0, dy = sy - height / 2.0, len = Math.max(0.001, Math.hypot(dx, dy));
            double ux = dx / len, uy = dy / len; // 屏幕中心指向标记的单位向量
            for (int s = 0; s < 4; s++) { // 四段横条，越往外越窄
                // Four bars at distances rr+3 to rr+9 with half-widths 3 down to 0, forming a
                // tapering arrowhead.
                double d = rr + 3f + s * 2, half = 3 - s;
                double px = -uy, py = ux; // ⊥ 切线
                for (double w = -half; w <= half; w += 1.0) {
                    int gx = (int) Math.round(sx + ux * d + px * w), gy = (int) Math.round(sy + uy * d + py * w);
                    graphics.fill(gx, gy, gx + 1, gy + 1, (alphaInt << 24) | OUTLINE_COLOR);
                }
            }
        }
        // The icon is hidden while alpha is below 0.35, which is the first moments of fade-in and
        // the last ten or so ticks of fade-out.
        if (alpha >= 0.35f) {
            graphics.item(stack, Math.round(sx) - 8, Math.round(sy) - 8);
        }
        // Text needs alphaInt above 8.
        if (alphaInt > 8) {
            graphics.centeredText(font, Component.translatable("hud.b7_survival.sense.distance", distance),
                Math.round(sx), Math.round(sy + rr + 3f), (alphaInt << 24) | 0xFFE2B0);
            // 自定义名只在标记位于视野内时显示 .
            if (onMarker && stack.has(DataComponents.CUSTOM_NAME)) {
                graphics.centeredText(font, stack.getHoverName(), Math.round(sx), Math.round(sy - rr - 11f),
                    (alphaInt << 24) | 0xFFE2B0);
            }
        }
    }

    /** 在 (cx,cy) 画一圈散点（2px 方块 *segments 个），用于涟漪与标记底环。 */
    private static void ring(GuiGraphicsExtractor graphics, float cx, float cy, float radius,
                             int segments, int colorAned) {
        // Segments are evenly spaced by angle, and each draws a 2x2 pixel square at its rounded
        // position.
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2 * i / segments;
            int px = (int) Math.round(cx + Math.cos(angle) * radius);
            int py = (int) Math.round(cy + Math.sin(angle) * radius);
            graphics.fill(px, py, px + 2, py + 2, colorAned);
        }
    }

    /** 一个标记：位置、物品、是否容器、显影时刻、与物品实体的绑定以及框体 . */
    private static final class Marker {
        final Vec3 position;
        final ItemStack stack;
        final boolean container;
        final long revealAt;
        /**
         * Set once when the reveal tick passes; render skips markers that are not yet revealed.
         */
        boolean revealed;
        /**
         * Search key handed to SurvivorSenseBinding, built from the position, container flag, item
         * and the entity id sent by the server.
         */
        final SurvivorSenseBinding.Find<ItemEntity> find;
        Display.@Nullable ItemDisplay outline;

        Marker(Vec3 position, ItemStack stack, boolean container, int itemEntityId, long revealAt) {
            this.position = position;
            this.stack = stack;
            this.container = container;
            this.revealAt = revealAt;
            this.find = new SurvivorSenseBinding.Find<>(position.x, position.y, position.z,
                container, stack.getItem(), itemEntityId);
        }

        Vec3 position() {
            return position;
        }

        ItemStack stack() {
            return stack;
        }

        boolean container() {
            return container;
        }

        long revealAt() {
            return revealAt;
        }
    }

    private static final class LevelItems implements SurvivorSenseBinding.World<ItemEntity> {
        private final ClientLevel level;

        LevelItems(ClientLevel level) {
            this.level = level;
        }

        @Override
        public @Nullable ItemEntity byId(int entityId) {
            // Negative ids, which include the local outline entities, are never returned as item
            // entities.
            return entityId >= 0 && level.getEntity(entityId) instanceof ItemEntity e ? e : null;
        }

        @Override
        public boolean isItemOf(ItemEntity entity, Object item) {
            // Keys that are not Item instances never match.
            return item instanceof Item i && entity.getItem().is(i);
        }

        @Override
        public double x(ItemEntity entity) {
            return entity.getX();
        }

        @Override
        public double y(ItemEntity entity) {
            return entity.getY();
        }

        @Override
        public double z(ItemEntity entity) {
            return entity.getZ();
        }

        @Override
        public boolean gone(ItemEntity entity) {
            return entity.isRemoved() || !entity.isAlive();
        }
    }

    /** 清空本地标记、框体与感知状态 . */
    static void clear() {
        // Outlines are removed before boundLevel is cleared so discardOutline can still take them
        // out of their level.
        removeOutlines();
        MARKERS.clear();
        boundLevel = null;
        lastScan = Long.MIN_VALUE;
        waveStart = Long.MIN_VALUE;
        waveOrigin = null;
        awaitingResult = false;
        resultShown = false;
        lastResult = null;
    }
}
