package de.calsator.neofab.neoforge.client.gui.widget;

public class ScrollPanel {
}
