package org.quatelor.stellarcreateoptimization.client.basin;

import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.createmod.catnip.animation.LerpedFloat;

/**
 * Remembers the fluid-level floats each tank behaviour creates, so a basin's client tank tick can
 * be skipped while all of them are settled.
 */
public final class BasinFluidTickState {
    /**
     * Filled from every tank segment constructor, on the client and the integrated server thread
     * alike, so it is synchronized. Weak keys let unbound behaviours (server ones, non-basin ones)
     * go with their owner.
     */
    private static final Map<SmartFluidTankBehaviour, List<LerpedFloat>> PENDING =
            Collections.synchronizedMap(new WeakHashMap<>());

    private LerpedFloat[] levels;

    private BasinFluidTickState(LerpedFloat[] levels) {
        this.levels = levels;
    }

    /**
     * Records the segment's level float for its owner and returns it unchanged.
     */
    public static LerpedFloat wrapLinear(LerpedFloat level, SmartFluidTankBehaviour behaviour) {
        if (level != null && behaviour != null) {
            synchronized (PENDING) {
                PENDING.computeIfAbsent(behaviour, key -> new ArrayList<>(2)).add(level);
            }
        }
        return level;
    }

    /**
     * Takes over the floats recorded for this behaviour. Null, meaning never skip, when none were
     * recorded.
     */
    @Nullable
    public static BasinFluidTickState bind(SmartFluidTankBehaviour behaviour) {
        List<LerpedFloat> recorded = PENDING.remove(behaviour);
        if (recorded == null || recorded.isEmpty()) {
            return null;
        }
        // Once removed, no other thread adds to this list: later segments start a new one.
        return new BasinFluidTickState(recorded.toArray(new LerpedFloat[0]));
    }

    public void unbind() {
        levels = null;
    }

    /**
     * True when tickChaser would change no level: previous value, value and chase target all
     * equal. The floats are linear, so getValue(0) is the previous value.
     */
    public boolean canSkip(SmartFluidTankBehaviour behaviour) {
        LerpedFloat[] current = levels;
        if (current == null) {
            return false;
        }
        for (LerpedFloat level : current) {
            float value = level.getValue();
            if (level.getValue(0.0F) != value || level.getChaseTarget() != value) {
                return false;
            }
        }
        return true;
    }
}
