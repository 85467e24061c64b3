/*
 * Recognises two exact classes from Create by their bytecode: the contraption entity renderer and
 * the shade-separating super byte buffer. The renderer passes when its render method is public and
 * hashes to one stored digest. The buffer must first declare each listed field exactly once with
 * exact access flags, and then its public renderInto must hash to a digest in an accepted set.
 * fingerprint is also used by AeronauticsPartRenderProbe. It replays a method into a throwaway
 * class while dropping parameter names, annotations, frames, line numbers and local variable
 * tables, and then hashes the class bytes.
 */
package org.quatelor.stellarcreateoptimization.compat.aeronautics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.TypePath;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Verifies Create's contraption renderer and the shade-separating buffer against exact bytecode.
 */
public final class ContraptionRenderProbe {
    private static final String RENDERER = "com/simibubi/create/content/contraptions/render/ContraptionEntityRenderer";
    private static final String RENDER_DESCRIPTOR = "(Lcom/simibubi/create/content/contraptions/AbstractContraptionEntity;"
            + "FFLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V";
    private static final String SUPER_BUFFER = "net/createmod/catnip/render/ShadeSeparatingSuperByteBuffer";
    private static final String RENDER_INTO_DESCRIPTOR = "(Lcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lcom/mojang/blaze3d/vertex/VertexConsumer;)V";

    /**
     * Expected fingerprint of the contraption renderer's render method.
     */
    private static final String RENDER_FINGERPRINT = "1ece90a77ac775a8578d1eb65e22567aa4ddb3b2d7a5e5b1c78d6cf66cbaa9c9";

    /**
     * supportsShadeSeparatingSuperByteBuffer accepts any digest in this set; at present it holds
     * one.
     */
    private static final Set<String> RENDER_INTO_FINGERPRINTS = Set.of(
            "185839a76d99357c2270177b19e2264df55b5afa030590a373c024ef804f3fe1"
    );

    private ContraptionRenderProbe() {
    }

    public static boolean supportsContraptionRenderer(ClassNode ownClass) {
        if (ownClass == null || !RENDERER.equals(ownClass.name)) {
            return false;
        }
        MethodNode render = findMethod(ownClass, "render", RENDER_DESCRIPTOR);
        // Access must be exactly public; adding static, final or any other flag rejects it.
        return render != null
                && render.access == Opcodes.ACC_PUBLIC
                && RENDER_FINGERPRINT.equals(fingerprint(render));
    }

    /**
     * Matches the buffer's fields and its renderInto bytecode exactly.
     */
    public static boolean supportsShadeSeparatingSuperByteBuffer(ClassNode ownClass) {
        // The field checks run in order and the first failure stops the rest; a field with the
        // right name but an extra modifier such as volatile fails its check.
        if (ownClass == null || !SUPER_BUFFER.equals(ownClass.name)
                || !hasField(ownClass, "template", "Lnet/createmod/catnip/render/TemplateMesh;",
                Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL)
                || !hasField(ownClass, "transforms", "Lcom/mojang/blaze3d/vertex/PoseStack;",
                Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL)
                || !hasField(ownClass, "r", "F", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "g", "F", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "b", "F", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "a", "F", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "spriteShiftFunc",
                "Lnet/createmod/catnip/render/SuperByteBuffer$SpriteShiftFunc;", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "hasCustomOverlay", "Z", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "hasCustomLight", "Z", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "packedLight", "I", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "useLevelLight", "Z", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "levelWithLight", "Lnet/minecraft/world/level/BlockAndTintGetter;", Opcodes.ACC_PRIVATE)
                || !hasField(ownClass, "lightTransform", "Lorg/joml/Matrix4f;", Opcodes.ACC_PRIVATE)) {
            return false;
        }
        MethodNode renderInto = findMethod(ownClass, "renderInto", RENDER_INTO_DESCRIPTOR);
        return renderInto != null
                && renderInto.access == Opcodes.ACC_PUBLIC
                && RENDER_INTO_FINGERPRINTS.contains(fingerprint(renderInto));
    }

