/*
 * Callback a token's owner gets when a different owner takes over the saw blade.
 */
package org.quatelor.stellarcreateoptimization.client.saw;

public interface SawBladeVisualOwner {
    void stellar$releaseSawBlade(SawBladeVisualOwnership.Token token);
}
