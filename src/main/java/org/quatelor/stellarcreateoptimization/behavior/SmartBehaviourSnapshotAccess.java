package org.quatelor.stellarcreateoptimization.behavior;

/**
 * Behaviour facts that SmartBlockEntityBehaviourMixin keeps with its behaviour snapshot, read by
 * the client belt fast paths.
 */
public interface SmartBehaviourSnapshotAccess {
    boolean stellar$hasFilteringBehaviour();

    /**
     * True for an exact BeltBlockEntity carrying only its three stock behaviours.
     */
    boolean stellar$hasOnlyStockBeltBehaviours();

    /**
     * Like stellar$hasOnlyStockBeltBehaviours, but only once the block entity is initialized.
     */
    boolean stellar$canSkipStockBeltSmartTick();
}
