/*
 * Caches, per SpriteShiftEntry, a function that moves UVs from the original sprite's origin to the
 * target sprite's origin and adds a scroll offset. beginFrame advances a frame counter shared by
 * all caches. scrolling finds or creates the entry's shift and always updates its scroll. On the
 * first use in a frame, it also marks the sprites active in Sodium when Sodium is loaded and
 * rereads their raw UV origins. Entries are keyed by identity, and each entry's object is shared,
 * so it holds the scroll from the latest call.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import java.util.IdentityHashMap;

import net.caffeinemc.mods.sodium.api.texture.SpriteUtil;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.fml.ModList;

public final class BeltSpriteShiftCache {
    /**
     * Checked once; the nested bridge keeps SpriteUtil from being touched unless Sodium is
     * present.
     */
    private static final boolean SODIUM_LOADED = ModList.get().isLoaded("sodium");
    /**
     * Only compared for equality, so wrapping on overflow does not matter.
     */
    private static int frameId;
    private final IdentityHashMap<SpriteShiftEntry, CachedShift> shifts = new IdentityHashMap<>();

    public static void beginFrame() {
        frameId++;
    }

    public SuperByteBuffer.SpriteShiftFunc scrolling(SpriteShiftEntry entry, float uSpeed, float vSpeed) {
        CachedShift shift = shifts.get(entry);
        if (shift == null) {
            shift = new CachedShift(entry);
            shifts.put(entry, shift);
        }
        shift.prepare(uSpeed, vSpeed, frameId);
        return shift;
    }

    private static void markActive(TextureAtlasSprite sprite) {
        if (SODIUM_LOADED) SodiumSpriteBridge.markActive(sprite);
    }

    private static final class SodiumSpriteBridge {
        private static void markActive(TextureAtlasSprite sprite) {
            SpriteUtil.INSTANCE.markSpriteActive(sprite);
        }
    }

    private static final class CachedShift implements SuperByteBuffer.SpriteShiftFunc {
        private final TextureAtlasSprite original;
        private final TextureAtlasSprite target;
        private float originalU0;
        private float originalV0;
        private float targetU0;
        private float targetV0;
        private float scrollU;
        private float scrollV;
        /**
         * Starts at a value that differs from the first frame counter, so the first prepare always
         * refreshes.
         */
        private int preparedFrame = Integer.MIN_VALUE;

        CachedShift(SpriteShiftEntry entry) {
            original = entry.getOriginal();
            target = entry.getTarget();
        }

        void prepare(float scrollU, float scrollV, int frame) {
            this.scrollU = scrollU;
            this.scrollV = scrollV;
            // The scroll is stored before this return, so later calls in the same frame change the
            // scroll but reuse the cached origins.
            if (preparedFrame == frame) return;

            preparedFrame = frame;
            markActive(original);
            if (target != original) markActive(target);

            // Both sprites must implement BeltSpriteRawUvAccess, or the cast throws.
            BeltSpriteRawUvAccess originalUv = (BeltSpriteRawUvAccess) original;
            BeltSpriteRawUvAccess targetUv = (BeltSpriteRawUvAccess) target;
            originalU0 = originalUv.stellar$getRawU0();
            originalV0 = originalUv.stellar$getRawV0();
            targetU0 = targetUv.stellar$getRawU0();
            targetV0 = targetUv.stellar$getRawV0();
        }

        @Override
        public void shift(float u, float v, SuperByteBuffer.SpriteShiftFunc.Output out) {
            // For example, u = 0.30, original origin 0.25, target origin 0.50 and scroll 0.01 give
            // 0.56.
            out.accept(u - originalU0 + targetU0 + scrollU, v - originalV0 + targetV0 + scrollV);
        }
    }
}
