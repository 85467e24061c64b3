package org.quatelor.stellarcreateoptimization.client.belt;

/**
 * Added to RenderType so a vanilla buffer source can flush its queued belt draws while the render
 * type's state is set up. The owner is the buffer source whose batch is being drawn.
 */
public interface BeltRenderTypeBatchAccess {
    void stellar$setBeltBatchOwner(Object owner);

    void stellar$drawBeltQueued(Object owner);
}
