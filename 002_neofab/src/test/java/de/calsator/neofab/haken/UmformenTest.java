/*
 * Verifies the bytecode rewriting Umformen performs on game classes read from the test classpath.
 * It checks the log lines Umformen emits and the calls into NeoFab classes it inserts into
 * hurtServer, actuallyHurt, die and attack. It checks that a damageContainers field is added and
 * initialized in a LivingEntity that lacks one. It also checks that the mixin classes in the
 * configuration target every class listed in Umformen.ZIELE. eingesetzt both lists the inserted
 * calls and asserts that each one resolves, by reflection, to a real constructor or method with
 * the same descriptor and static-ness.
 */
package de.calsator.neofab.haken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

class UmformenTest implements Opcodes {
    /** Schaden, Tod und Angriff an den Stellen, an denen NeoForge sie hat und b7_survivals Mixins sie
     *  umschließen; die Stand-ins haben diese Methoden in der Form des Spiels. */
    @Test
    void schadenTodUndAngriffRufenNeoForgesHakenWieDieMixinsSieErwarten() throws Exception {
        List<String> log = new ArrayList<>();
        // LOG is a static sink; replacing it with the list's add captures, in order, every message
        // logged across the three transforms below.
        Umformen.LOG = log::add;
        ClassNode leben = umgeformt("net/minecraft/world/entity/LivingEntity");
        ClassNode spieler = umgeformt("net/minecraft/world/entity/player/Player");
        ClassNode server = umgeformt("net/minecraft/server/level/ServerPlayer");

        // The expected order follows the order of the umgeformt calls (LivingEntity, Player,
        // ServerPlayer), then the order in which Umformen logs within each class.
        assertEquals(List.of("Umformen: LivingEntity.setItemSlot(EquipmentSlot, ItemStack, boolean)",
                "Umformen: LivingEntity.hurtServer -> LivingIncomingDamageEvent, LivingDamageEvent.Post",
                "Umformen: LivingEntity.actuallyHurt -> LivingDamageEvent.Pre", "Umformen: LivingEntity.die -> LivingDeathEvent",
                "Umformen: Player.attack -> CriticalHitEvent", "Umformen: Player.attack -> AttackEntityEvent",
                "Umformen: Player.actuallyHurt -> LivingDamageEvent.Pre", "Umformen: ServerPlayer.die -> LivingDeathEvent"), log);
        // This is the argument prefix shared by hurtServer and actuallyHurt (ServerLevel,
        // DamageSource, float). The return type is appended: Z for hurtServer's boolean, V for
        // actuallyHurt.
        String schaden = "(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)";
        // The lists compare by position, so a hook moved ahead of another fails even if every call
        // is present.
        assertEquals(List.of("DamageContainer.<init>", "CommonHooks.onEntityIncomingDamage", "DamageContainer.getNewDamage",
                "CommonHooks.onLivingDamagePost"), eingesetzt(Umformen.methode(leben, "hurtServer", schaden + "Z")));
        // LivingPracticalBatonMixin wraps the first getNewDamage after setAbsorptionAmount.
        List<String> vorDemAbzug = List.of("DamageContainer.setNewDamage", "CommonHooks.onLivingDamagePre",
                "DamageContainer.setNewDamage", "DamageContainer.captureInflictedDamage", "DamageContainer.getNewDamage");
        assertEquals(vorDemAbzug, eingesetzt(Umformen.methode(leben, "actuallyHurt", schaden + "V")));
        // Player has its own actuallyHurt, so it is checked against the same expected sequence as
        // LivingEntity.
        assertEquals(vorDemAbzug, eingesetzt(Umformen.methode(spieler, "actuallyHurt", schaden + "V")));
        String tod = "(Lnet/minecraft/world/damagesource/DamageSource;)V";
        assertEquals(List.of("CommonHooks.onLivingDeath"), eingesetzt(Umformen.methode(leben, "die", tod)));
        assertEquals(List.of("CommonHooks.onLivingDeath"), eingesetzt(Umformen.methode(server, "die", tod)));
        assertEquals(List.of("CommonHooks.onPlayerAttackTarget", "Haken.kritisch", "CriticalHitEvent.isCriticalHit",
                "CriticalHitEvent.getDamageMultiplier"), eingesetzt(Umformen.methode(spieler, "attack", "(Lnet/minecraft/world/entity/Entity;)V")));

        // The game's LivingEntity has no stack of damage containers: every constructor makes one.
        ClassNode ohneStapel = new ClassNode();
        // A minimal in-memory class with LivingEntity's name and Entity as superclass. Its only
        // constructor just calls super, so whatever appears beyond that came from umformen.
        ohneStapel.visit(V21, ACC_PUBLIC, "net/minecraft/world/entity/LivingEntity", null, "net/minecraft/world/entity/Entity", null);
        MethodNode konstruktor = new MethodNode(ACC_PUBLIC, "<init>", "()V", null, null);
        konstruktor.instructions.add(new VarInsnNode(ALOAD, 0));
        konstruktor.instructions.add(new MethodInsnNode(INVOKESPECIAL, "net/minecraft/world/entity/Entity", "<init>", "()V", false));
        konstruktor.instructions.add(new InsnNode(RETURN));
        ohneStapel.methods.add(konstruktor);
        // umformen is called directly instead of through umgeformt, because this class has no
        // class file to read.
        Umformen.umformen(ohneStapel);
        assertTrue(ohneStapel.fields.stream().anyMatch(f -> f.name.equals("damageContainers") && f.desc.equals("Ljava/util/Stack;")));
        // Besides the declared field, a PUTFIELD to damageContainers must appear in the
        // constructor, so every instance gets its Stack when it is constructed.
        assertTrue(Arrays.stream(konstruktor.instructions.toArray()).anyMatch(i -> i instanceof FieldInsnNode feld
                && feld.getOpcode() == PUTFIELD && feld.name.equals("damageContainers")));
    }

