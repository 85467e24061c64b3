/*
 * Decides whether a part renderer class is a known shape by checking one method, renderSafe. The
 * method must exist exactly once with a descriptor built from the entity type, and its access
 * flags must be exactly protected. The number of interface calls it makes to
 * SuperByteBuffer.renderInto must equal the caller's count. Its bytecode must hash, through
 * ContraptionRenderProbe.fingerprint, to the expected value.
 */
package org.quatelor.stellarcreateoptimization.compat.aeronautics;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Checks a part renderer's protected renderSafe method against an expected renderInto call count and bytecode
 * fingerprint.
 */
public final class AeronauticsPartRenderProbe {
    /**
     * Owner and descriptor of the renderInto call being counted; owner, name and descriptor must
     * all match exactly.
     */
    private static final String RENDER_INTO_OWNER = "net/createmod/catnip/render/SuperByteBuffer";
    private static final String RENDER_INTO_DESCRIPTOR = "(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V";

    private AeronauticsPartRenderProbe() {
    }

    public static boolean supports(
            ClassNode renderer,
            String rendererName,
            String entityName,
            int expectedRenderIntoCalls,
            String expectedFingerprint
    ) {
        if (renderer == null || !rendererName.equals(renderer.name)) {
            return false;
        }
        // The entity type goes into the first parameter slot, so an entityName of "a/B" gives
        // "(La/B;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V".
        MethodNode renderSafe = findMethod(
                renderer,
                "renderSafe",
                "(L" + entityName + ";FLcom/mojang/blaze3d/vertex/PoseStack;"
                        + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V");
        // Access is compared with ==, so extra flags such as final or synthetic also reject the
        // method.
        if (renderSafe == null || renderSafe.access != Opcodes.ACC_PROTECTED) {
            return false;
        }
        int renderIntoCalls = 0;
        for (AbstractInsnNode instruction : renderSafe.instructions) {
            if (instruction instanceof MethodInsnNode method) {
                // Only INVOKEINTERFACE calls count, so an invokevirtual of the same owner, name
                // and descriptor leaves the count unchanged.
                if (method.getOpcode() == Opcodes.INVOKEINTERFACE
                        && method.owner.equals(RENDER_INTO_OWNER)
                        && method.name.equals("renderInto")
                        && method.desc.equals(RENDER_INTO_DESCRIPTOR)) {
                    renderIntoCalls++;
                }
            }
        }
        // The call count and the fingerprint must both match; either one failing gives false.
        return renderIntoCalls == expectedRenderIntoCalls
                && expectedFingerprint.equals(ContraptionRenderProbe.fingerprint(renderSafe));
    }

    /**
     * Returns null both when no method matches and when a second match turns up, so an ambiguous
     * lookup counts as unsupported.
     */
    private static MethodNode findMethod(ClassNode node, String name, String descriptor) {
        MethodNode found = null;
        for (MethodNode method : node.methods) {
            if (method.name.equals(name) && method.desc.equals(descriptor)) {
                if (found != null) {
                    return null;
                }
                found = method;
            }
        }
        return found;
    }
}
