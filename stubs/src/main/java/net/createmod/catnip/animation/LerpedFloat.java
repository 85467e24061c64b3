// Stand-in for Catnip's LerpedFloat (net.createmod.catnip.animation): called members only; chasing and interpolation computed for real.
package net.createmod.catnip.animation;

import net.minecraft.util.Mth;

public class LerpedFloat {
    protected Interpolator interpolator;
    protected float previousValue;
    protected float value;
    protected Chaser chaseFunction;
    protected float chaseTarget;
    protected float chaseSpeed;

    public LerpedFloat(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public static LerpedFloat linear() {
        return new LerpedFloat((partial, current, target) -> (float) Mth.lerp(partial, current, target));
    }

    public LerpedFloat startWithValue(double value) {
        this.previousValue = (float) value;
        this.value = (float) value;
        return this;
    }

    public LerpedFloat chase(double value, double speed, Chaser chaseFunction) {
        this.chaseTarget = (float) value;
        this.chaseSpeed = (float) speed;
        this.chaseFunction = chaseFunction;
        return this;
    }

    public void setValue(double value) {
        this.previousValue = this.value;
        this.value = (float) value;
    }

    public void tickChaser() {
        previousValue = value;
        if (chaseFunction == null) {
            return;
        }
        if (Mth.equal(value, chaseTarget)) {
            value = chaseTarget;
            return;
        }
        value = (float) chaseFunction.chase(value, chaseSpeed, chaseTarget);
    }

    public float getValue() {
        return getValue(1.0F);
    }

    public float getValue(float partialTicks) {
        return interpolator.interpolate(partialTicks, previousValue, value);
    }

    public float getChaseTarget() {
        return chaseTarget;
    }

    public boolean settled() {
        return Mth.equal(previousValue, value) && (chaseFunction == null || Mth.equal(value, chaseTarget));
    }

    @FunctionalInterface
    public interface Interpolator {
        float interpolate(double progress, double current, double target);
    }

    @FunctionalInterface
    public interface Chaser {
        Chaser LINEAR = (current, speed, target) -> current + Math.max(-speed, Math.min(speed, target - current));
        Chaser EXP = (current, speed, target) -> current + (target - current) * speed;

        double chase(double current, double speed, double target);
    }
}
