package de.calsator.neofab.neoforge.model.data;

/** Daten, die eine Blockentität ihrem Modell mitgibt; NeoFabs Blockentitäten geben keine. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
