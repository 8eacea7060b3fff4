// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.b7arsenal.core.data;

/** One gun's definition as b7_arsenal loads it: category, fire rate and reload. */
public class GunDef {
    public String id;
    public String category;
    public int rpm;
    public int capacity;
    public Reload reload;

    public enum ReloadType {
        MAGAZINE,
        TUBE
    }

    public record Reload(ReloadType type, int ticks) {
    }
}
