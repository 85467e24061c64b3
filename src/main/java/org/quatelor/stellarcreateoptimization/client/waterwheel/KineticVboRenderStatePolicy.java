/*
 * Decides whether a Create smart block entity is in a state to be rendered. It also turns the
 * kinetic overstress effect, or float RGBA values, into packed ARGB and reports which colours are
 * cacheable.
 */
package org.quatelor.stellarcreateoptimization.client.waterwheel;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

public final class KineticVboRenderStatePolicy {
    public static final int WHITE = 0xFFFFFFFF;

    private KineticVboRenderStatePolicy() {
    }

    /**
     * Null, level-less, removed or virtual entities all return false.
     */
    public static boolean isRenderable(SmartBlockEntity blockEntity) {
        return blockEntity != null
                && blockEntity.hasLevel()
                && !blockEntity.isRemoved()
                && !blockEntity.isVirtual();
    }

    public static int kineticColor(KineticBlockEntity blockEntity) {
        // Entities that do not implement KineticMachineVboHandleAccess always get plain white.
        if (blockEntity instanceof KineticMachineVboHandleAccess access) {
            return kineticColor(access.stellar$getOverStressedEffect());
        }
        return WHITE;
    }

    static int kineticColor(float effect) {
        // A zero, NaN or infinite effect yields white.
        if (effect == 0 || !Float.isFinite(effect)) {
            return WHITE;
        }
        // A positive effect fades toward red and a negative one toward 0, 255, 0xBB, with the
        // weight capped at 1. For effect 0.5, red stays 255, green is 255 - 127.5 truncated to 127
        // and blue is 127, giving 0xFFFF7F7F.
        float weight = Math.min(1.0f, Math.abs(effect));
        int red = mixFromWhite(effect > 0 ? 255 : 0, weight);
        int green = mixFromWhite(effect > 0 ? 0 : 255, weight);
        int blue = mixFromWhite(effect > 0 ? 0 : 0xBB, weight);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public static int packArgb(float red, float green, float blue, float alpha) {
        return channel(alpha) << 24
                | channel(red) << 16
                | channel(green) << 8
                | channel(blue);
    }

    /**
     * Alpha must be exactly 1.0, so any translucent colour is uncacheable, and each RGB channel
     * must lie in 0..1.
     */
    public static boolean isCacheableColor(float red, float green, float blue, float alpha) {
        return finiteUnit(red)
                && finiteUnit(green)
                && finiteUnit(blue)
                && alpha == 1.0f;
    }

    private static int mixFromWhite(int target, float weight) {
        return (int) (255.0f + (target - 255) * weight);
    }

    private static int channel(float value) {
        // Rounds, then clamps, so 1.2 packs as 255 and -0.1 as 0.
        return Math.max(0, Math.min(255, Math.round(value * 255.0f)));
    }

    private static boolean finiteUnit(float value) {
        return Float.isFinite(value) && value >= 0.0f && value <= 1.0f;
    }
}
