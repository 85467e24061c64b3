/*
 * Exposes one method that invalidates an implementer's render bounding box.
 */
package org.quatelor.stellarcreateoptimization.client.util;

public interface RenderBoundingBoxInvalidationAccess {

    void stellar$invalidateRenderBoundingBox();
}
