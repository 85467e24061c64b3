// Stand-in for Catnip's AnimationTickHolder (net.createmod.catnip.animation): called members only; time stands at 0.
package net.createmod.catnip.animation;

import net.minecraft.world.level.LevelAccessor;

public final class AnimationTickHolder {
    private AnimationTickHolder() {
    }

    public static int getTicks() {
        return 0;
    }

    public static int getTicks(LevelAccessor level) {
        return 0;
    }

    public static float getRenderTime(LevelAccessor level) {
        return 0.0F;
    }
}
