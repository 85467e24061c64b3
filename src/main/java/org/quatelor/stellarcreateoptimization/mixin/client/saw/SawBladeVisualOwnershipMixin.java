/*
 * Stores on each SawBlockEntity the token of the saw visual that currently owns its blade. Changes
 * go through a synchronized compare-and-set, so only one token can replace a given expected owner.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.saw;

import com.simibubi.create.content.kinetics.saw.SawBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.quatelor.stellarcreateoptimization.client.saw.SawBladeVisualAccess;
import org.quatelor.stellarcreateoptimization.client.saw.SawBladeVisualOwnership;

@Mixin(SawBlockEntity.class)
public abstract class SawBladeVisualOwnershipMixin implements SawBladeVisualAccess {

    @Unique
    private volatile SawBladeVisualOwnership.Token stellar$sawBladeVisualOwner;

    @Override
    public SawBladeVisualOwnership.Token stellar$getSawBladeVisualOwner() {
        return this.stellar$sawBladeVisualOwner;
    }

    @Override
    public synchronized boolean stellar$compareAndSetSawBladeVisualOwner(SawBladeVisualOwnership.Token expected,
                                                                         SawBladeVisualOwnership.Token replacement) {
        // The comparison is by identity, and a null expected value claims an unowned entity.
        // Example: if the owner is A and the caller expects B, the method returns false and A
        // stays.
        if (this.stellar$sawBladeVisualOwner != expected) return false;
        this.stellar$sawBladeVisualOwner = replacement;
        return true;
    }
}
