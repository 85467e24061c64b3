/*
 * Checks that a queue attached to the buffer survives a rebind in a later epoch for the same owner
 * and render type. A change of render type or owner clears the queue.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.kinetic;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.client.renderer.RenderType;

import org.junit.jupiter.api.Test;

class BufferBuilderPersistentKineticMixinTest {
    @Test
    void queueIsKeptOnlyWhileOwnerAndRenderTypeStayTheSame() {
        BufferBuilderPersistentKineticMixin buffer = new BufferBuilderPersistentKineticMixin() { };
        Object owner = new Object();
        Object queue = new Object();
        // The first bind is in epoch 7, and the queue is attached after it.
        buffer.stellar$bindPersistentKineticContext(owner, RenderType.solid(), 7L);
        buffer.stellar$setPersistentKineticQueue(queue);

        // Rebinding in a later epoch for the same owner and type keeps the attached queue.
        buffer.stellar$bindPersistentKineticContext(owner, RenderType.solid(), 8L);
        assertSame(queue, buffer.stellar$getPersistentKineticQueue());
        // Changing solid to cutout clears the queue, even for the same owner and epoch.
        buffer.stellar$bindPersistentKineticContext(owner, RenderType.cutout(), 8L);
        assertNull(buffer.stellar$getPersistentKineticQueue());
        buffer.stellar$setPersistentKineticQueue(queue);
        // The queue is attached again, then a new owner with the same type and epoch clears it.
        buffer.stellar$bindPersistentKineticContext(new Object(), RenderType.cutout(), 8L);
        assertNull(buffer.stellar$getPersistentKineticQueue());
    }
}
