/*
 * Keeps client render state for a flap display section next to its shadowed fields. A spinning
 * flag is rescanned after each refresh and after ticks that may change it, and a cached compiled
 * section is dropped on refresh. The DisplayBoardSectionRenderAccess methods expose the raw
 * fields, the flag and the compiled slot to code that draws the board.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.displayboard;

import com.simibubi.create.content.trains.display.FlapDisplaySection;

import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.displayboard.DisplayBoardSectionRenderAccess;

@Mixin(FlapDisplaySection.class)
public abstract class FlapDisplaySectionClientMixin implements DisplayBoardSectionRenderAccess {
    @Shadow(remap = false)
    String text;
    @Shadow(remap = false)
    String[] cyclingOptions;
    @Shadow(remap = false)
    boolean[] spinning;
    @Shadow(remap = false)
    int spinningTicks;
    @Shadow(remap = false)
    boolean hasGap;
    @Shadow(remap = false)
    boolean wideFlaps;

    /**
     * True when any entry of spinning was true at the last scan; it is not updated between
     * refreshes and ticks.
     */
    @Unique
    private boolean stellar$visuallySpinning;
    /**
     * Opaque slot filled through stellar$setCompiledDisplaySection; refresh resets it to null so
     * stale data is not reused after the text changes.
     */
    @Unique
    private Object stellar$compiledDisplaySection;

    /**
     * Runs after refresh finishes, so the scan sees the flap flags that refresh just set.
     */
    @Inject(method = "refresh(Z)V", at = @At("RETURN"), require = 1, remap = false)
    private void stellar$refreshDisplayRenderState(boolean instantly, CallbackInfo ci) {
        stellar$visuallySpinning = stellar$scanSpinning();
        stellar$compiledDisplaySection = null;
    }

    /**
     * require is 0 on this and the next hook, so each of the two tick signatures is patched only
     * where it exists.
     */
    @Inject(method = "tick(ZLnet/minecraft/util/RandomSource;)I", at = @At("RETURN"), require = 0, remap = false)
    private void stellar$trackDisplayAnimation(boolean isRemoved, RandomSource random, CallbackInfoReturnable<Integer> cir) {
        stellar$updateDisplayAnimation(cir.getReturnValueI());
    }

    @Inject(method = "tick(Z)I", at = @At("RETURN"), require = 0, remap = false)
    private void stellar$trackLegacyDisplayAnimation(boolean isRemoved, CallbackInfoReturnable<Integer> cir) {
        stellar$updateDisplayAnimation(cir.getReturnValueI());
    }

    /**
     * Example: with the flag false, a returned 0 and spinningTicks at 5, no scan runs and the flag
     * stays false; if spinningTicks drops to 1, the array is scanned again.
     */
    @Unique
    private void stellar$updateDisplayAnimation(int returnedTicks) {
        if (stellar$visuallySpinning || returnedTicks > 0 || spinningTicks <= 1) {
            // Rescan only while the display moves or is about to settle; an idle display
            // skips walking the flap array.
            stellar$visuallySpinning = stellar$scanSpinning();
        }
    }

    @Unique
    private boolean stellar$scanSpinning() {
        // A missing array counts as not spinning; an empty array also yields false, and the loop
        // stops at the first true flag.
        if (spinning == null) {
            return false;
        }
        for (boolean active : spinning) {
            if (active) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String stellar$getDisplayText() {
        // The accessors return the shadowed fields themselves, so arrays are handed out by
        // reference and callers see later changes made by the section.
        return text;
    }

    @Override
    public String[] stellar$getCyclingOptions() {
        return cyclingOptions;
    }

    @Override
    public boolean[] stellar$getSpinningFlaps() {
        return spinning;
    }

    @Override
    public int stellar$getSpinningTicks() {
        return spinningTicks;
    }

    @Override
    public boolean stellar$hasGap() {
        return hasGap;
    }

    @Override
    public boolean stellar$usesWideFlaps() {
        return wideFlaps;
    }

    @Override
    public boolean stellar$isVisuallySpinning() {
        return stellar$visuallySpinning;
    }

    @Override
    public Object stellar$getCompiledDisplaySection() {
        return stellar$compiledDisplaySection;
    }

    @Override
    public void stellar$setCompiledDisplaySection(Object compiled) {
        stellar$compiledDisplaySection = compiled;
    }
}
