// Stand-in for Create's SmartFluidTankBehaviour (com.simibubi.create.foundation.blockEntity.behaviour.fluid): called members only; segments and their level floats held for real.
package com.simibubi.create.foundation.blockEntity.behaviour.fluid;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.animation.LerpedFloat;

public class SmartFluidTankBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<SmartFluidTankBehaviour> TYPE = new BehaviourType<>();
    public static final BehaviourType<SmartFluidTankBehaviour> INPUT = new BehaviourType<>("Input");
    public static final BehaviourType<SmartFluidTankBehaviour> OUTPUT = new BehaviourType<>("Output");

    protected int syncCooldown;
    protected boolean queuedSync;
    protected TankSegment[] tanks;
    private final BehaviourType<SmartFluidTankBehaviour> behaviourType;

    /**
     * enforceVariety is ignored; Create uses it to stop tanks sharing a fluid.
     */
    public SmartFluidTankBehaviour(BehaviourType<SmartFluidTankBehaviour> type, SmartBlockEntity be, int tanks,
                                   int tankCapacity, boolean enforceVariety) {
        super(be);
        this.behaviourType = type;
        this.tanks = new TankSegment[tanks];
        for (int i = 0; i < tanks; i++) {
            this.tanks[i] = new TankSegment(tankCapacity);
        }
    }

    @Override
    public BehaviourType<?> getType() {
        return behaviourType;
    }

    @Override
    public void tick() {
        super.tick();
        for (TankSegment tank : tanks) {
            tank.fluidLevel.tickChaser();
        }
    }

    public TankSegment[] getTanks() {
        return tanks;
    }

    public class TankSegment {
        protected LerpedFloat fluidLevel;

        /**
         * capacity is ignored here; Create gives each segment a tank of this size.
         */
        public TankSegment(int capacity) {
            fluidLevel = LerpedFloat.linear().startWithValue(0).chase(0, 0.25, LerpedFloat.Chaser.EXP);
        }

        public LerpedFloat getFluidLevel() {
            return fluidLevel;
        }
    }
}
