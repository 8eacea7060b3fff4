package de.calsator.neofab.fml.common;

public @interface EventBusSubscriber {
}
