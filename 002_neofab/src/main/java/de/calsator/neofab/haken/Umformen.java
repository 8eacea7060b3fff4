/*
 * Rewrites selected target classes in ASM tree form so that they call hook and event methods at
 * fixed points. umformen picks the transformations by the internal class name; each one looks up a
 * method by exact name and descriptor, searches its instruction list for a fixed bytecode pattern,
 * and inserts or replaces instructions there. Every outcome is reported through LOG. Shared
 * helpers find methods, skip pseudo-instructions, build invoke nodes and entry-state frames.
 * verlaengern adds a trailing parameter by copying a body and turning the old method into a
 * forwarder. All changes go into the passed ClassNode; LOG is the only static state that can be
 * changed.
 */
package de.calsator.neofab.haken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Consumer;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Formt Minecraft-Klassen per ASM um, damit an den passenden Stellen die
 * NeoForge-Haken und -Ereignisse aufgerufen werden.
 */
public final class Umformen implements Opcodes {

    /** Mitteilung beim Umformen. */
    public static Consumer<String> LOG = mitteilung -> {};

    /**
     * Internal names use slashes. They serve as invoke owners and inside descriptors, and umformen
     * and ZIELE compare them against ClassNode.name, so they must match that name exactly.
     */
    static final String IS = "net/minecraft/world/item/ItemStack";
    static final String LV = "net/minecraft/world/level/Level";
    static final String PL = "net/minecraft/world/entity/player/Player";
    static final String EN = "net/minecraft/world/entity/Entity";
    static final String LE = "net/minecraft/world/entity/LivingEntity";
    static final String SL = "net/minecraft/server/level/ServerLevel";
    static final String SP = "net/minecraft/server/level/ServerPlayer";
    static final String BP = "net/minecraft/core/BlockPos";
    static final String BS = "net/minecraft/world/level/block/state/BlockState";
    static final String DS = "net/minecraft/world/damagesource/DamageSource";
    static final String DC = "de/calsator/neofab/neoforge/common/damagesource/DamageContainer";
    static final String STAPELUNG = "java/util/Stack";
    static final String HK = "de/calsator/neofab/haken/Haken";
    static final String CH = "de/calsator/neofab/neoforge/common/CommonHooks";
    static final String EH = "de/calsator/neofab/neoforge/event/EventHooks";
    static final String KH = "de/calsator/neofab/neoforge/client/ClientHooks";
    static final String CRIT = "de/calsator/neofab/neoforge/event/entity/player/CriticalHitEvent";
    static final String STAPEL = "de/calsator/neofab/neoforge/event/ItemStackedOnOtherEvent";
    static final String BRUCH = "de/calsator/neofab/neoforge/event/level/block/BreakBlockEvent";
    static final String BOGEN = "net/minecraft/world/item/BowItem";
    static final String MENUE = "net/minecraft/world/inventory/AbstractContainerMenu";
    static final String ABBAU = "net/minecraft/server/level/ServerPlayerGameMode";
    static final String HAND = "net/minecraft/client/renderer/ItemInHandRenderer";
    static final String OFEN = "net/minecraft/world/level/block/entity/AbstractFurnaceBlockEntity";

    /** Klassen, die umgeformt werden. */
    public static final Set<String> ZIELE = Set.of(
            BOGEN, MENUE, ABBAU, HAND, OFEN, LE, LV, IS, PL, SP);

    /**
     * Only static members; never instantiated.
     */
    private Umformen() {}

    /** Formt eine Klasse um; welcher Haken einzusetzen ist, entscheidet der Name. */
    public static void umformen(ClassNode klasse) {
        // A RuntimeException from any transformation is caught and only logged. Edits made to the
        // ClassNode before the exception stay in place, so the class may be handed on partly
        // transformed.
        try {
            // Names without a case fall to the empty default and are left untouched. The ten
            // cases are the same names listed in ZIELE.
            switch (klasse.name) {
                case BOGEN -> bogen(klasse);
                case MENUE -> stapelnAuf(klasse);
                case ABBAU -> abbauen(klasse);
                case HAND -> haende(klasse);
                case OFEN -> ofen(klasse);
                case LE -> {
                    ausruestung(klasse);
                    behaelterStapel(klasse);
                    eingehend(klasse);
                    vorDemAbzug(klasse);
                    tod(klasse);
                }
                case LV -> blockSetzen(klasse);
                case IS -> haltbarkeit(klasse);
                case PL -> {
                    kritisch(klasse);
                    angriff(klasse);
                    vorDemAbzug(klasse);
                }
                case SP -> tod(klasse);
                default -> {}
            }
        } catch (RuntimeException fehler) {
            LOG.accept("FEHLER Umformen " + klasse.name + ": " + fehler);
        }
    }

    // --- ASM-Werkzeug -------------------------------------------------------

