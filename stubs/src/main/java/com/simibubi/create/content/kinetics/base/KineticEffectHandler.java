// Stand-in for Create's KineticEffectHandler (com.simibubi.create.content.kinetics.base): the fields the belt mixin shadows; spawns nothing.
package com.simibubi.create.content.kinetics.base;

public class KineticEffectHandler {
    private int overStressedTime;
    private float overStressedEffect;

    public void tick() {
    }
}
