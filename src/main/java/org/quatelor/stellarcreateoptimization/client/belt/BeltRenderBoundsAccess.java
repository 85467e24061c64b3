package org.quatelor.stellarcreateoptimization.client.belt;

/**
 * Accessor for the BeltRenderBounds cached on a belt entity.
 */
public interface BeltRenderBoundsAccess {
    /**
     * Return the bounds cached for the entity's current render inputs.
     */
    BeltRenderBounds stellar$getBeltRenderBounds();
}
