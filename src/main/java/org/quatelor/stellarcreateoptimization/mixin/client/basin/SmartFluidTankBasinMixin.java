package org.quatelor.stellarcreateoptimization.mixin.client.basin;

import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.fluid.SmartFluidTankBehaviour;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.basin.BasinFluidTickState;

/**
 * Cancels the client tick of a basin's fluid tank when BasinFluidTickState reports that the levels
 * have settled.
 */
@Mixin(SmartFluidTankBehaviour.class)
public abstract class SmartFluidTankBasinMixin {
    @Shadow(remap = false) protected int syncCooldown;
    @Shadow(remap = false) protected boolean queuedSync;

    @Unique
    private BasinFluidTickState stellar$basinFluidTickState;
    @Unique
    private boolean stellar$basinFluidTickStateChecked;

    @Inject(method = "tick()V",
            remap = false,
            at = @At(value = "HEAD", remap = false),
            cancellable = true,
            require = 1)
    private void stellar$skipSettledBasinFluidLevels(CallbackInfo ci) {
        SmartFluidTankBehaviour behaviour = (SmartFluidTankBehaviour) (Object) this;
        SmartBlockEntity blockEntity = behaviour.blockEntity;
        Level level = blockEntity.getLevel();

        // Only a plain SmartFluidTankBehaviour on a plain, non-virtual BasinBlockEntity on the
        // client qualifies. Anything else releases any bound state and ticks normally.
        if (level == null
                || !level.isClientSide
                || behaviour.getClass() != SmartFluidTankBehaviour.class
                || blockEntity.getClass() != BasinBlockEntity.class
                || blockEntity.isVirtual()) {
            if (this.stellar$basinFluidTickState != null) {
                this.stellar$basinFluidTickState.unbind();
                this.stellar$basinFluidTickState = null;
            }
            return;
        }

        // bind is tried at most once per behaviour. A null result is kept and not retried.
        if (!this.stellar$basinFluidTickStateChecked) {
            this.stellar$basinFluidTickState = BasinFluidTickState.bind(behaviour);
            this.stellar$basinFluidTickStateChecked = true;
        }

        BasinFluidTickState state = this.stellar$basinFluidTickState;
        // Never skips while a sync is cooling down or queued, so pending syncs still go out.
        if (state != null && this.syncCooldown == 0 && !this.queuedSync && state.canSkip(behaviour)) {
            ci.cancel();
        }
    }
}
