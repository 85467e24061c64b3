/*
 * Remembers which item, package flag and model generation a set of instances was built for.
 */
package org.quatelor.stellarcreateoptimization.client.chute;

final class ChuteItemVisualSlotKey<T> {
    private T item;
    private boolean packageItem;
    private int modelGeneration = -1;

    boolean matches(T item, boolean packageItem, int modelGeneration) {
        // The item is compared by identity. After clear, only a caller passing null, false and -1
        // matches.
        return this.item == item
                && this.packageItem == packageItem
                && this.modelGeneration == modelGeneration;
    }

    void set(T item, boolean packageItem, int modelGeneration) {
        this.item = item;
        this.packageItem = packageItem;
        this.modelGeneration = modelGeneration;
    }

    void clear() {
        this.item = null;
        this.packageItem = false;
        this.modelGeneration = -1;
    }
}
