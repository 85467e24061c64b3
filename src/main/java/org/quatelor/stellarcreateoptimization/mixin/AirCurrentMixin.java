/*
 * Memoizes getTypeAt per whole-block segment of an air current. The HEAD hook answers from the
 * cache when the segment's key is present. Otherwise the original runs and the RETURN hook stores
 * its result. rebuild empties the cache so a changed current is recomputed. Offsets outside
 * 0..maxDistance return null and are never stored.
 */
package org.quatelor.stellarcreateoptimization.mixin;

import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AirCurrent.class, remap = false)
public abstract class AirCurrentMixin {
    @Unique
    private static final int STELLAR_MAX_CACHED_SEGMENTS = 256;

    @Unique
    private Int2ObjectOpenHashMap<FanProcessingType> stellar$cachedTypes;

    @Shadow
    public boolean pushing;

    @Shadow
    public float maxDistance;

    @Inject(method = "getTypeAt", at = @At("HEAD"), cancellable = true)
    private void stellar$useCachedType(float offset, CallbackInfoReturnable<FanProcessingType> cir) {
        // The negated form also rejects NaN, because every comparison with NaN is false.
        if (!(offset >= 0 && offset <= maxDistance)) {
            cir.setReturnValue(null);
            return;
        }
        // With no cache yet, the original runs and the RETURN hook creates the map.
        if (stellar$cachedTypes == null) {
            return;
        }

        int key = stellar$segmentKey(offset);
        // containsKey is needed because a stored null is a valid cached answer, distinct from a
        // miss.
        if (stellar$cachedTypes.containsKey(key)) {
            cir.setReturnValue(stellar$cachedTypes.get(key));
        }
    }

    @Inject(method = "getTypeAt", at = @At("RETURN"))
    private void stellar$cacheType(float offset, CallbackInfoReturnable<FanProcessingType> cir) {
        if (!(offset >= 0 && offset <= maxDistance)) {
            return;
        }

        if (stellar$cachedTypes == null) {
            stellar$cachedTypes = new Int2ObjectOpenHashMap<>();
        } else if (stellar$cachedTypes.size() >= STELLAR_MAX_CACHED_SEGMENTS) {
            stellar$cachedTypes.clear();
        }
        stellar$cachedTypes.put(stellar$segmentKey(offset), cir.getReturnValue());
    }

    @Inject(method = "rebuild", at = @At("HEAD"))
    private void stellar$invalidateCachedTypes(CallbackInfo ci) {
        if (stellar$cachedTypes != null) {
            stellar$cachedTypes.clear();
        }
    }

    @Unique
    private int stellar$segmentKey(float offset) {
        // Pushing currents round up and pulling currents round down. For example, offset 2.3 keys
        // to 3 when pushing and to 2 when pulling.
        return pushing ? Mth.ceil(offset) : Mth.floor(offset);
    }
}
