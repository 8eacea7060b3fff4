/*
 * Pure timing and layout helpers for the survivor sense: reveal delay by distance, ring radius
 * over time, the marker fade curve, and where a marker goes on screen or on the edge. Constants
 * are in ticks and blocks, and the client code also uses them for the cooldown and marker expiry.
 */
package com.ixnovik.survival.client;

/**
 * 生存感知 (Survivor Sense) 的纯数学.
 *
 * 全部无 Minecraft 依赖，可直接单测。
 */
public final class SurvivorSenseMath {

    /** 扫描半径（格）. */
    public static final int RADIUS = 24;
    /** 涟漪扩到扫描半径所需的 tick. */
    public static final int WAVE_TICKS = 20;
    /** 标记显影后存在的 tick. */
    public static final int MARKER_TICKS = 200;
    /** 标记淡入的 tick. */
    public static final int FADE_IN_TICKS = 4;
    /** 标记淡出的 tick. */
    public static final int FADE_OUT_TICKS = 30;
    /** 触发冷却的 tick. */
    public static final int COOLDOWN_TICKS = 100;

    private SurvivorSenseMath() {
    }

    /** 涟漪到达该距离所需的 tick（距离钳到 0..RADIUS）. */
    public static int revealTick(double distance) {
        // For example, 6 blocks gives ceil(6/24*20) = 5 ticks, and anything at or beyond 24 blocks
        // gives 20.
        return (int) Math.ceil(Math.max(0.0, Math.min(RADIUS, distance)) / RADIUS * WAVE_TICKS);
    }

    /** 波由脚边起，到 WAVE_TICKS 时到达扫描半径并停在那里. */
    public static float waveRadius(float sinceTick) {
        if (sinceTick <= 0) {
            return 0;
        }
        return RADIUS * Math.min(1f, sinceTick / WAVE_TICKS);
    }

    /**
     * 标记显影后第 tick 的透明度：先淡入、再常亮、最后淡出；
     * 显影前与过期后为 0.
     */
    public static float markerAlpha(float tick) {
        // For example, tick 2 gives 0.5 during fade-in, tick 185 gives 15/30 = 0.5 during
        // fade-out, and tick 100 gives 1.
        if (tick < 0 || tick >= MARKER_TICKS) {
            return 0f;
        }
        if (tick < FADE_IN_TICKS) {
            return tick / FADE_IN_TICKS;
        }
        float out = MARKER_TICKS - tick;
        if (out < FADE_OUT_TICKS) {
            return out / FADE_OUT_TICKS;
        }
        return 1f;
    }

    /**
     * 把一个世界点投到 GUI 像素坐标。
     *
     * @param ndcX {@link net.minecraft.client.renderer.GameRenderer#projectPointToScreen} 返回的
     *             x 分量（-1..1），相机正前方附近时为 0
     * @param ndcY 同上 y 分量（向上为正）
     * @param inFront 点是否在相机前方 —— 只有它为真时 ndcX/ndcY 才有效；否则退化用 rightness/upness
     * @param rightness 点在相机右方的分量（**屏幕** 右方向，负值=在左侧），在不在前方都有效
     * @param upness 点在相机上方的分量（**屏幕** 上方向），在不在前方都有效
     * @param width  GUI 宽
     * @param height GUI 高
     * @param margin 距屏幕边的内边距
     * @return float[3]：屏幕 x、屏幕 y、是否在视野内 (1=在相机前方且落在边距内, 0=贴边指示方向);
     *         方向无法确定时贴向屏幕下边
     */
    public static float[] screenPosition(float ndcX, float ndcY, boolean inFront,
                                         float rightness, float upness,
                                         int width, int height, int margin) {
        float cx = width / 2f;
        float cy = height / 2f;
        // Non-finite projections are handled like points behind the camera.
        boolean front = inFront && Float.isFinite(ndcX) && Float.isFinite(ndcY);

        if (front && Math.abs(ndcX) <= 1f && Math.abs(ndcY) <= 1f) {
            // Maps -1..1 onto 0..width: ndcX 0.5 on a 480-wide GUI gives 240 + 120 = 360.
            float x = cx + ndcX * cx;
            // 屏幕 y 向下，世界 up 向上 → 取反。
            float y = cy - ndcY * cy;
            // 只有落在边距以内才按视野内处理，否则改为贴边。
            if (x >= margin && x <= width - margin && y >= margin && y <= height - margin) {
                return new float[]{x, y, 1f};
            }
        }
        // 从屏幕中心出发的方向（屏幕约定：+x=右，+y=下）.
        double dx;
        double dy;
        if (front) {
            dx = (double) ndcX * cx;
            dy = -ndcY * cy;
        } else {
            // 在身后或投影无效：用相机坐标系里的左右/上下分量定方向 .
            dx = Float.isFinite(rightness) ? rightness : 0;
            dy = Float.isFinite(upness) ? -upness : 0;
        }
        double len = Math.hypot(dx, dy);
        // Written as !(len > 1e-9) so that a NaN length also falls back to pointing down.
        if (!(len > 1.0e-9) || !Double.isFinite(len)) { // 方向退化时指向屏幕下方
            dx = 0;
            dy = 1;
            len = 1;
        }
        dx /= len;
        dy /= len;
        // 沿该方向走到边距框为止 .
        double boxX = Math.max(1, cx - margin);
        double boxY = Math.max(1, cy - margin);
        // t is the distance to whichever box edge the ray meets first. On 480x270 with margin 22
        // the half-sizes are 218 and 113, so direction (0.6, 0.8) hits the bottom at t = 141.25.
        double t = Math.min(
            Math.abs(dx) > 1.0e-9 ? boxX / Math.abs(dx) : Double.MAX_VALUE,
            Math.abs(dy) > 1.0e-9 ? boxY / Math.abs(dy) : Double.MAX_VALUE
        );
        return new float[]{(float) (cx + dx * t), (float) (cy + dy * t), 0f};
    }
}
