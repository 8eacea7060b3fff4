package de.calsator.neofab.neoforge.transfer.access;

public class ItemAccess {
}
