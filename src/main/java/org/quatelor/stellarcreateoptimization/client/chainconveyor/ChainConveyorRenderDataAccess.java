/*
 * Lets a chain conveyor entity expose its precompiled spans and render bounds.
 */
package org.quatelor.stellarcreateoptimization.client.chainconveyor;

public interface ChainConveyorRenderDataAccess {
    ChainConveyorRenderConnection[] stellar$getRenderConnections();

    ChainConveyorRenderBounds stellar$getChainConveyorRenderBounds();
}
