/*
 * Replaces a special book's text tooltip with a single component that wraps the lines and shows
 * one timed page at a time. gather swaps the text lines for a Text that carries the lines, wrap
 * width, screen height and time since the hover began; the hover start is tracked in the static
 * fields. The registered factory turns a Text into a ClientText, which wraps, pages and draws it.
 * position then places the box with BookTooltipLayout.nativeOrigin. Both game-bus listeners run at
 * lowest priority, after the other handlers.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.item.SpecialBookItem;
import com.mojang.datafixers.util.Either;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import de.calsator.neofab.neoforge.client.event.RenderTooltipEvent;

/** Shows special-book tooltip text as timed pages that fit the screen. */
final class BookTooltipPresentation {
	/**
	 * Hover tracking shared across gather calls: what was last shown and when.
	 */
	private static WeakReference<Screen> lastScreen = new WeakReference<>(null);
	private static ItemStack lastStack = ItemStack.EMPTY;
	private static List<String> lastText = List.of();
	private static long hoverStarted;
	private static long lastGather;

	private BookTooltipPresentation() {
	}

	static void install(IEventBus modBus, IEventBus gameBus) {
		modBus.addListener(BookTooltipPresentation::registerFactory);
		gameBus.addListener(EventPriority.LOWEST, BookTooltipPresentation::gather);
		gameBus.addListener(EventPriority.LOWEST, BookTooltipPresentation::position);
	}

	private static void registerFactory(RegisterClientTooltipComponentFactoriesEvent event) {
		event.register(Text.class, ClientText::new);
	}

	private static void gather(RenderTooltipEvent.GatherComponents event) {
		// Stops for other items, empty tooltips, screens under 80x60 and tooltips that already
		// hold non-text components. A height of 60 still gives a budget of 3, so page never throws
		// here.
		if (!(event.getItemStack().getItem() instanceof SpecialBookItem)
				|| event.getTooltipElements().isEmpty()
				|| event.getScreenWidth() < 80
				|| event.getScreenHeight() < 60
				|| event.getTooltipElements().stream().anyMatch(line -> line.right().isPresent())) {
			return;
		}

		// orElseThrow cannot fire, because the check above returned on any right-hand element.
		List<FormattedText> elements = event.getTooltipElements().stream()
				.map(line -> line.left().orElseThrow()).toList();
		List<String> text = elements.stream().map(FormattedText::getString).toList();
		Minecraft minecraft = Minecraft.getInstance();
		long now = Util.getMillis();
		// Restarts the page timer when the screen, stack or text changes, when gathering paused
		// for over 250 ms, or when the clock went backwards.
		if (minecraft.gui.screen() != lastScreen.get()
				|| !ItemStack.isSameItemSameComponents(lastStack, event.getItemStack())
				|| !lastText.equals(text)
				|| now - lastGather > 250L
				|| now < lastGather) {
			hoverStarted = now;
			lastScreen = new WeakReference<>(minecraft.gui.screen());
			// Copied so that later changes to the hovered stack do not affect the comparison.
			lastStack = event.getItemStack().copy();
			lastText = text;
		}
		lastGather = now;

		// Wrap width: a screen 200 wide gives 176, and wide screens cap at 320.
		int width = Math.min(320, event.getScreenWidth() - BookTooltipLayout.FRAME * 2);
		Text page = new Text(elements, width, event.getScreenHeight(),
				Math.max(0L, now - hoverStarted));
		// All text lines are replaced by the one paged component.
		event.getTooltipElements().clear();
		event.getTooltipElements().add(Either.right(page));
		event.setMaxWidth(width);
	}

	private static void position(RenderTooltipEvent.Pre event) {
		if (event.getTooltipPositioner() != DefaultTooltipPositioner.INSTANCE
				|| event.getComponents().size() != 1
				|| !(event.getComponents().getFirst() instanceof ClientText text)) {
			return;
		}
		Font font = event.getFont();
		BookTooltipLayout.Origin origin = BookTooltipLayout.nativeOrigin(
				event.getScreenWidth(), event.getScreenHeight(),
				event.getX(), event.getY(), text.getWidth(font), text.getHeight(font) - 2);
		event.setX(origin.x());
		event.setY(origin.y());
	}

	private record Text(List<FormattedText> lines, int width, int screenHeight,
			long elapsedMillis) implements TooltipComponent {
		Text {
			lines = List.copyOf(lines);
		}
	}

	private static final class ClientText implements ClientTooltipComponent {
		private final Text source;
		private Font measuredFont;
		private List<FormattedCharSequence> rows;
		private BookTooltipLayout.Page page;
		private FormattedCharSequence footer;
		private int measuredWidth;

		private ClientText(Text source) {
			this.source = source;
		}

		private void measure(Font font) {
			// Computed once per font; the elapsed time is fixed for each Text, so the page never
			// changes for this instance.
			if (rows != null && measuredFont == font) {
				return;
			}
			ArrayList<FormattedCharSequence> wrapped = new ArrayList<>();
			for (FormattedText line : source.lines()) {
				List<FormattedCharSequence> pieces = font.split(line, source.width);
				// An empty line still takes one blank row.
				wrapped.addAll(pieces.isEmpty() ? List.of(FormattedCharSequence.EMPTY) : pieces);
			}
			rows = List.copyOf(wrapped);
			measuredFont = font;
			// The first wrapped row is the title, so body row i is rows.get(i + 1).
			page = BookTooltipLayout.page(rows.size() - 1, source.screenHeight, source.elapsedMillis);
			footer = Component.translatable("tooltip.b7_survival.special_book.page",
					page.index() + 1, page.count()).withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText();
			int body = 0;
			for (int row = page.firstBodyRow(); row < page.endBodyRow(); row++) {
				body = Math.max(body, font.width(rows.get(row + 1)));
			}
			measuredWidth = Math.max(font.width(rows.getFirst()), body);
			if (page.paged()) {
				// The footer widens the box only when it is drawn.
				measuredWidth = Math.max(measuredWidth, font.width(footer));
			}
		}

		@Override
		public int getWidth(Font font) {
			measure(font);
			return measuredWidth;
		}

		@Override
		public int getHeight(Font font) {
			measure(font);
			return page.componentHeight();
		}

		@Override
		public void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
			measure(font);
			graphics.text(font, rows.getFirst(), x, y, -1, true);
			// The body starts below the title row and the 2-pixel gap.
			int rowY = y + BookTooltipLayout.ROW_HEIGHT + BookTooltipLayout.TITLE_GAP;
			for (int row = page.firstBodyRow(); row < page.endBodyRow(); row++) {
				graphics.text(font, rows.get(row + 1), x, rowY, -1, true);
				rowY += BookTooltipLayout.ROW_HEIGHT;
			}
			if (page.paged()) {
				graphics.text(font, footer, x, rowY, -1, true);
			}
		}
	}
}
