/*
 * Accessors a board section exposes to the optimised renderer: its display text, cycling options,
 * spinning-flap state and layout flags, plus a get and set slot for a compiled display section
 * held as a plain Object.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard;

public interface DisplayBoardSectionRenderAccess {
    String stellar$getDisplayText();

    String[] stellar$getCyclingOptions();

    boolean[] stellar$getSpinningFlaps();

    int stellar$getSpinningTicks();

    boolean stellar$hasGap();

    boolean stellar$usesWideFlaps();

    boolean stellar$isVisuallySpinning();

    Object stellar$getCompiledDisplaySection();

    void stellar$setCompiledDisplaySection(Object compiledDisplaySection);
}
