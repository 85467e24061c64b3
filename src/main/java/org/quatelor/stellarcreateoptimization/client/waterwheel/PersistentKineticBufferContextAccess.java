/*
 * Lets a buffer object carry a persistent kinetic render context: an owner, a render type and a
 * queue, bound under a context key that can be tested and later cleared.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import net.minecraft.client.renderer.RenderType;

public interface PersistentKineticBufferContextAccess {
    boolean stellar$hasPersistentKineticContext(long contextKey);

    Object stellar$getPersistentKineticOwner();

    RenderType stellar$getPersistentKineticRenderType();

    Object stellar$getPersistentKineticQueue();

    void stellar$bindPersistentKineticContext(Object owner, RenderType renderType, long contextKey);

    void stellar$setPersistentKineticQueue(Object queue);

    void stellar$clearPersistentKineticContext();
}
