package de.calsator.neofab.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

/** Eine Transaktion: was darin vorgemerkt wird, geschieht erst bei {@link #commit()}; ohne
 *  Abschluss geschlossen, verfällt es. */
public final class Transaction implements AutoCloseable {
    private final List<Runnable> beimAbschluss = new ArrayList<>();
    private boolean offen = true;

    private Transaction() {
    }

    public static Transaction openRoot() {
        return new Transaction();
    }

    /** Merkt eine Wirkung für den Abschluss vor. */
    public void onCommit(Runnable wirkung) {
        if (!offen) {
            throw new IllegalStateException("Transaktion ist geschlossen");
        }
        beimAbschluss.add(wirkung);
    }

    public void commit() {
        if (!offen) {
            throw new IllegalStateException("Transaktion ist geschlossen");
        }
        offen = false;
        beimAbschluss.forEach(Runnable::run);
        beimAbschluss.clear();
    }

    @Override
    public void close() {
        offen = false;
        beimAbschluss.clear();
    }
}
