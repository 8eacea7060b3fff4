package de.calsator.neofab.neoforge.event.entity.living;

public class LivingDamageEvent {
}
