package de.calsator.neofab.haken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

class UmformenTest implements Opcodes {
    /** Player.attack im Kleinen: kritisch fragen, speichern, Schaden mal 1.5. Die eingesetzten
     *  Aufrufe müssen auf NeoFabs Klassen mit genau dieser Beschreibung treffen. */
    @Test
    void playerAttackRuftCriticalHitEvent() throws Exception {
        ClassNode klasse = new ClassNode();
        klasse.visit(V21, ACC_PUBLIC, "net/minecraft/world/entity/player/Player", null,
                "net/minecraft/world/entity/LivingEntity", null);
        MethodNode attack = new MethodNode(ACC_PUBLIC, "attack", "(Lnet/minecraft/world/entity/Entity;)V", null, null);
        attack.instructions.add(new VarInsnNode(ALOAD, 0));
        attack.instructions.add(new VarInsnNode(ALOAD, 1));
        attack.instructions.add(new MethodInsnNode(INVOKEVIRTUAL, klasse.name, "canCriticalAttack",
                "(Lnet/minecraft/world/entity/Entity;)Z", false));
        attack.instructions.add(new VarInsnNode(ISTORE, 2));
        attack.instructions.add(new InsnNode(FCONST_2));
        attack.instructions.add(new LdcInsnNode(1.5F));
        attack.instructions.add(new InsnNode(FMUL));
        attack.instructions.add(new VarInsnNode(FSTORE, 3));
        attack.instructions.add(new InsnNode(RETURN));
        attack.maxLocals = 4;
        attack.maxStack = 2;
        klasse.methods.add(attack);
        List<String> log = new ArrayList<>();
        Umformen.LOG = log::add;

        Umformen.umformen(klasse);

        assertEquals(List.of("Umformen: Player.attack -> CriticalHitEvent"), log);
        List<String> eingesetzt = new ArrayList<>();
        for (AbstractInsnNode i : attack.instructions) {
            if (i instanceof MethodInsnNode aufruf && aufruf.owner.startsWith("de/calsator/neofab/")) {
                Class<?> owner = Class.forName(Type.getObjectType(aufruf.owner).getClassName());
                boolean statisch = aufruf.getOpcode() == INVOKESTATIC;
                assertTrue(Arrays.stream(owner.getMethods()).anyMatch((Method m) -> m.getName().equals(aufruf.name)
                        && Type.getMethodDescriptor(m).equals(aufruf.desc)
                        && Modifier.isStatic(m.getModifiers()) == statisch), aufruf.owner + "." + aufruf.name + aufruf.desc);
                eingesetzt.add(owner.getSimpleName() + "." + aufruf.name);
            }
        }
        assertEquals(List.of("Haken.kritisch", "CriticalHitEvent.isCriticalHit", "CriticalHitEvent.getDamageMultiplier"),
                eingesetzt);
    }

    /** Mixin reicht dem Plugin nur Klassen, auf die ein Mixin der Konfiguration zielt: zusammen
     *  müssen sie jede Zielklasse von Umformen treffen. */
    @Test
    void dieMixinsDerKonfigurationZielenAufJedeUmzuformendeKlasse() throws Exception {
        var konfiguration = com.google.gson.JsonParser.parseString(new String(getClass()
                .getResourceAsStream("/b7_neofab.mixins.json").readAllBytes())).getAsJsonObject();
        assertEquals(UmformenPlugin.class.getName(), konfiguration.get("plugin").getAsString());
        java.util.Set<String> getroffen = new java.util.HashSet<>();
        for (String seite : List.of("mixins", "client")) {
            for (var name : konfiguration.getAsJsonArray(seite)) {
                // @Mixin bleibt nur in der Klassendatei; ASM liest seine Ziele.
                String datei = "/" + (konfiguration.get("package").getAsString() + "." + name.getAsString()).replace('.', '/') + ".class";
                ClassNode mixin = new ClassNode();
                new org.objectweb.asm.ClassReader(getClass().getResourceAsStream(datei).readAllBytes()).accept(mixin, 0);
                for (var annotation : mixin.invisibleAnnotations) {
                    for (int i = 0; annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && i < annotation.values.size(); i += 2) {
                        if (annotation.values.get(i).equals("value")) {
                            for (Object ziel : (List<?>) annotation.values.get(i + 1)) getroffen.add(((Type) ziel).getInternalName());
                        }
                    }
                }
            }
        }
        assertTrue(getroffen.containsAll(Umformen.ZIELE), "nicht getroffen: "
                + Umformen.ZIELE.stream().filter(ziel -> !getroffen.contains(ziel)).toList());
    }
}