    /**
     * Requires exactly one match, so a missing field and a duplicated field are both rejected.
     */
    private static boolean hasField(ClassNode ownClass, String name, String descriptor, int access) {
        int matches = 0;
        for (FieldNode field : ownClass.fields) {
            if (field.name.equals(name) && field.desc.equals(descriptor) && field.access == access) {
                matches++;
            }
        }
        return matches == 1;
    }

    /**
     * Returns null for no match and also for an ambiguous second match.
     */
    private static MethodNode findMethod(ClassNode ownClass, String name, String descriptor) {
        MethodNode found = null;
        for (MethodNode method : ownClass.methods) {
            if (method.name.equals(name) && method.desc.equals(descriptor)) {
                if (found != null) {
                    return null;
                }
                found = method;
            }
        }
        return found;
    }

    /**
     * Drops debug, frame and annotation metadata from the method being matched, then hashes its bytecode.
     */
    static String fingerprint(MethodNode method) {
        // With flags 0 the writer computes neither frames nor max sizes, so the method's own
        // maxStack and maxLocals are copied through unchanged and become part of the hash.
        ClassWriter writer = new ClassWriter(0);
        // The class header is fixed, so hashes of the same method agree from one call to the next
        // and only the method contents change the digest.
        writer.visit(Opcodes.V17, Opcodes.ACC_FINAL, "stellar/MethodFingerprint", null, "java/lang/Object", null);

        // Passing a null generic signature keeps generics out of the hash, while access, name,
        // descriptor and thrown exceptions are all kept.
        MethodVisitor delegate = writer.visitMethod(
                method.access,
                method.name,
                method.desc,
                null,
                method.exceptions == null ? null : method.exceptions.toArray(String[]::new));

        // Each override either does nothing or returns a null AnnotationVisitor, which in ASM
        // means the element is skipped; everything not overridden goes through to the writer.
        MethodVisitor normalized = new MethodVisitor(Opcodes.ASM9, delegate) {
            @Override
            public void visitParameter(String name, int access) {
            }

            @Override
            public AnnotationVisitor visitAnnotationDefault() {
                return null;
            }

            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                return null;
            }

            @Override
            public AnnotationVisitor visitTypeAnnotation(
                    int typeReference,
                    TypePath typePath,
                    String descriptor,
                    boolean visible
            ) {
                return null;
            }

            @Override
            public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible) {
                return null;
            }

            @Override
            public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
            }

            @Override
            public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
            }

            @Override
            public void visitLineNumber(int line, Label start) {
            }

            @Override
            public void visitLocalVariable(
                    String name,
                    String descriptor,
                    String signature,
                    Label start,
                    Label end,
                    int index
            ) {
            }

            @Override
            public AnnotationVisitor visitInsnAnnotation(
                    int typeReference,
                    TypePath typePath,
                    String descriptor,
                    boolean visible
            ) {
                return null;
            }

            @Override
            public AnnotationVisitor visitTryCatchAnnotation(
                    int typeReference,
                    TypePath typePath,
                    String descriptor,
                    boolean visible
            ) {
                return null;
            }

            @Override
            public AnnotationVisitor visitLocalVariableAnnotation(
                    int typeReference,
                    TypePath typePath,
                    Label[] start,
                    Label[] end,
                    int[] index,
                    String descriptor,
                    boolean visible
            ) {
                return null;
            }
        };

        // accept replays the whole method, including instructions, try-catch blocks and max sizes,
        // through the filter into the writer; visitEnd must come before toByteArray.
        method.accept(normalized);
        writer.visitEnd();
        try {
            // The digest covers the whole generated class, including its constant pool, not only
            // the code bytes.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(writer.toByteArray());
            // Uses the same lowercase two-digits-per-byte hex encoding as the other probe, so
            // stored digests are 64 characters.
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                result.append(Character.forDigit((value >>> 4) & 0x0F, 16));
                result.append(Character.forDigit(value & 0x0F, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
