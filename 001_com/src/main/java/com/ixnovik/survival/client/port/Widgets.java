/*
 * Gives one-call geometry helpers for widgets and selection lists, wrapping their individual
 * setters and getters.
 */
package com.ixnovik.survival.client.port;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;

/** Helpers for widget and selection list geometry. */
public final class Widgets {
    private Widgets() {
    }

    public static void setRectangle(AbstractWidget widget, int width, int height, int x, int y) {
        widget.m_93674_(width);
        widget.setHeight(height);
        widget.m_252865_(x);
        widget.m_253211_(y);
    }

    public static void setSize(AbstractWidget widget, int width, int height) {
        widget.m_93674_(width);
        widget.setHeight(height);
    }

    public static int getRight(AbstractWidget widget) {
        // Widget edges are derived as position plus extent: x 10 with width 100 gives a right edge
        // of 110.
        return widget.m_252754_() + widget.m_5711_();
    }

    public static int getBottom(AbstractWidget widget) {
        return widget.m_252907_() + widget.m_93694_();
    }

    public static int getX(AbstractSelectionList<?> list) {
        return list.getLeft();
    }

    public static int getY(AbstractSelectionList<?> list) {
        return list.getTop();
    }

    public static int getRight(AbstractSelectionList<?> list) {
        return list.getRight();
    }

    public static int getBottom(AbstractSelectionList<?> list) {
        return list.getBottom();
    }

    /**
     * The left edge is read before the resize and set again afterwards, so the list keeps its
     * horizontal place. For width 200, height 150 and y 30, the resize call receives 200, 180, 30,
     * 180.
     */
    public static void updateSizeAndPosition(AbstractSelectionList<?> list, int width, int height, int y) {
        int x = list.getLeft();
        list.m_93437_(width, y + height, y, y + height);
        list.m_93507_(x);
    }

    public static void setX(AbstractSelectionList<?> list, int x) {
        list.m_93507_(x);
    }

    public static void clampScrollAmount(AbstractSelectionList<?> list) {
        // Passes the current scroll amount back through the setter, so whatever limits that setter
        // applies are applied to the current value.
        list.m_93410_(list.m_93517_());
    }
}
