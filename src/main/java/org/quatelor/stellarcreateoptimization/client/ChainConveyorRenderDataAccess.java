/*
 * Interface through which a chain conveyor block entity exposes its compiled render connections
 * and a frustum flag.
 */
package org.quatelor.stellarcreateoptimization.client;

public interface ChainConveyorRenderDataAccess {

    ChainConveyorRenderConnection[] stellar$getRenderConnections();

    boolean stellar$canUseBlockEntityFrustum();
}
