/*
 * Invokes the mixin's private HEAD hook stellar$getCachedTank by reflection and reads its answer
 * from a cancellable CallbackInfoReturnable. The engine's weak source points at the upper tank.
 * The hook answers with that tank's controller, follows the controller when it changes, and stops
 * answering once the tank is removed.
 */
package org.quatelor.stellarcreateoptimization.mixin.steamengine;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.steamEngine.PoweredShaftBlockEntity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class SteamEngineBlockEntityMixinTest {
    @Test
    void cachedControllerFollowsTheTankBesideTheEngine() throws Exception {
        ServerLevel level = new ServerLevel(new MinecraftServer());
        FluidTankBlockEntity bottom = tank(level, new BlockPos(0, 0, 0));
        FluidTankBlockEntity top = tank(level, new BlockPos(0, 1, 0));
        // The upper tank names the lower one as controller, which forms a two-block tank run by
        // the bottom block.
        top.setController(bottom.getBlockPos());
        SteamEngineBlockEntityMixin engine = new SteamEngineBlockEntityMixin() {
            @Override
            public PoweredShaftBlockEntity getShaft() {
                return null;
            }

            @Override
            public FluidTankBlockEntity getTank() {
                return null;
            }
        };
        // source is set directly to a weak reference to the upper tank, the tank beside the
        // engine.
        engine.source = new WeakReference<>(top);
        assertSame(bottom, getTank(engine));
        assertSame(bottom, getTank(engine));

        // The two-block tank splits: the tank beside the engine is its own controller now.
        top.setController(top.getBlockPos());
        assertSame(top, getTank(engine));

        // Once that tank is broken, Create's own lookup runs.
        top.setRemoved();
        assertNull(getTank(engine));
    }

    private static FluidTankBlockEntity tank(ServerLevel level, BlockPos pos) {
        // The tank is registered with the level by position, so a controller position can be
        // resolved to the block entity.
        FluidTankBlockEntity tank = new FluidTankBlockEntity(new BlockEntityType<>(), pos, new Block().defaultBlockState());
        level.setBlockEntity(tank);
        return tank;
    }

    /** What the HEAD hook answers; null where it leaves the call to Create's getTank. */
    private static FluidTankBlockEntity getTank(SteamEngineBlockEntityMixin engine) throws Exception {
        // The callback is created as cancellable, because the hook gives its answer by cancelling
        // with a return value.
        CallbackInfoReturnable<FluidTankBlockEntity> callback = new CallbackInfoReturnable<>("getTank", true);
        Method hook = SteamEngineBlockEntityMixin.class.getDeclaredMethod("stellar$getCachedTank", CallbackInfoReturnable.class);
        hook.setAccessible(true);
        hook.invoke(engine, callback);
        // A null result means the hook did not cancel, so the call would go on to Create's own
        // getTank.
        return callback.isCancelled() ? callback.getReturnValue() : null;
    }
}
