/*
 * Accepts a consumer only if it is an Iris extended buffer builder that is not currently extending
 * vertices, gating the direct vertex write.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.irisshaders.iris.vertices.IrisExtendedBufferBuilder;

final class ChainConveyorIrisVertexGuard {

    private ChainConveyorIrisVertexGuard() {
    }

    static boolean acceptsModelVertex(VertexConsumer consumer) {
        return consumer instanceof IrisExtendedBufferBuilder extended && !extended.iris$extending();
    }
}