    /**
     * Reads the named class with EXPAND_FRAMES, transforms the node in place and returns it. A
     * missing class file makes getResourceAsStream return null, and the test then fails with a
     * NullPointerException.
     */
    private ClassNode umgeformt(String name) throws Exception {
        ClassNode klasse = new ClassNode();
        new ClassReader(getClass().getResourceAsStream("/" + name + ".class").readAllBytes()).accept(klasse, ClassReader.EXPAND_FRAMES);
        Umformen.umformen(klasse);
        return klasse;
    }

    /** Die eingesetzten Aufrufe in NeoFabs Klassen, jeder mit genau dieser Beschreibung vorhanden. */
    private static List<String> eingesetzt(MethodNode methode) throws Exception {
        List<String> eingesetzt = new ArrayList<>();
        for (AbstractInsnNode i : methode.instructions) {
            // Only calls whose owner lies under de/calsator/neofab/ are counted; calls into game
            // classes that the method already contained are ignored.
            if (i instanceof MethodInsnNode aufruf && aufruf.owner.startsWith("de/calsator/neofab/")) {
                // Turns the slash-separated internal name into a binary name so that Class.forName
                // can load it; a missing class throws and fails the test.
                Class<?> owner = Class.forName(Type.getObjectType(aufruf.owner).getClassName());
                boolean statisch = aufruf.getOpcode() == INVOKESTATIC;
                // Constructors are matched by descriptor alone. Methods must also match by name
                // and by being static exactly when the call uses INVOKESTATIC. getMethods sees
                // only public methods, inherited ones included.
                assertTrue(aufruf.name.equals("<init>")
                        ? Arrays.stream(owner.getConstructors()).anyMatch(k -> Type.getConstructorDescriptor(k).equals(aufruf.desc))
                        : Arrays.stream(owner.getMethods()).anyMatch((Method m) -> m.getName().equals(aufruf.name)
                        && Type.getMethodDescriptor(m).equals(aufruf.desc)
                        && Modifier.isStatic(m.getModifiers()) == statisch), aufruf.owner + "." + aufruf.name + aufruf.desc);
                // An entry takes the form SimpleName.name, for example DamageContainer.<init> for
                // a constructor call.
                eingesetzt.add(owner.getSimpleName() + "." + aufruf.name);
            }
        }
        return eingesetzt;
    }

    /** Mixin reicht dem Plugin nur Klassen, auf die ein Mixin der Konfiguration zielt: zusammen
     *  müssen sie jede Zielklasse von Umformen treffen. */
    @Test
    void dieMixinsDerKonfigurationZielenAufJedeUmzuformendeKlasse() throws Exception {
        var konfiguration = com.google.gson.JsonParser.parseString(new String(getClass()
                .getResourceAsStream("/b7_neofab.mixins.json").readAllBytes())).getAsJsonObject();
        // The plugin entry must name UmformenPlugin, because only then does Mixin hand the
        // targeted classes to it.
        assertEquals(UmformenPlugin.class.getName(), konfiguration.get("plugin").getAsString());
        java.util.Set<String> getroffen = new java.util.HashSet<>();
        // Targets from both the "mixins" and the "client" arrays count, so a class hit by either
        // side satisfies the check.
        for (String seite : List.of("mixins", "client")) {
            for (var name : konfiguration.getAsJsonArray(seite)) {
                // @Mixin bleibt nur in der Klassendatei; ASM liest seine Ziele.
                String datei = "/" + (konfiguration.get("package").getAsString() + "." + name.getAsString()).replace('.', '/') + ".class";
                ClassNode mixin = new ClassNode();
                new org.objectweb.asm.ClassReader(getClass().getResourceAsStream(datei).readAllBytes()).accept(mixin, 0);
                // @Mixin is kept only in the class file, so ASM lists it among
                // invisibleAnnotations and not among the visible ones.
                for (var annotation : mixin.invisibleAnnotations) {
                    // ASM stores annotation values as a flat list of name, value, name, value,
                    // hence the step of 2. The desc check in the loop condition skips every other
                    // annotation.
                    for (int i = 0; annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && i < annotation.values.size(); i += 2) {
                        if (annotation.values.get(i).equals("value")) {
                            // The value element is a list of ASM Type objects; their internal
                            // names use the slash form found in Umformen.ZIELE.
                            for (Object ziel : (List<?>) annotation.values.get(i + 1)) getroffen.add(((Type) ziel).getInternalName());
                        }
                    }
                }
            }
        }
        // The failure message lists every ZIELE entry that no mixin targets.
        assertTrue(getroffen.containsAll(Umformen.ZIELE), "nicht getroffen: "
                + Umformen.ZIELE.stream().filter(ziel -> !getroffen.contains(ziel)).toList());
    }
}
