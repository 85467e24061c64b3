/*
 * Recognises one exact jet-rudder renderer class by checking two of its methods, addQuadGradient
 * and putVertex. Each method must be private static, have given stack and local sizes and no
 * try-catch blocks, and hash to a stored value. The hash comes from this class's own serialisation
 * of the method, built from its header fields and then each executable instruction with a type tag
 * and its operands. Jumps are recorded as instruction indexes, not label objects. An instruction
 * or constant kind the serialiser does not handle yields a null fingerprint, which can never equal
 * a stored value.
 */
package org.quatelor.stellarcreateoptimization.compat.aeronautics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Verifies exact Synaxis jet-rudder methods by their bytecode.
 */
public final class AeronauticsRenderProbe {
    private static final String TARGET = "com/verr1/synaxis/content/blocks/jet/JetRudderRenderer";
    private static final String ADD_QUAD_DESCRIPTOR = "(Lcom/mojang/blaze3d/vertex/VertexConsumer;"
            + "Lorg/joml/Matrix4f;Lorg/joml/Matrix3f;FFFFFFFFFFFFIIIII)V";
    private static final String PUT_VERTEX_DESCRIPTOR = "(Lcom/mojang/blaze3d/vertex/VertexConsumer;"
            + "Lorg/joml/Matrix4f;Lorg/joml/Matrix3f;FFFIIIIFFF)V";

    /**
     * Hex SHA-256 digests in the format that fingerprint below produces; changing what fingerprint
     * writes, or the order it writes it in, stops these from matching.
     */
    private static final String ADD_QUAD_FINGERPRINT = "1a4889f5a4095e068640d60b18d956a9c64c3e0fad9b21e1a6d5c99d3b8e8bcc";
    private static final String PUT_VERTEX_FINGERPRINT = "615595b63afdebf2ef2df9ea8b71e96516fe103f0388b80d82459073df407890";

    private AeronauticsRenderProbe() {
    }

    public static boolean supportsJetRudder(@Nullable ClassNode renderer) {
        if (renderer == null || !TARGET.equals(renderer.name)) {
            return false;
        }
        MethodNode addQuad = findMethod(renderer, "addQuadGradient", ADD_QUAD_DESCRIPTOR);
        MethodNode putVertex = findMethod(renderer, "putVertex", PUT_VERTEX_DESCRIPTOR);
        // && short-circuits, so putVertex is only checked after addQuadGradient passes, and each
        // hash is only computed once its cheaper checks pass.
        return isExactPrivateStatic(addQuad, 13, 30, ADD_QUAD_FINGERPRINT)
                && isExactPrivateStatic(putVertex, 5, 14, PUT_VERTEX_FINGERPRINT);
    }

    private static boolean isExactPrivateStatic(
            @Nullable MethodNode method,
            int maxStack,
            int maxLocals,
            String fingerprint
    ) {
        // fingerprint does not serialise tryCatchBlocks, so the isEmpty check is the only thing
        // here that rejects a method with exception handlers; a null fingerprint makes equals
        // return false.
        return method != null
                && method.access == (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)
                && method.maxStack == maxStack
                && method.maxLocals == maxLocals
                && method.tryCatchBlocks.isEmpty()
                && fingerprint.equals(fingerprint(method));
    }

