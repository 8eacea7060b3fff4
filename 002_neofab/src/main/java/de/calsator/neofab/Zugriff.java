/*
 * Reads and writes engine state that is not public, for Bruecke: fields found by name through
 * Ref, and the few plain calls that stand for NeoForge additions. A field that is not there reads
 * as null (or empty), so a caller sees no value rather than a failure.
 */
package de.calsator.neofab;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.PlayerDataStorage;

/** Zugriff auf nicht öffentliche Felder des Spiels. */
final class Zugriff {
    private Zugriff() {
    }

    /** Das Ziel, auf das ein Gegenstand gerichtet ist (etwa ein Kompass auf einen Spieler); ohne Ziel {@code null}. */
    static UUID itemZiel(Object stapel) {
        return Ref.feld(stapel, "target");
    }

    /** Ob auf dem Klienten Umschalt gedrückt ist; auf dem Server nie. */
    static boolean shift() {
        var klient = Ref.klasse("net.minecraft.client.Minecraft");
        if (klient == null) return false;
        Object minecraft = Ref.aufruf(klient, "getInstance", new Class<?>[0]);
        return minecraft != null && Boolean.TRUE.equals(Ref.aufruf(minecraft, "hasShiftDown", new Class<?>[0]));
    }

    static ItemStack klon(Block block, LevelReader welt, BlockPos pos, BlockState zustand, boolean mitDaten) {
        return block.getCloneItemStack(welt, pos, zustand, mitDaten);
    }

    /** Die Verbindung hinter einem Ereignis oder Paket-Lauscher. */
    static Connection verbindung(Object quelle) {
        if (quelle instanceof Connection c) return c;
        Connection c = Ref.feld(quelle, "connection");
        if (c != null) return c;
        Object lauscher = Ref.feld(quelle, "listener");
        return lauscher != null ? Ref.feld(lauscher, "connection") : null;
    }

    static io.netty.channel.Channel kanal(Connection verbindung) {
        return Ref.feld(verbindung, "channel");
    }

    static Object serverRessourcen(Object server) {
        return Ref.feld(server, "resources");
    }

    static PlayerDataStorage spielerDaten(Object server) {
        return Ref.feld(server, "playerDataStorage");
    }

    static File spielerOrdner(Object spielerDaten) {
        Object ordner = Ref.feld(spielerDaten, "playerDir");
        return ordner instanceof Path p ? p.toFile() : (File) ordner;
    }

    /** Die Kennung der Beutetabelle, aus der ein Beutekontext würfelt. */
    static Identifier lootId(Object kontext) {
        Object schluessel = Ref.feld(kontext, "lootTableId");
        if (schluessel instanceof Identifier id) return id;
        return schluessel instanceof ResourceKey<?> key ? key.identifier() : null;
    }

    static RecipeMap rezepte(Object quelle) {
        return Ref.feld(quelle, "recipes");
    }

    static HolderSet<?> zutatWerte(Object zutat) {
        return Ref.feld(zutat, "values");
    }

    /** Verwirft die zwischengespeicherten Merkmale je Schritt, damit sie neu berechnet werden. */
    static void featuresNeu(Object merkmale) {
        Ref.setzen(merkmale, "featuresPerStep", null);
    }

    /** Die Schlüssel einer rohen Eingabe (ihres Tags). */
    static Set<?> schluessel(Object eingabe) {
        CompoundTag tag = Ref.feld(eingabe, "input");
        return tag == null ? Set.of() : tag.keySet();
    }

    /** Schreibt alle Einträge des Tags in die rohe Ausgabe. */
    static void speichern(Object ausgabe, CompoundTag tag) {
        CompoundTag ziel = Ref.feld(ausgabe, "output");
        if (ziel != null) ziel.merge(tag);
    }

    /** Setzt die Kosten des Amboss-Menüs, zu dem der Kontext gehört. */
    static void amboss(Object kontext, int kosten) {
        Object menue = Ref.feld(kontext, "menu");
        Object wert = Ref.feld(menue != null ? menue : kontext, "cost");
        if (wert != null) Ref.aufruf(wert, "set", new Class<?>[]{int.class}, kosten);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static BlockEntityType<?> beTyp(Object fabrik, Block[] bloecke) {
        return new BlockEntityType((BlockEntityType.BlockEntitySupplier) fabrik, Set.of(bloecke));
    }
}
