package de.calsator.neofab.neoforge.client.event;

public class RenderTooltipEvent {
}
