package de.calsator.neofab.neoforge.transfer.transaction;

public class Transaction {
}