    @Nullable
    private static MethodNode findMethod(ClassNode ownClass, String name, String descriptor) {
        // Returns null when the name and descriptor match zero methods or more than one.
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
     * Produces a deterministic instruction fingerprint from ASM's parsed method representation.
     */
    @Nullable
    private static String fingerprint(MethodNode method) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Header fields go in before the code, so a change to access, name, descriptor or the
            // max sizes changes the digest even when the instructions stay the same.
            output.writeInt(method.access);
            writeString(output, method.name);
            writeString(output, method.desc);
            output.writeInt(method.maxStack);
            output.writeInt(method.maxLocals);

            // Keyed by node identity, giving each real instruction its position among executable
            // instructions; labels, line numbers and frames report opcode -1 and are left out, so
            // debug data does not affect the hash.
            Map<AbstractInsnNode, Integer> executableIndexes = new IdentityHashMap<>();
            int executableCount = 0;
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction.getOpcode() >= 0) {
                    executableIndexes.put(instruction, executableCount++);
                }
            }
            // The count is written before the instruction list; a method with three real
            // instructions and two labels writes 3.
            output.writeInt(executableCount);

            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction.getOpcode() < 0) {
                    continue;
                }
                // Each entry is the opcode, a one-byte kind tag, then the operands of that kind.
                output.writeInt(instruction.getOpcode());
                if (instruction instanceof InsnNode) {
                    output.writeByte('I');
                } else if (instruction instanceof VarInsnNode var) {
                    output.writeByte('V');
                    output.writeInt(var.var);
                } else if (instruction instanceof TypeInsnNode type) {
                    output.writeByte('T');
                    writeString(output, type.desc);
                } else if (instruction instanceof FieldInsnNode field) {
                    output.writeByte('F');
                    writeString(output, field.owner);
                    writeString(output, field.name);
                    writeString(output, field.desc);
                } else if (instruction instanceof MethodInsnNode methodCall) {
                    output.writeByte('M');
                    writeString(output, methodCall.owner);
                    writeString(output, methodCall.name);
                    writeString(output, methodCall.desc);
                    output.writeBoolean(methodCall.itf);
                } else if (instruction instanceof JumpInsnNode jump) {
                    output.writeByte('J');
                    // A jump is stored as the index of the first executable instruction at or
                    // after its label; if nothing executable follows the label, the method gets no
                    // fingerprint.
                    Integer target = nextExecutableIndex(jump.label, executableIndexes);
                    if (target == null) {
                        return null;
                    }
                    output.writeInt(target);
                } else if (instruction instanceof LdcInsnNode constant) {
                    output.writeByte('L');
                    // Constants of kinds writeConstant does not handle, such as method handles or
                    // dynamic constants, end fingerprinting with null.
                    if (!writeConstant(output, constant.cst)) {
                        return null;
                    }
                } else {
                    // Instruction kinds without a branch above, for example int-operand pushes,
                    // increments, switches or invokedynamic, also give null, so a method that uses
                    // them never matches.
                    return null;
                }
            }

            output.flush();
            // The SHA-256 of the serialised bytes becomes a 64-character hex string.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
            return toHex(digest);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to fingerprint Synaxis renderer bytecode", exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    @Nullable
    private static Integer nextExecutableIndex(
            LabelNode label,
            Map<AbstractInsnNode, Integer> executableIndexes
    ) {
        // The walk starts at the label itself, which is never in the map, and moves forward; with
        // label, line number, frame, ALOAD in that order, ALOAD's index is returned.
        for (AbstractInsnNode node = label; node != null; node = node.getNext()) {
            Integer found = executableIndexes.get(node);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean writeConstant(DataOutputStream output, Object constant) throws IOException {
        // Each constant carries a type letter so Integer 1 and Float 1.0f serialise differently;
        // floating values are written as raw bits, so -0.0 and 0.0 differ.
        if (constant instanceof Integer value) {
            output.writeByte('I');
            output.writeInt(value);
            return true;
        }
        if (constant instanceof Float value) {
            output.writeByte('F');
            output.writeInt(Float.floatToRawIntBits(value));
            return true;
        }
        if (constant instanceof Long value) {
            output.writeByte('J');
            output.writeLong(value);
            return true;
        }
        if (constant instanceof Double value) {
            output.writeByte('D');
            output.writeLong(Double.doubleToRawLongBits(value));
            return true;
        }
        if (constant instanceof String value) {
            output.writeByte('S');
            writeString(output, value);
            return true;
        }
        if (constant instanceof Type value) {
            output.writeByte('T');
            writeString(output, value.getDescriptor());
            return true;
        }
        return false;
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        // Strings carry a length prefix so adjacent fields cannot run together; "ab" then "c" and
        // "a" then "bc" produce different bytes.
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(encoded.length);
        output.write(encoded);
    }

    private static String toHex(byte[] value) {
        // Each byte becomes two lowercase hex digits, high nibble first; the mask after >>>
        // removes sign extension, so byte -1 gives "ff".
        StringBuilder result = new StringBuilder(value.length * 2);
        for (byte element : value) {
            result.append(Character.forDigit((element >>> 4) & 0x0F, 16));
            result.append(Character.forDigit(element & 0x0F, 16));
        }
        return result.toString();
    }
}
