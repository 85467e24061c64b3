/*
 * Lets a saw's inventory report emptiness for rendering, with a separate, stricter proven-empty
 * check.
 */
package org.quatelor.stellarcreateoptimization.client.saw;

public interface SawRenderInventoryAccess {
    boolean stellar$isEmptyForSawRender();
    boolean stellar$isProvenEmptyForSawRender();
}
