package de.calsator.neofab.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