    static MethodNode methode(ClassNode klasse, String name, String desc) {
        // Linear scan that returns the first method whose name and full descriptor both match, so
        // overloads are told apart by descriptor. Returns null when nothing matches, and every
        // caller checks for that.
        for (MethodNode m : klasse.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) return m;
        }
        return null;
    }

    static boolean hat(ClassNode klasse, String name, String desc) {
        return methode(klasse, name, desc) != null;
    }

    /**
     * Returns the next real instruction, skipping labels, line numbers and frames, which report
     * opcode -1 in ASM. Returns null at the end of the list or for null input. The pattern
     * matchers use it so that a label or line number between two instructions does not break a
     * match.
     */
    static AbstractInsnNode nx(AbstractInsnNode befehl) {
        AbstractInsnNode naechster = (befehl == null ? null : befehl.getNext());
        while (naechster != null && naechster.getOpcode() < 0) {
            naechster = naechster.getNext();
        }
        return naechster;
    }

    /**
     * The interface flag is set only for INVOKEINTERFACE; every call built in this class is
     * static, virtual or special on a class owner.
     */
    static MethodInsnNode aufruf(int opcode, String owner, String name, String desc) {
        return new MethodInsnNode(opcode, owner, name, desc, opcode == INVOKEINTERFACE);
    }

    /** Ein Rahmen wie am Methodenanfang: this (falls nicht statisch) und die Parameter. */
    static FrameNode anfangsRahmen(ClassNode klasse, MethodNode methode) {
        // The F_NEW frame lists the locals valid at method entry, with an empty stack. In a
        // constructor, this is still UNINITIALIZED_THIS. It is used at jump targets inserted at
        // the very start of a method, where only this and the parameters are defined. ASM frames
        // list a long or double as a single element, so there is one entry per parameter.
        java.util.List<Object> lokale = new java.util.ArrayList<>();
        if ((methode.access & ACC_STATIC) == 0) {
            lokale.add(methode.name.equals("<init>") ? Opcodes.UNINITIALIZED_THIS : klasse.name);
        }
        for (Type typ : Type.getArgumentTypes(methode.desc)) {
            lokale.add(rahmenTyp(typ));
        }
        return new FrameNode(F_NEW, lokale.size(), lokale.toArray(), 0, new Object[0]);
    }

    /**
     * Maps a type to its frame verification type. Boolean, byte, char and short collapse to
     * INTEGER, as the JVM treats them. For objects and arrays the internal name is used, for
     * example "[I" for an int array.
     */
    static Object rahmenTyp(Type typ) {
        return switch (typ.getSort()) {
            case Type.BOOLEAN, Type.BYTE, Type.CHAR, Type.SHORT, Type.INT -> INTEGER;
            case Type.FLOAT -> FLOAT;
            case Type.LONG -> LONG;
            case Type.DOUBLE -> DOUBLE;
            default -> typ.getInternalName(); // Objekt oder Array
        };
    }

    /**
     * Picks the typed load opcode, for example FLOAD for float, LLOAD for long and ALOAD for any
     * reference.
     */
    static int ladeOp(Type typ) {
        return typ.getOpcode(ILOAD);
    }

    /**
     * Typed store counterpart of ladeOp, for example ISTORE for int or boolean.
     */
    static int speicherOp(Type typ) {
        return typ.getOpcode(ISTORE);
    }

    /**
     * Hängt einen Parameter an eine Methode an: eine Kopie mit der längeren Beschreibung
     * übernimmt den Rumpf, die alte Methode ruft sie mit {@code ladeBefehl} als zusätzlichem
     * Argument auf. Gibt es die längere Form schon, wird sie zurückgegeben.
     */
    static MethodNode verlaengern(ClassNode klasse, MethodNode methode, Type zusatz,
            AbstractInsnNode ladeBefehl) {
        // Builds the longer descriptor by appending zusatz to the old argument list. For example,
        // setItem (ILnet/minecraft/world/item/ItemStack;)V with a boolean becomes
        // (ILnet/minecraft/world/item/ItemStack;Z)V.
        Type[] altArgs = Type.getArgumentTypes(methode.desc);
        Type[] neuArgs = Arrays.copyOf(altArgs, altArgs.length + 1);
        neuArgs[altArgs.length] = zusatz;
        String neuDesc = Type.getMethodDescriptor(Type.getReturnType(methode.desc), neuArgs);
        // Makes the call repeatable: if the longer form already exists, it is returned and the old
        // method is not touched a second time.
        if (hat(klasse, methode.name, neuDesc)) {
            return methode(klasse, methode.name, neuDesc);
        }

        // Kopie der Ursprungsmethode
        MethodNode kopie = new MethodNode(methode.access, methode.name, neuDesc, null,
                methode.exceptions == null ? null : methode.exceptions.toArray(new String[0]));
        // Replays the whole old body, including instructions, try-catch blocks, frames and local
        // tables, into the copy. The header fields are set again right afterwards so the copy's
        // own name and longer descriptor apply.
        methode.accept(kopie);
        kopie.access = methode.access;
        kopie.name = methode.name;
        kopie.desc = neuDesc;
        kopie.signature = null; // generische Signatur der alten Form passt nicht mehr
        // First local slot after this and the old parameters. Example: instance setItem(int,
        // ItemStack) gives 1 + 1 + 1 = 3. A boolean added there takes slot 3, so locals that used
        // slot 3 and up move to slot 4 and up.
        int alteLokaleGrenze = ((methode.access & ACC_STATIC) == 0 ? 1 : 0)
                + java.util.Arrays.stream(altArgs).mapToInt(Type::getSize).sum();
        int zusatzGroesse = zusatz.getSize();
        // This counts frame entries, not slots. Frames list a long or double as one element, so
        // the number of parameters is used instead of their sizes.
        int zusatzIndex = ((methode.access & ACC_STATIC) == 0 ? 1 : 0) + altArgs.length;

        // Lokalvariablen hinter den neuen Parameter schieben
        for (AbstractInsnNode i : kopie.instructions) {
            // Every local access at or above the boundary is shifted by the new parameter's size.
            // Parameter slots below the boundary keep their numbers.
            if (i instanceof VarInsnNode v && v.var >= alteLokaleGrenze) {
                v.var += zusatzGroesse;
            } else if (i instanceof IincInsnNode in && in.var >= alteLokaleGrenze) {
                in.var += zusatzGroesse;
            } else if (i instanceof FrameNode f
                    && (f.type == F_NEW || f.type == F_FULL) && f.local != null
                    && f.local.size() >= zusatzIndex) {
                // Only F_NEW and F_FULL frames carry a complete local list that can be edited by
                // position. The new parameter's type is inserted right after the old parameters.
                // Frames with fewer entries than that are left unchanged.
                java.util.List<Object> lokale = new java.util.ArrayList<>(f.local);
                lokale.add(zusatzIndex, rahmenTyp(zusatz));
                f.local = lokale;
            }
        }
        // Shifts the debug local-variable table in the same way, so names stay attached to the
        // right slots.
        if (kopie.localVariables != null) {
            for (LocalVariableNode v : kopie.localVariables) {
                if (v.index >= alteLokaleGrenze) v.index += zusatzGroesse;
            }
        }
        // Annotationen und Parameterangaben der alten Form passen nicht mehr; sie entfallen
        kopie.visibleAnnotations = null;
        kopie.invisibleAnnotations = null;
        kopie.visibleParameterAnnotations = null;
        kopie.invisibleParameterAnnotations = null;
        kopie.parameters = null;
        // The copied body is unchanged, so only maxLocals grows, by 1 or by 2 for a long or
        // double.
        kopie.maxLocals = methode.maxLocals + zusatzGroesse;
        kopie.maxStack = methode.maxStack;

        // Die alte Methode ruft die neue und reicht alles durch
        InsnList liste = new InsnList();
        // Rebuilds the old method as a forwarder. It loads this if the method is not static, then
        // each parameter with its typed opcode, moving the slot index by 2 for long and double.
        // Then ladeBefehl pushes the extra value. Example for setItem: ALOAD 0, ILOAD 1, ALOAD 2,
        // ICONST_0, invoke, RETURN.
        int index = 0;
        if ((methode.access & ACC_STATIC) == 0) liste.add(new VarInsnNode(ALOAD, index++));
        for (Type typ : altArgs) {
            liste.add(new VarInsnNode(ladeOp(typ), index));
            index += typ.getSize();
        }
        liste.add(ladeBefehl);
        // Picks the call kind: static methods use INVOKESTATIC and private ones INVOKESPECIAL. All
        // others use INVOKEVIRTUAL, so a subclass override of the longer form is the one that
        // runs.
        int stil = (methode.access & ACC_STATIC) != 0 ? INVOKESTATIC
                : (methode.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
        liste.add(aufruf(stil, klasse.name, methode.name, neuDesc));
        // The return opcode follows the return type; V yields a plain RETURN.
        liste.add(new InsnNode(Type.getReturnType(methode.desc).getOpcode(IRETURN)));
        methode.instructions = liste;
        // The old try-catch blocks and local table refer to labels that were in the replaced body,
        // so they are cleared.
        methode.tryCatchBlocks = new ArrayList<>();
        methode.localVariables = null;
        // After the loop, index equals the slots taken by this and the parameters. The extra value
        // needs at most two more stack slots.
        methode.maxLocals = index;
        methode.maxStack = index + 2;

        // The copy is appended to the class. ofen and ausruestung ignore the returned node.
        klasse.methods.add(kopie);
        return kopie;
    }

    // --- die Umformungen ----------------------------------------------------

    /** releaseUsing: nach der Berechnung der Ladezeit wird ArrowLooseEvent gefeuert. */
    static void bogen(ClassNode klasse) {
        // Only the exact descriptor is handled; without it, the class is left unchanged.
        MethodNode releaseUsing = methode(klasse, "releaseUsing",
                "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;"
                        + "Lnet/minecraft/world/entity/LivingEntity;I)Z");
        if (releaseUsing == null) return;
        // Slot des auf Player gecasteten Nutzers merken, dann die Ladezeit nach
        // getUseDuration() - ... durch das Ergebnis des Ereignisses ersetzen
        int spielerIndex = -1;
        for (AbstractInsnNode i : releaseUsing.instructions) {
            if (spielerIndex < 0 && i instanceof TypeInsnNode instanz
                    && instanz.getOpcode() == CHECKCAST && instanz.desc.equals(PL)
                    && nx(instanz) instanceof VarInsnNode speichern
                    && speichern.getOpcode() == ASTORE) {
                spielerIndex = speichern.var;
            }
            // Pattern: a getUseDuration call, any one real instruction, ISUB, then an ISTORE. The
            // ISTORE's slot holds the computed charge time.
            if (spielerIndex >= 0 && i instanceof MethodInsnNode aufruf
                    && aufruf.name.equals("getUseDuration")
                    && nx(i) != null && nx(nx(i)) != null
                    && nx(nx(i)).getOpcode() == ISUB
                    && nx(nx(nx(i))) instanceof VarInsnNode ladezeit
                    && ladezeit.getOpcode() == ISTORE) {
                // Inserted right after that store. It loads the ItemStack (slot 1), the Level
                // (slot 2), the player and the charge time, calls onArrowLoose, and writes back
                // Math.max(result, -1). Examples: a result of -5 is stored as -1, and a result of
                // 12 stays 12.
                InsnList einsetzen = new InsnList();
                einsetzen.add(new VarInsnNode(ALOAD, 1));
                einsetzen.add(new VarInsnNode(ALOAD, 2));
                einsetzen.add(new VarInsnNode(ALOAD, spielerIndex));
                einsetzen.add(new VarInsnNode(ILOAD, ladezeit.var));
                einsetzen.add(aufruf(INVOKESTATIC, EH, "onArrowLoose",
                        "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/level/Level;"
                                + "Lnet/minecraft/world/entity/player/Player;I)I"));
                einsetzen.add(new InsnNode(ICONST_M1));
                einsetzen.add(aufruf(INVOKESTATIC, "java/lang/Math", "max", "(II)I"));
                einsetzen.add(new VarInsnNode(ISTORE, ladezeit.var));
                releaseUsing.instructions.insert(ladezeit, einsetzen);
                LOG.accept("Umformen: BowItem.releaseUsing -> ArrowLooseEvent");
                // Only the first matching site is changed.
                return;
            }
        }
        LOG.accept("Umformen: BowItem.releaseUsing Stelle nicht gefunden");
    }

    /** Gegenstände aufeinanderlegen: zuerst ItemStackedOnOtherEvent; bei Abbruch dessen Ergebnis. */
    static void stapelnAuf(ClassNode klasse) {
        MethodNode methode = methode(klasse, "tryItemClickBehaviourOverride",
                "(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/inventory/ClickAction;"
                        + "Lnet/minecraft/world/inventory/Slot;"
                        + "Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z");
        if (methode == null) return;
        // neuer Lokalslot für das Ereignis
        int ergebnisIndex = methode.maxLocals++;
        InsnList liste = new InsnList();
        // The two ItemStack arguments go to the hook in reverse parameter order: slot 5 first,
        // then slot 4. The last argument is the SlotAccess that this.createCarriedSlotAccess()
        // returns, which is why this is loaded last.
        liste.add(new VarInsnNode(ALOAD, 5)); // zweiter ItemStack
        liste.add(new VarInsnNode(ALOAD, 4)); // erster ItemStack
        liste.add(new VarInsnNode(ALOAD, 3)); // slot
        liste.add(new VarInsnNode(ALOAD, 2)); // clickAction
        liste.add(new VarInsnNode(ALOAD, 1)); // player
        liste.add(new VarInsnNode(ALOAD, 0)); // this
        liste.add(aufruf(INVOKEVIRTUAL, klasse.name, "createCarriedSlotAccess",
                "()Lnet/minecraft/world/entity/SlotAccess;"));
        liste.add(aufruf(INVOKESTATIC, CH, "onItemStackedOn",
                "(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;"
                        + "Lnet/minecraft/world/inventory/Slot;Lnet/minecraft/world/inventory/ClickAction;"
                        + "Lnet/minecraft/world/entity/player/Player;"
                        + "Lnet/minecraft/world/entity/SlotAccess;)Lde/calsator/neofab/neoforge/event/ItemStackedOnOtherEvent;"));
        // Stores the event and reloads it. If isCanceled returns 0, the code jumps to the original
        // body. Otherwise the method returns the event's cancellation result at once.
        liste.add(new VarInsnNode(ASTORE, ergebnisIndex));
        liste.add(new VarInsnNode(ALOAD, ergebnisIndex));
        liste.add(aufruf(INVOKEVIRTUAL, STAPEL, "isCanceled", "()Z"));
        LabelNode sprungZiel = new LabelNode();
        liste.add(new JumpInsnNode(IFEQ, sprungZiel));
        liste.add(new VarInsnNode(ALOAD, ergebnisIndex));
        liste.add(aufruf(INVOKEVIRTUAL, STAPEL, "getCancellationResult", "()Z"));
        liste.add(new InsnNode(IRETURN));
        liste.add(sprungZiel);
        // At the label, only the entry locals are declared. The event slot is not used past this
        // point, so leaving it out of the frame is fine.
        liste.add(anfangsRahmen(klasse, methode)); // Rahmen für das Sprungziel
        // Inserting with no anchor puts the list before the first original instruction, so the
        // hook runs before any original code.
        methode.instructions.insert(liste);
        LOG.accept("Umformen: AbstractContainerMenu.tryItemClickBehaviourOverride -> ItemStackedOnOtherEvent");
    }

    /** Blöcke abbauen: vor dem Abbau BreakBlockEvent feuern; bei Abbruch false zurückgeben. */
    static void abbauen(ClassNode klasse) {
        MethodNode methode = methode(klasse, "destroyBlock", "(Lnet/minecraft/core/BlockPos;)Z");
        if (methode == null) return;
        // Arguments for fireBlockBreak, in order: the level field, the gameModeForPlayer field,
        // the player field, the position from slot 1, and the block state that
        // level.getBlockState(pos) currently returns for that position.
        InsnList liste = new InsnList();
        liste.add(new VarInsnNode(ALOAD, 0));
        liste.add(new FieldInsnNode(GETFIELD, klasse.name, "level", "L" + SL + ";"));
        liste.add(new VarInsnNode(ALOAD, 0));
        liste.add(new FieldInsnNode(GETFIELD, klasse.name, "gameModeForPlayer", "Lnet/minecraft/world/level/GameType;"));
        liste.add(new VarInsnNode(ALOAD, 0));
        liste.add(new FieldInsnNode(GETFIELD, klasse.name, "player", "L" + SP + ";"));
        liste.add(new VarInsnNode(ALOAD, 1));
        liste.add(new VarInsnNode(ALOAD, 0));
        liste.add(new FieldInsnNode(GETFIELD, klasse.name, "level", "L" + SL + ";"));
        liste.add(new VarInsnNode(ALOAD, 1));
        liste.add(aufruf(INVOKEVIRTUAL, SL, "getBlockState", "(L" + BP + ";)L" + BS + ";"));
        liste.add(aufruf(INVOKESTATIC, CH, "fireBlockBreak",
                "(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/GameType;"
                        + "Lnet/minecraft/world/entity/player/Player;"
                        + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;"
                        + ")Lde/calsator/neofab/neoforge/event/level/block/BreakBlockEvent;"));
        // The returned event is only asked whether it was cancelled and is not kept.
        liste.add(aufruf(INVOKEVIRTUAL, BRUCH, "isCanceled", "()Z"));
        LabelNode sprungZiel = new LabelNode();
        liste.add(new JumpInsnNode(IFEQ, sprungZiel));
        // A cancelled event makes destroyBlock return false before any original code runs.
        liste.add(new InsnNode(ICONST_0));
        liste.add(new InsnNode(IRETURN));
        liste.add(sprungZiel);
        liste.add(anfangsRahmen(klasse, methode));
        methode.instructions.insert(liste);
        LOG.accept("Umformen: ServerPlayerGameMode.destroyBlock -> BreakBlockEvent");
    }

    /** Hände zeichnen: vor jedem Arm ClientHooks.renderSpecificFirstPersonHand fragen. */
    static void haende(ClassNode klasse) {
        // The arm call takes ten arguments: player, float, float, hand, float, ItemStack, float,
        // PoseStack, collector, int. The indices 0 to 9 used below follow this order.
        String armDesc = "(Lnet/minecraft/client/player/AbstractClientPlayer;"
                + "FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;"
                + "FLcom/mojang/blaze3d/vertex/PoseStack;"
                + "Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V";
        MethodNode submitHands = methode(klasse, "submitHandsWithItems",
                "(FLcom/mojang/blaze3d/vertex/PoseStack;"
                        + "Lnet/minecraft/client/renderer/SubmitNodeCollector;"
                        + "Lnet/minecraft/client/player/LocalPlayer;I)V");
        // Fehlt eine der Methoden, bleibt die Klasse unverändert
        if (submitHands == null || !hat(klasse, "submitArmWithItem", armDesc)) return;
        // Statische Hilfsmethode (Renderer, boolean, Arm-Argumente): zeichnet den Arm nur,
        // wenn das boolean false ist
        String wennNichtDesc = "(L" + klasse.name + ";Z" + armDesc.substring(1);
        // The helper is created only once; on a later run it is already found by name and
        // descriptor.
        if (!hat(klasse, "neofab$armWennNicht", wennNichtDesc)) {
            MethodNode wennNicht = new MethodNode(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC,
                    "neofab$armWennNicht", wennNichtDesc, null, null);
            LabelNode sprungZiel = new LabelNode();
            // Slot 0 holds the renderer and slot 1 the boolean. A nonzero boolean jumps straight
            // to the return. Otherwise the helper loads the renderer and the arm arguments from
            // slot 2 on and calls submitArmWithItem virtually.
            wennNicht.instructions.add(new VarInsnNode(ILOAD, 1));
            wennNicht.instructions.add(new JumpInsnNode(IFNE, sprungZiel));
            wennNicht.instructions.add(new VarInsnNode(ALOAD, 0));
            int lokalIndex = 2;
            for (Type typ : Type.getArgumentTypes(armDesc)) {
                wennNicht.instructions.add(new VarInsnNode(ladeOp(typ), lokalIndex));
                lokalIndex += typ.getSize();
            }
            wennNicht.instructions.add(aufruf(INVOKEVIRTUAL, klasse.name, "submitArmWithItem", armDesc));
            wennNicht.instructions.add(sprungZiel);
            // A frame with the entry locals marks the jump target. Because the helper is static,
            // the list starts with the renderer and the int.
            wennNicht.instructions.add(anfangsRahmen(klasse, wennNicht)); // Rahmen für das Sprungziel
            wennNicht.instructions.add(new InsnNode(RETURN));
            // All arm arguments have size 1, so lokalIndex ends at 2 + 10 = 12. That also covers
            // the peak stack of renderer plus ten arguments.
            wennNicht.maxLocals = lokalIndex;
            wennNicht.maxStack = lokalIndex;
            klasse.methods.add(wennNicht);
        }
        // Jeden Aufruf von submitArmWithItem ersetzen
        Type[] armTypen = Type.getArgumentTypes(armDesc);
        int anzahl = 0;
        // Iterates over an array snapshot, so inserting and removing nodes does not disturb the
        // loop.
        for (AbstractInsnNode i : submitHands.instructions.toArray()) {
            if (i instanceof MethodInsnNode aufruf && aufruf.owner.equals(klasse.name)
                    && aufruf.name.equals("submitArmWithItem") && aufruf.desc.equals(armDesc)) {
                // Argumente in neue Lokale speichern, den Hand-Haken fragen und dessen Ergebnis
                // samt aller Argumente an die Hilfsmethode geben
                int startLokal = submitHands.maxLocals;
                int[] lokalIndizes = new int[armTypen.length];
                int laufend = startLokal;
                for (int i2 = 0; i2 < armTypen.length; i2++) {
                    lokalIndizes[i2] = laufend;
                    laufend += armTypen[i2].getSize();
                }
                submitHands.maxLocals = laufend;
                InsnList einsetzen = new InsnList();
                // Arguments are stored in reverse order because the last one is on top of the
                // stack. After the loop, only the renderer is left on the stack.
                for (int i2 = armTypen.length - 1; i2 >= 0; i2--) {
                    einsetzen.add(new VarInsnNode(speicherOp(armTypen[i2]), lokalIndizes[i2]));
                }
                // The hook takes the arguments in its own order, with the four floats from
                // argument positions 1, 2, 4 and 6. Its boolean result ends up above the renderer.
                einsetzen.add(new VarInsnNode(ALOAD, lokalIndizes[3])); // hand
                einsetzen.add(new VarInsnNode(ALOAD, lokalIndizes[7])); // poseStack
                einsetzen.add(new VarInsnNode(ALOAD, lokalIndizes[8])); // collector
                einsetzen.add(new VarInsnNode(ILOAD, lokalIndizes[9])); // int-Argument
                einsetzen.add(new VarInsnNode(FLOAD, lokalIndizes[1])); // erster float
                einsetzen.add(new VarInsnNode(FLOAD, lokalIndizes[2])); // zweiter float
                einsetzen.add(new VarInsnNode(FLOAD, lokalIndizes[4])); // dritter float
                einsetzen.add(new VarInsnNode(FLOAD, lokalIndizes[6])); // vierter float
                einsetzen.add(new VarInsnNode(ALOAD, lokalIndizes[5])); // itemStack
                einsetzen.add(aufruf(INVOKESTATIC, KH, "renderSpecificFirstPersonHand",
                        "(Lnet/minecraft/world/InteractionHand;Lcom/mojang/blaze3d/vertex/PoseStack;"
                        + "Lnet/minecraft/client/renderer/SubmitNodeCollector;IFFFF"
                        + "Lnet/minecraft/world/item/ItemStack;)Z"));
                // Reloading all ten arguments leaves renderer, boolean and arguments on the stack,
                // which is exactly the helper's parameter list. The helper then skips the arm when
                // the hook returned true.
                for (int i2 = 0; i2 < armTypen.length; i2++) {
                    einsetzen.add(new VarInsnNode(ladeOp(armTypen[i2]), lokalIndizes[i2]));
                }
                einsetzen.add(aufruf(INVOKESTATIC, klasse.name, "neofab$armWennNicht", wennNichtDesc));
                // The replacement goes in after the original call, and then that call is removed,
                // so the new code takes its exact place.
                submitHands.instructions.insert(i, einsetzen);
                submitHands.instructions.remove(i);
                anzahl++;
            }
        }
        // The increase is applied once per run, even when no call was replaced.
        submitHands.maxStack += 4; // Platz für die zusätzlichen Argumente
        LOG.accept("Umformen: ItemInHandRenderer.submitHandsWithItems -> " + anzahl + " Hand-Haken");
    }

    /** Öfen: Feld recipeType ergänzen und setItem um ein boolean verlängern. */
    static void ofen(ClassNode klasse) {
        String rezeptTypDesc = "Lnet/minecraft/world/item/crafting/RecipeType;";
        // das Feld ist protected, damit auch Unterklassen es sehen
        if (klasse.fields.stream().noneMatch(f -> f.name.equals("recipeType"))) {
            klasse.fields.add(new FieldNode(ACC_PROTECTED, "recipeType", rezeptTypDesc, null, null));
            // Konstruktoren mit RecipeType als letztem Parameter: nach dem super-Aufruf das Feld setzen
            for (MethodNode konstruktor : klasse.methods) {
                // Only constructors whose last parameter is a RecipeType are patched.
                if (!konstruktor.name.equals("<init>")
                        || !konstruktor.desc.endsWith(rezeptTypDesc + ")V")) continue;
                // Finds the slot of the first RecipeType parameter: start at 1 for this and add
                // the sizes of the parameters before it. Example: (BlockEntityType, BlockPos,
                // BlockState, RecipeType) gives 1 + 1 + 1 + 1 = 4.
                int lokalIndex = 1;
                for (Type typ : Type.getArgumentTypes(konstruktor.desc)) {
                    if (typ.getDescriptor().equals(rezeptTypDesc)) break;
                    lokalIndex += typ.getSize();
                }
                // The first INVOKESPECIAL <init> whose owner is the superclass counts as the super
                // call. The field is written right after it, once this is initialized, and only
                // that first call is used.
                for (AbstractInsnNode i : konstruktor.instructions) {
                    if (i instanceof MethodInsnNode superAufruf
                            && superAufruf.getOpcode() == INVOKESPECIAL
                            && superAufruf.name.equals("<init>")
                            && superAufruf.owner.equals(klasse.superName)) {
                        InsnList einsetzen = new InsnList();
                        einsetzen.add(new VarInsnNode(ALOAD, 0));
                        einsetzen.add(new VarInsnNode(ALOAD, lokalIndex));
                        einsetzen.add(new FieldInsnNode(PUTFIELD, klasse.name, "recipeType", rezeptTypDesc));
                        konstruktor.instructions.insert(superAufruf, einsetzen);
                        break;
                    }
                }
            }
        }
        // setItem gains a trailing boolean; the old two-argument form forwards false.
        MethodNode setItem = methode(klasse, "setItem",
                "(ILnet/minecraft/world/item/ItemStack;)V");
        if (setItem != null) {
            verlaengern(klasse, setItem, Type.BOOLEAN_TYPE, new InsnNode(ICONST_0));
        }
        LOG.accept("Umformen: AbstractFurnaceBlockEntity -> recipeType, setItem(int, ItemStack, boolean)");
    }

    /** setItemSlot um ein boolean verlängern; abstrakte Fassungen bleiben unverändert. */
    static void ausruestung(ClassNode klasse) {
        MethodNode setItemSlot = methode(klasse, "setItemSlot",
                "(Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/ItemStack;)V");
        // An abstract method has no body to copy, so it is left as it is.
        if (setItemSlot == null || (setItemSlot.access & ACC_ABSTRACT) != 0) return;
        // The old setItemSlot(slot, stack) now forwards to the three-argument form with false.
        verlaengern(klasse, setItemSlot, Type.BOOLEAN_TYPE, new InsnNode(ICONST_0));
        LOG.accept("Umformen: LivingEntity.setItemSlot(EquipmentSlot, ItemStack, boolean)");
    }

    /**
     * Blöcke setzen: legt eine leere Methode markAndNotifyBlock an und ruft sie in setBlock
     * auf, nachdem setBlockState einen alten Zustand ungleich null geliefert hat.
     */
    static void blockSetzen(ClassNode klasse) {
        String chunkName = "net/minecraft/world/level/chunk/LevelChunk";
        // The descriptor is (BlockPos, LevelChunk, BlockState, BlockState, int, int)V.
        String markierDesc = "(L" + BP + ";L" + chunkName + ";L" + BS + ";L" + BS
                + ";II)V";
        MethodNode setBlock = methode(klasse, "setBlock",
                "(L" + BP + ";L" + BS + ";II)Z");
        // If markAndNotifyBlock already exists, nothing happens at all: neither the method nor the
        // call is added again.
        if (setBlock == null || hat(klasse, "markAndNotifyBlock", markierDesc)) return;
        // leere Methode markAndNotifyBlock
        MethodNode markierung = new MethodNode(ACC_PUBLIC,
                "markAndNotifyBlock", markierDesc, null, null);
        markierung.instructions.add(new InsnNode(RETURN));
        // this plus six parameters of size 1 gives 7 locals. The body is only RETURN, so it needs
        // no stack.
        markierung.maxLocals = 7;
        markierung.maxStack = 0;
        klasse.methods.add(markierung);
        // Slot des Chunks aus getChunkAt merken
        int chunkIndex = -1;
        // The chunk slot comes from the ASTORE right after getChunkAt(BlockPos). A later match
        // overwrites it, so the last one before the setBlockState pattern is used.
        for (AbstractInsnNode i : setBlock.instructions) {
            if (i instanceof MethodInsnNode aufruf && aufruf.name.equals("getChunkAt")
                    && aufruf.desc.equals("(L" + BP + ";)L" + chunkName + ";")
                    && nx(i) instanceof VarInsnNode speichern
                    && speichern.getOpcode() == ASTORE) {
                chunkIndex = speichern.var;
            }
            // Muster: setBlockState, ASTORE x, ALOAD x, IFNULL
            if (chunkIndex >= 0 && i instanceof MethodInsnNode aufruf
                    && aufruf.owner.equals(chunkName) && aufruf.name.equals("setBlockState")
                    && nx(i) instanceof VarInsnNode zustandSpeichern
                    && zustandSpeichern.getOpcode() == ASTORE
                    && nx(zustandSpeichern) instanceof VarInsnNode zustandLaden
                    && zustandLaden.var == zustandSpeichern.var
                    && nx(zustandLaden) instanceof JumpInsnNode sprungBefehl
                    && sprungBefehl.getOpcode() == IFNULL) {
                // The call is inserted after the IFNULL, on the path where the previous state is
                // not null. It passes this, the position, the chunk, the old state, the new state
                // from slot 2, and the two int arguments from slots 3 and 4. The call is public
                // and virtual, so an override in a subclass runs here.
                InsnList einsetzen = new InsnList();
                einsetzen.add(new VarInsnNode(ALOAD, 0));                   // this
                einsetzen.add(new VarInsnNode(ALOAD, 1));                   // pos
                einsetzen.add(new VarInsnNode(ALOAD, chunkIndex));          // chunk
                einsetzen.add(new VarInsnNode(ALOAD, zustandSpeichern.var)); // alter Zustand
                einsetzen.add(new VarInsnNode(ALOAD, 2));                   // neuer Zustand
                einsetzen.add(new VarInsnNode(ILOAD, 3));                   // drittes Argument
                einsetzen.add(new VarInsnNode(ILOAD, 4));                   // viertes Argument
                einsetzen.add(aufruf(INVOKEVIRTUAL, klasse.name, "markAndNotifyBlock", markierDesc));
                setBlock.instructions.insert(sprungBefehl, einsetzen);
                LOG.accept("Umformen: Level.setBlock -> markAndNotifyBlock");
                // Only the first match is changed.
                return;
            }
        }
        LOG.accept("Umformen: Level.setBlock Stelle nicht gefunden");
    }

    /**
     * ItemStack: ergänzt hurtAndBreak mit LivingEntity statt ServerPlayer. Die neue Form ist
     * eine Kopie der alten, deren Hilfsaufrufe über Haken.alsSpieler zu den alten
     * Hilfsmethoden weitergeleitet werden; die alte Form ruft die neue auf.
     */
    static void haltbarkeit(ClassNode klasse) {
        // The old forms take a ServerPlayer; the new forms take a LivingEntity in the same
        // position.
        String consumerDesc = "Ljava/util/function/Consumer;";
        String alteHurtDesc = "(ILnet/minecraft/server/level/ServerLevel;L" + SP + ";" + consumerDesc + ")V";
        String neueHurtDesc = "(ILnet/minecraft/server/level/ServerLevel;L" + LE + ";" + consumerDesc + ")V";
        String alteProzessDesc = "(ILnet/minecraft/server/level/ServerLevel;L" + SP + ";)I";
        String neueProzessDesc = "(ILnet/minecraft/server/level/ServerLevel;L" + LE + ";)I";
        String alteSchadenDesc = "(ILnet/minecraft/server/level/ServerPlayer;" + consumerDesc + ")V";
        String neueSchadenDesc = "(ILnet/minecraft/world/entity/LivingEntity;" + consumerDesc + ")V";

        // Runs only if the old hurtAndBreak exists, the new one does not exist yet, and both
        // helpers exist in their old form.
        MethodNode alteHurt = methode(klasse, "hurtAndBreak", alteHurtDesc);
        // nur umformen, wenn die erwartete Form vorliegt
        if (alteHurt == null || hat(klasse, "hurtAndBreak", neueHurtDesc)
                || !hat(klasse, "processDurabilityChange", alteProzessDesc)
                || !hat(klasse, "applyDamage", alteSchadenDesc)) return;

        String alsSpielerDesc = "(L" + LE + ";)L" + SP + ";";

        // Brücken processDurabilityChange und applyDamage mit LivingEntity
        MethodNode neueProzess = new MethodNode(ACC_PRIVATE, "processDurabilityChange", neueProzessDesc, null, null);
        neueProzess.instructions.add(new VarInsnNode(ALOAD, 0));
        neueProzess.instructions.add(new VarInsnNode(ILOAD, 1));
        neueProzess.instructions.add(new VarInsnNode(ALOAD, 2));
        neueProzess.instructions.add(new VarInsnNode(ALOAD, 3));
        neueProzess.instructions.add(aufruf(INVOKESTATIC, HK, "alsSpieler", alsSpielerDesc));
        neueProzess.instructions.add(aufruf(INVOKEVIRTUAL, klasse.name, "processDurabilityChange", alteProzessDesc));
        neueProzess.instructions.add(new InsnNode(IRETURN));
        neueProzess.maxLocals = 4;
        neueProzess.maxStack = 4;
        // The conversion runs after the int is loaded and before the Consumer, so the stack
        // matches the old order: int, ServerPlayer, Consumer.
        MethodNode neueSchaden = new MethodNode(ACC_PRIVATE, "applyDamage", neueSchadenDesc, null, null);
        neueSchaden.instructions.add(new VarInsnNode(ALOAD, 0));
        neueSchaden.instructions.add(new VarInsnNode(ILOAD, 1));
        neueSchaden.instructions.add(new VarInsnNode(ALOAD, 2));
        neueSchaden.instructions.add(aufruf(INVOKESTATIC, HK, "alsSpieler", alsSpielerDesc));
        neueSchaden.instructions.add(new VarInsnNode(ALOAD, 3));
        neueSchaden.instructions.add(aufruf(INVOKEVIRTUAL, klasse.name, "applyDamage", alteSchadenDesc));
        neueSchaden.instructions.add(new InsnNode(RETURN));
        neueSchaden.maxLocals = 4;
        neueSchaden.maxStack = 4;

        // Copies the old body under the new descriptor. The slot layout stays the same because
        // both parameter types have size 1; only the declared type of slot 3 changes.
        MethodNode neueHurt = new MethodNode(alteHurt.access, "hurtAndBreak", neueHurtDesc, null, null);
        alteHurt.accept(neueHurt);
        neueHurt.access = alteHurt.access;
        neueHurt.name = "hurtAndBreak";
        neueHurt.desc = neueHurtDesc;
        neueHurt.signature = null;
        neueHurt.visibleAnnotations = null;
        neueHurt.invisibleAnnotations = null;
        neueHurt.parameters = null;
        // The copied local table would still declare slot 3 as a ServerPlayer, so it is dropped.
        neueHurt.localVariables = null;

        // In der Kopie die Hilfsaufrufe auf die neuen Formen umstellen; ein direkter
        // Aufruf auf ServerPlayer verhindert die Umformung
        int umgeformt = 0;
        for (AbstractInsnNode i : neueHurt.instructions) {
            if (i instanceof MethodInsnNode aufruf && aufruf.owner.equals(klasse.name)
                    && aufruf.name.equals("processDurabilityChange") && aufruf.desc.equals(alteProzessDesc)) {
                aufruf.desc = neueProzessDesc;
                umgeformt++;
            } else if (i instanceof MethodInsnNode aufruf && aufruf.owner.equals(klasse.name)
                    && aufruf.name.equals("applyDamage") && aufruf.desc.equals(alteSchadenDesc)) {
                aufruf.desc = neueSchadenDesc;
                umgeformt++;
            } else if (i instanceof MethodInsnNode aufruf && aufruf.owner.equals(SP)) {
                umgeformt = -100; // direkter ServerPlayer-Aufruf: nicht umformen
            }
        }
        // In den Rahmen wird ServerPlayer in Slot 3 zu LivingEntity
        for (AbstractInsnNode i : neueHurt.instructions) {
            // Slot 3 is the entity parameter, since this, the int and the ServerLevel each take
            // one entry. Frames declaring it as ServerPlayer are changed to LivingEntity so they
            // match the new descriptor.
            if (i instanceof FrameNode rahmen && rahmen.local != null && rahmen.local.size() > 3
                    && "net/minecraft/server/level/ServerPlayer".equals(rahmen.local.get(3))) {
                java.util.List<Object> lokale = new java.util.ArrayList<>(rahmen.local);
                lokale.set(3, LE);
                rahmen.local = lokale;
            }
        }
        // Die alte Form ruft die neue
        InsnList neueListe = new InsnList();
        // The new body of the old method forwards this and its four parameters to the new
        // hurtAndBreak, passing the ServerPlayer where a LivingEntity is expected.
        neueListe.add(new VarInsnNode(ALOAD, 0));
        neueListe.add(new VarInsnNode(ILOAD, 1));
        neueListe.add(new VarInsnNode(ALOAD, 2));
        neueListe.add(new VarInsnNode(ALOAD, 3));
        neueListe.add(new VarInsnNode(ALOAD, 4));
        neueListe.add(aufruf(INVOKEVIRTUAL, klasse.name, "hurtAndBreak", neueHurtDesc));
        neueListe.add(new InsnNode(RETURN));

        // Nur übernehmen, wenn genau beide Hilfsaufrufe umgestellt wurden
        boolean passt = umgeformt == 2;
        if (!passt) {
            LOG.accept("Umformen: ItemStack.hurtAndBreak unerwartete Form (" + umgeformt + "), nicht umgeformt");
        } else {
            alteHurt.instructions = neueListe;
            alteHurt.tryCatchBlocks = new ArrayList<>();
            alteHurt.localVariables = null;
            // 5 locals are this plus four parameters of size 1, and all five are on the stack at
            // the call.
            alteHurt.maxLocals = 5;
            alteHurt.maxStack = 5;
            klasse.methods.add(neueProzess);
            klasse.methods.add(neueSchaden);
            klasse.methods.add(neueHurt);
            LOG.accept("Umformen: ItemStack.hurtAndBreak(int, ServerLevel, LivingEntity, Consumer)");
        }
    }

    /**
     * Player.attack: das gespeicherte Ergebnis von canCriticalAttack geht durch
     * CriticalHitEvent, und der Faktor 1.5 wird durch den Multiplikator des Ereignisses ersetzt.
     */
    static void kritisch(ClassNode klasse) {
        MethodNode attack = methode(klasse, "attack", "(Lnet/minecraft/world/entity/Entity;)V");
        if (attack == null) return;
        // Looks for the first method call named canCriticalAttack, regardless of its owner or
        // descriptor.
        for (AbstractInsnNode i : attack.instructions) {
            if (!(i instanceof MethodInsnNode frage) || !frage.name.equals("canCriticalAttack")) {
                continue;
            }
            // erstes ISTORE nach dem Aufruf
            AbstractInsnNode speicher = i;
            // Walks forward over every node, pseudo-instructions included, to the first ISTORE.
            // That store's slot holds the critical-hit flag.
            while (speicher != null && !(speicher instanceof VarInsnNode v
                    && v.getOpcode() == ISTORE)) {
                speicher = speicher.getNext();
            }
            if (speicher != null) {
                int ergebnisLokal = ((VarInsnNode) speicher).var;
                // The event takes a fresh slot past all existing locals.
                int eventIndex = attack.maxLocals++;
                InsnList einsetzen = new InsnList();
                // Calls Haken.kritisch(this, target, flag), keeps the event, and overwrites the
                // flag with isCriticalHit(). All later reads of the flag therefore see the event's
                // decision.
                einsetzen.add(new VarInsnNode(ALOAD, 0));
                einsetzen.add(new VarInsnNode(ALOAD, 1));
                einsetzen.add(new VarInsnNode(ILOAD, ergebnisLokal));
                einsetzen.add(aufruf(INVOKESTATIC, HK, "kritisch",
                        "(L" + PL + ";L" + EN + ";Z)L" + CRIT + ";"));
                einsetzen.add(new VarInsnNode(ASTORE, eventIndex));
                einsetzen.add(new VarInsnNode(ALOAD, eventIndex));
                einsetzen.add(aufruf(INVOKEVIRTUAL, CRIT, "isCriticalHit", "()Z"));
                einsetzen.add(new VarInsnNode(ISTORE, ergebnisLokal));
                attack.instructions.insert(speicher, einsetzen);
                // Faktor 1.5F vor FMUL durch getDamageMultiplier() ersetzen
                for (AbstractInsnNode j = speicher.getNext(); j != null; j = j.getNext()) {
                    if (j instanceof LdcInsnNode faktor && Float.valueOf(1.5F).equals(faktor.cst)
                            && nx(j) != null && nx(j).getOpcode() == FMUL) {
                        InsnList multiplikator = new InsnList();
                        multiplikator.add(new VarInsnNode(ALOAD, eventIndex));
                        multiplikator.add(aufruf(INVOKEVIRTUAL, CRIT, "getDamageMultiplier", "()F"));
                        attack.instructions.insert(j, multiplikator);
                        attack.instructions.remove(j);
                        LOG.accept("Umformen: Player.attack -> CriticalHitEvent");
                        return;
                    }
                }
                // If the factor is not found, the flag hook inserted above still stays in place.
                LOG.accept("Umformen: Player.attack Multiplikator 1.5 nicht gefunden");
                return;
            }
            // Only the first canCriticalAttack call is considered. If no ISTORE follows it, the
            // method logs that nothing was found.
            break;
        }
        LOG.accept("Umformen: Player.attack canCriticalAttack nicht gefunden");
    }

    // --- Schaden, Tod und Angriff, wie NeoForge sie in die Methoden des Spiels setzt ----------

    static String kurz(ClassNode klasse) {
        return klasse.name.substring(klasse.name.lastIndexOf('/') + 1);
    }

    /** Lädt den obersten Schadensbehälter der Entität, {@code this.damageContainers.peek()}. */
    static InsnList behaelter() {
        InsnList liste = new InsnList();
        liste.add(new VarInsnNode(ALOAD, 0));
        liste.add(new FieldInsnNode(GETFIELD, LE, "damageContainers", "L" + STAPELUNG + ";"));
        liste.add(aufruf(INVOKEVIRTUAL, STAPELUNG, "peek", "()Ljava/lang/Object;"));
        liste.add(new TypeInsnNode(CHECKCAST, DC));
        return liste;
    }

    /** Nimmt den obersten Schadensbehälter vom Stapel. */
    static InsnList behaelterAb() {
        InsnList liste = new InsnList();
        liste.add(new VarInsnNode(ALOAD, 0));
        liste.add(new FieldInsnNode(GETFIELD, LE, "damageContainers", "L" + STAPELUNG + ";"));
        liste.add(aufruf(INVOKEVIRTUAL, STAPELUNG, "pop", "()Ljava/lang/Object;"));
        liste.add(new InsnNode(POP));
        return liste;
    }

    /** Setzt an den Anfang der Methode den Haken aus CommonHooks mit this und dem ersten Parameter;
     *  springt er mit {@code weiter} nicht weiter, kehrt die Methode ohne Wert zurück. */
    static void vorn(ClassNode klasse, MethodNode methode, String haken, String hakenDesc, int weiter) {
        InsnList liste = new InsnList();
        liste.add(new VarInsnNode(ALOAD, 0));
        liste.add(new VarInsnNode(ALOAD, 1));
        liste.add(aufruf(INVOKESTATIC, CH, haken, hakenDesc));
        LabelNode sprungZiel = new LabelNode();
        liste.add(new JumpInsnNode(weiter, sprungZiel));
        liste.add(new InsnNode(RETURN));
        liste.add(sprungZiel);
        liste.add(anfangsRahmen(klasse, methode));
        methode.instructions.insert(liste);
        methode.maxStack = Math.max(methode.maxStack, 2);
    }

    /** die (LivingEntity, ServerPlayer): zuerst LivingDeathEvent; abgebrochen stirbt die Entität nicht. */
    static void tod(ClassNode klasse) {
        MethodNode die = methode(klasse, "die", "(L" + DS + ";)V");
        if (die == null) return;
        vorn(klasse, die, "onLivingDeath", "(L" + LE + ";L" + DS + ";)Z", IFEQ);
        LOG.accept("Umformen: " + kurz(klasse) + ".die -> LivingDeathEvent");
    }

    /** Player.attack: zuerst AttackEntityEvent; verweigert findet der Angriff nicht statt. */
    static void angriff(ClassNode klasse) {
        MethodNode attack = methode(klasse, "attack", "(L" + EN + ";)V");
        if (attack == null) return;
        vorn(klasse, attack, "onPlayerAttackTarget", "(L" + PL + ";L" + EN + ";)Z", IFNE);
        LOG.accept("Umformen: Player.attack -> AttackEntityEvent");
    }

    /** LivingEntity: NeoForges Stapel der Schadensbehälter, wo das Spiel ihn nicht hat; jeder
     *  Konstruktor legt ihn nach dem super-Aufruf an. */
    static void behaelterStapel(ClassNode klasse) {
        if (klasse.fields.stream().anyMatch(f -> f.name.equals("damageContainers"))) return;
        klasse.fields.add(new FieldNode(ACC_PROTECTED, "damageContainers", "L" + STAPELUNG + ";",
                "L" + STAPELUNG + "<L" + DC + ";>;", null));
        for (MethodNode konstruktor : klasse.methods) {
            if (!konstruktor.name.equals("<init>")) continue;
            for (AbstractInsnNode i : konstruktor.instructions) {
                if (i instanceof MethodInsnNode superAufruf && superAufruf.getOpcode() == INVOKESPECIAL
                        && superAufruf.name.equals("<init>") && superAufruf.owner.equals(klasse.superName)) {
                    InsnList einsetzen = new InsnList();
                    einsetzen.add(new VarInsnNode(ALOAD, 0));
                    einsetzen.add(new TypeInsnNode(NEW, STAPELUNG));
                    einsetzen.add(new InsnNode(DUP));
                    einsetzen.add(aufruf(INVOKESPECIAL, STAPELUNG, "<init>", "()V"));
                    einsetzen.add(new FieldInsnNode(PUTFIELD, klasse.name, "damageContainers", "L" + STAPELUNG + ";"));
                    konstruktor.instructions.insert(superAufruf, einsetzen);
                    konstruktor.maxStack = Math.max(konstruktor.maxStack, 3);
                    break;
                }
            }
        }
        LOG.accept("Umformen: LivingEntity.damageContainers");
    }

    /**
     * LivingEntity.hurtServer: vor isSleeping (nach den frühen Rückkehren) kommt ein neuer
     * Schadensbehälter auf den Stapel und geht durch LivingIncomingDamageEvent; abgebrochen kehrt
     * hurtServer mit false zurück, sonst ist die Menge, die das Ereignis lässt, der Schaden. Vor
     * jeder späteren Rückkehr kommt der Behälter vom Stapel, vor der letzten nach onLivingDamagePost.
     */
    static void eingehend(ClassNode klasse) {
        MethodNode hurt = methode(klasse, "hurtServer", "(L" + SL + ";L" + DS + ";F)Z");
        if (hurt == null) return;
        for (AbstractInsnNode i : hurt.instructions) {
            if (!(i instanceof MethodInsnNode schlaf) || !schlaf.name.equals("isSleeping")) continue;
            AbstractInsnNode davor = schlaf.getPrevious();
            while (davor != null && davor.getOpcode() < 0) davor = davor.getPrevious();
            if (!(davor instanceof VarInsnNode dies) || dies.getOpcode() != ALOAD || dies.var != 0) break;
            InsnList einsetzen = new InsnList();
            // this.damageContainers.push(new DamageContainer(this, source, amount))
            einsetzen.add(new VarInsnNode(ALOAD, 0));
            einsetzen.add(new FieldInsnNode(GETFIELD, LE, "damageContainers", "L" + STAPELUNG + ";"));
            einsetzen.add(new TypeInsnNode(NEW, DC));
            einsetzen.add(new InsnNode(DUP));
            einsetzen.add(new VarInsnNode(ALOAD, 0));
            einsetzen.add(new VarInsnNode(ALOAD, 2));
            einsetzen.add(new VarInsnNode(FLOAD, 3));
            einsetzen.add(aufruf(INVOKESPECIAL, DC, "<init>", "(L" + LE + ";L" + DS + ";F)V"));
            einsetzen.add(aufruf(INVOKEVIRTUAL, STAPELUNG, "push", "(Ljava/lang/Object;)Ljava/lang/Object;"));
            einsetzen.add(new InsnNode(POP));
            einsetzen.add(new VarInsnNode(ALOAD, 0));
            einsetzen.add(behaelter());
            einsetzen.add(aufruf(INVOKESTATIC, CH, "onEntityIncomingDamage", "(L" + LE + ";L" + DC + ";)Z"));
            LabelNode sprungZiel = new LabelNode();
            einsetzen.add(new JumpInsnNode(IFEQ, sprungZiel));
            einsetzen.add(behaelterAb());
            einsetzen.add(new InsnNode(ICONST_0));
            einsetzen.add(new InsnNode(IRETURN));
            einsetzen.add(sprungZiel);
            // Until here the method has stored no local of its own, so the entry frame holds.
            einsetzen.add(anfangsRahmen(klasse, hurt));
            einsetzen.add(behaelter());
            einsetzen.add(aufruf(INVOKEVIRTUAL, DC, "getNewDamage", "()F"));
            einsetzen.add(new VarInsnNode(FSTORE, 3));
            hurt.instructions.insertBefore(davor, einsetzen);
            // Every return after the insertion takes the container off; the last one, the normal
            // end of the method, hands it to onLivingDamagePost first.
            java.util.List<AbstractInsnNode> rueckkehren = new ArrayList<>();
            for (AbstractInsnNode j = sprungZiel.getNext(); j != null; j = j.getNext()) {
                if (j.getOpcode() == IRETURN) rueckkehren.add(j);
            }
            for (AbstractInsnNode rueckkehr : rueckkehren) {
                InsnList ab = new InsnList();
                if (rueckkehr == rueckkehren.get(rueckkehren.size() - 1)) {
                    ab.add(new VarInsnNode(ALOAD, 0));
                    ab.add(behaelter());
                    ab.add(aufruf(INVOKESTATIC, CH, "onLivingDamagePost", "(L" + LE + ";L" + DC + ";)V"));
                }
                ab.add(behaelterAb());
                hurt.instructions.insertBefore(rueckkehr, ab);
            }
            hurt.maxStack += 6;
            LOG.accept("Umformen: LivingEntity.hurtServer -> LivingIncomingDamageEvent, LivingDamageEvent.Post");
            return;
        }
        LOG.accept("Umformen: LivingEntity.hurtServer isSleeping nicht gefunden");
    }

    /**
     * actuallyHurt (LivingEntity, Player): die Menge nach Rüstung und Verzauberung geht in den
     * Behälter und durch LivingDamageEvent.Pre, dessen Menge weiter gilt; nach dem ersten
     * setAbsorptionAmount ist der Schaden an der Gesundheit zugefügt und wird aus dem Behälter
     * gelesen.
     */
    static void vorDemAbzug(ClassNode klasse) {
        MethodNode hurt = methode(klasse, "actuallyHurt", "(L" + SL + ";L" + DS + ";F)V");
        if (hurt == null) return;
        VarInsnNode menge = null;
        VarInsnNode gesundheit = null;
        for (AbstractInsnNode i : hurt.instructions) {
            if (!(i instanceof MethodInsnNode aufruf)) continue;
            if (menge == null && aufruf.name.equals("getDamageAfterMagicAbsorb")
                    && nx(i) instanceof VarInsnNode speichern && speichern.getOpcode() == FSTORE) {
                menge = speichern;
            } else if (menge != null && gesundheit == null && aufruf.owner.equals("java/lang/Math")
                    && aufruf.name.equals("max") && aufruf.desc.equals("(FF)F")
                    && nx(i) instanceof VarInsnNode speichern && speichern.getOpcode() == FSTORE) {
                gesundheit = speichern;
            } else if (gesundheit != null && aufruf.name.equals("setAbsorptionAmount")) {
                InsnList vorher = new InsnList();
                vorher.add(behaelter());
                vorher.add(new VarInsnNode(FLOAD, menge.var));
                vorher.add(aufruf(INVOKEVIRTUAL, DC, "setNewDamage", "(F)V"));
                vorher.add(new VarInsnNode(ALOAD, 0));
                vorher.add(behaelter());
                vorher.add(aufruf(INVOKESTATIC, CH, "onLivingDamagePre", "(L" + LE + ";L" + DC + ";)F"));
                vorher.add(new VarInsnNode(FSTORE, menge.var));
                hurt.instructions.insert(menge, vorher);
                InsnList nachher = new InsnList();
                nachher.add(behaelter());
                nachher.add(new VarInsnNode(FLOAD, gesundheit.var));
                nachher.add(aufruf(INVOKEVIRTUAL, DC, "setNewDamage", "(F)V"));
                nachher.add(behaelter());
                nachher.add(aufruf(INVOKEVIRTUAL, DC, "captureInflictedDamage", "()V"));
                nachher.add(behaelter());
                nachher.add(aufruf(INVOKEVIRTUAL, DC, "getNewDamage", "()F"));
                nachher.add(new VarInsnNode(FSTORE, gesundheit.var));
                hurt.instructions.insert(i, nachher);
                hurt.maxStack += 3;
                LOG.accept("Umformen: " + kurz(klasse) + ".actuallyHurt -> LivingDamageEvent.Pre");
                return;
            }
        }
        LOG.accept("Umformen: " + kurz(klasse) + ".actuallyHurt Stelle nicht gefunden");
    }
}
