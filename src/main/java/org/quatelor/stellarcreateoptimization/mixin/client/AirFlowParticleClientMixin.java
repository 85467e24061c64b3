/*
 * Cuts repeated work in Create's fan airflow particles on the client. getLightColor is wrapped:
 * FanParticleClientState is checked by level, game time and packed block position before the
 * original light query runs, and the result is stored afterwards. The two getAirCurrent calls in
 * tick and the two in getType all go through one helper. For sources whose class is exactly
 * EncasedFanBlockEntity, that helper fetches the air current once per game tick and reuses it for
 * the rest of that tick.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.AirFlowParticle;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import com.simibubi.create.content.kinetics.fan.IAirCurrentSource;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SimpleAnimatedParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.quatelor.stellarcreateoptimization.client.fan.FanParticleClientState;

@Mixin(value = AirFlowParticle.class, remap = false)
public abstract class AirFlowParticleClientMixin extends SimpleAnimatedParticle {

    /**
     * Starts at Long.MIN_VALUE so the first lookup misses and fetches.
     */
    @Unique
    private long stellar$airCurrentGameTime = Long.MIN_VALUE;

    @Unique
    private AirCurrent stellar$airCurrent;

    /**
     * Present only so the class compiles against the SimpleAnimatedParticle constructor.
     */
    protected AirFlowParticleClientMixin(ClientLevel level, double x, double y, double z, SpriteSet sprites, float friction) {
        super(level, x, y, z, sprites, friction);
    }

    @WrapMethod(method = "getLightColor", remap = true, require = 1)
    private int stellar$cacheLightColor(float partialTick, Operation<Integer> original) {
        long gameTime = this.level.getGameTime();
        BlockPos blockPos = BlockPos.containing(this.x, this.y, this.z);
        long blockPosKey = blockPos.asLong();

        int cached = FanParticleClientState.getCachedLightColor(this.level, gameTime, blockPosKey);
        // A -1 from the cache means no entry for this level, tick and position, so the original is
        // computed and stored.
        if (cached != -1) {
            return cached;
        }

        int color = original.call(partialTick);
        FanParticleClientState.cacheLightColor(this.level, gameTime, blockPosKey, color);
        return color;
    }

    @WrapOperation(
        method = "tick",
        remap = true,
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/fan/IAirCurrentSource;getAirCurrent()Lcom/simibubi/create/content/kinetics/fan/AirCurrent;", remap = false),
        require = 2,
        allow = 2
    )
    private AirCurrent stellar$reuseTickAirCurrent(IAirCurrentSource source, Operation<AirCurrent> original) {
        return stellar$getAirCurrent(source, original);
    }

    @WrapOperation(
        method = "getType",
        remap = false,
        at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/kinetics/fan/IAirCurrentSource;getAirCurrent()Lcom/simibubi/create/content/kinetics/fan/AirCurrent;", remap = false),
        require = 2,
        allow = 2
    )
    private AirCurrent stellar$reuseTypeAirCurrent(IAirCurrentSource source, Operation<AirCurrent> original) {
        return stellar$getAirCurrent(source, original);
    }

    private AirCurrent stellar$getAirCurrent(IAirCurrentSource source, Operation<AirCurrent> original) {
        // Matching the exact class keeps subclasses and other source types on the original call
        // every time.
        if (source.getClass() != EncasedFanBlockEntity.class) {
            return original.call(source);
        }

        long gameTime = this.level.getGameTime();
        // The key is only the game time, not the source, so within one tick this particle returns
        // whatever current the first call fetched.
        if (this.stellar$airCurrentGameTime != gameTime) {
            this.stellar$airCurrentGameTime = gameTime;
            this.stellar$airCurrent = original.call(source);
        }
        return this.stellar$airCurrent;
    }
}
