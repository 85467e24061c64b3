/*
 * Lets a saw block entity hold one blade visual ownership token, replaced only by compare-and-set.
 */
package org.quatelor.stellarcreateoptimization.client.saw;

public interface SawBladeVisualAccess {
    SawBladeVisualOwnership.Token stellar$getSawBladeVisualOwner();
    boolean stellar$compareAndSetSawBladeVisualOwner(
        SawBladeVisualOwnership.Token expected,
        SawBladeVisualOwnership.Token updated
    );
}
