package de.calsator.neofab.neoforge.transfer;

import de.calsator.neofab.neoforge.transfer.transaction.Transaction;

/** Speicherplätze für eine Art von Ressource (Fluide, Gegenstände); Einfügen geschieht in einer
 *  Transaktion und gilt erst mit ihrem Abschluss. */
public interface ResourceHandler<T> {
    int size();

    T getResource(int index);

    long getAmountAsLong(int index);

    long getCapacityAsLong(int index, T resource);

    boolean isValid(int index, T resource);

    /** Fügt bis zu {@code amount} ein und meldet, wie viel genommen wurde. */
    int insert(T resource, int amount, Transaction transaction);

    int extract(T resource, int amount, Transaction transaction);
}
