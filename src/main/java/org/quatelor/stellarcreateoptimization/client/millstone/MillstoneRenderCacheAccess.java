package org.quatelor.stellarcreateoptimization.client.millstone;

public interface MillstoneRenderCacheAccess {
    long stellar$getMillstoneLodFrame();

    boolean stellar$getMillstoneLodSkip();

    void stellar$setMillstoneLodDecision(long frame, boolean skip);
}
