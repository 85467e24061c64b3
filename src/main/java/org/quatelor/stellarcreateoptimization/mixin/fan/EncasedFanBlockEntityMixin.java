/*
 * Gates Create's encased fan air-current rebuilds, and the client sync that follows them, on
 * FanAirCurrentTracker. Speed changes and front-block changes mark the fan dirty through the
 * tracker, and removal unregisters it. In tick, the rebuild wrapper asks the tracker whether to
 * rebuild and records in a per-fan flag whether the following sendData call should go out. The
 * sendData wrapper reads that flag and then resets it to true.
 */
package org.quatelor.stellarcreateoptimization.mixin.fan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.kinetics.fan.FanAirCurrentTracker;
import org.quatelor.stellarcreateoptimization.kinetics.fan.FanOptimizationAccess;

/**
 * 风扇气流缓存和同步的精确失效逻辑。
 */
@Mixin(EncasedFanBlockEntity.class)
public abstract class EncasedFanBlockEntityMixin implements FanOptimizationAccess {
    @Shadow(remap = false)
    protected boolean updateAirFlow;

    /**
     * Written by the rebuild wrapper and read by the sendData wrapper in the same tick; starts
     * true so sends go out until a rebuild is skipped.
     */
    @Unique
    private boolean stellar$sendAirCurrentData = true;

    @Override
    public void stellar$markAirCurrentDirty() {
        // Exposes Create's own updateAirFlow flag through FanOptimizationAccess, so code holding
        // only that interface can raise it without touching Create's class.
        updateAirFlow = true;
    }

    // 速度变化会改变气流强度，标记风扇气流需要重建。
    @Inject(method = "onSpeedChanged(F)V", at = @At("TAIL"), remap = false, require = 1)
    private void stellar$invalidateAfterSpeedChange(float previousSpeed, CallbackInfo ci) {
        FanAirCurrentTracker.markDirty((EncasedFanBlockEntity) (Object) this);
    }

    // Create 通知风扇前方方块变化时，立刻标记其气流路径需要重新检测。
    @Inject(method = "blockInFrontChanged()V", at = @At("TAIL"), remap = false, require = 1)
    private void stellar$invalidateFrontBlock(CallbackInfo ci) {
        FanAirCurrentTracker.markDirty((EncasedFanBlockEntity) (Object) this);
    }

    // 方块实体离开世界时，主动释放其在气流缓存中的引用。
    @Inject(method = "remove()V", at = @At("HEAD"), remap = false, require = 1)
    private void stellar$unregisterAirCurrent(CallbackInfo ci) {
        FanAirCurrentTracker.unregister((EncasedFanBlockEntity) (Object) this);
    }

    // 捕获 tick 中的 AirCurrent 重建入口，并跳过没有本地变化的稳定气流。
    @WrapOperation(
        method = "tick()V",
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/fan/AirCurrent;rebuild()V", remap = false),
        remap = false,
        require = 1,
        allow = 1
    )
    private void stellar$rebuildDirtyAirCurrent(AirCurrent airCurrent, Operation<Void> original) {
        EncasedFanBlockEntity fan = (EncasedFanBlockEntity) (Object) this;

        // When the tracker reports no need to rebuild, the AirCurrent keeps its previous state and
        // the next sendData in this tick is suppressed.
        if (!FanAirCurrentTracker.shouldRebuild(fan)) {
            stellar$sendAirCurrentData = false;
            return;
        }

        original.call(airCurrent);
        // After the real rebuild, the tracker's answer decides whether this tick's sendData goes
        // out; false suppresses it.
        stellar$sendAirCurrentData = FanAirCurrentTracker.afterRebuild(fan);
    }

    // 只在实际重建并产生了气流变化后才把实体数据发送给客户端。
    @WrapOperation(
        method = "tick()V",
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/fan/EncasedFanBlockEntity;sendData()V", remap = false),
        remap = false,
        require = 1,
        allow = 1
    )
    private void stellar$sendChangedAirCurrent(EncasedFanBlockEntity fan, Operation<Void> original) {
        if (stellar$sendAirCurrentData) {
            original.call(fan);
        }

        // Reset after every call so a suppression covers only the single sendData that follows a
        // skipped or unchanged rebuild; later sendData calls send normally.
        stellar$sendAirCurrentData = true;
    }
}
