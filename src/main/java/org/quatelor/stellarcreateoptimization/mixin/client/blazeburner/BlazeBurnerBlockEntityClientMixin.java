/*
 * Client-side changes to Create's blaze burner block entity that cut per-tick work. The result of
 * isValidBlockAbove is cached until stellar$invalidateBlockAbove marks it dirty. tickAnimation is
 * skipped while both head animations are settled and the animation policy reports unchanged
 * inputs; this depends on the RETURN hook having stored the previous tick's active flag and player
 * generation. When the level does not support Flywheel visualization, local player queries inside
 * tickAnimation read shared state from BlazeBurnerClientState. Smoke and flame particles are
 * limited per position, and the flame's upward speed can be reduced under particle LOD.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.blazeburner;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.math.AngleHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerAnimationAccess;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerAnimationPolicy;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerBlockAboveCacheAccess;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerClientState;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

@Mixin(value = BlazeBurnerBlockEntity.class, remap = false)
public abstract class BlazeBurnerBlockEntityClientMixin implements BlazeBurnerBlockAboveCacheAccess, BlazeBurnerAnimationAccess {

    @Shadow
    public LerpedFloat headAnimation;

    @Shadow
    protected LerpedFloat headAngle;

    @Unique
    private boolean stellar$blockAboveCacheInitialized;

    /**
     * Starts true, and the initialized flag starts false, so the first tracked call always
     * computes the real value.
     */
    @Unique
    private boolean stellar$blockAboveCacheDirty = true;

    @Unique
    private boolean stellar$validBlockAbove;

    @Unique
    private boolean stellar$animationStateInitialized;

    @Unique
    private boolean stellar$lastAnimationActive;

    /**
     * Sentinel that holds until the RETURN hook first records a real player generation.
     */
    @Unique
    private long stellar$lastAnimationPlayerGeneration = Long.MIN_VALUE;

    @WrapMethod(method = "isValidBlockAbove()Z", require = 1, remap = false)
    private boolean stellarcreateoptimization$cacheValidBlockAbove(Operation<Boolean> original) {
        BlazeBurnerBlockEntity self = (BlazeBurnerBlockEntity) (Object) this;
        Level level = self.getLevel();
        // Caching applies only when enabled, on a client level, and for non-virtual burners; every
        // other case runs the original check each time.
        if (!StellarClientConfig.blazeBurner().cacheBlockAbove() || level == null || !level.isClientSide || self.isVirtual()) {
            return original.call();
        }
        // Burners that are not tracked bypass the cache.
        if (!BlazeBurnerClientState.trackBlockAbove(self)) {
            return original.call();
        }
        // The stored value is reused until stellar$invalidateBlockAbove sets the dirty flag, so a
        // change above the burner is seen only after that invalidation.
        if (!this.stellar$blockAboveCacheInitialized || this.stellar$blockAboveCacheDirty) {
            this.stellar$validBlockAbove = original.call();
            this.stellar$blockAboveCacheInitialized = true;
            this.stellar$blockAboveCacheDirty = false;
        }
        return this.stellar$validBlockAbove;
    }

    @Override
    public boolean stellar$isAnimationSettled() {
        // Both chasers must be settled; one still moving counts as unsettled.
        return this.headAnimation.settled() && this.headAngle.settled();
    }

    @Override
    public void stellar$invalidateBlockAbove() {
        // Only marks the cache; the recompute happens lazily on the next tracked isValidBlockAbove
        // call.
        this.stellar$blockAboveCacheDirty = true;
    }

    @Inject(method = "tickAnimation()V", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void stellarcreateoptimization$skipSettledFallbackAnimation(CallbackInfo ci) {
        // The cheap checks run first: with no recorded previous tick, or with either chaser still
        // moving, the original animation always runs.
        if (!this.stellar$animationStateInitialized
                || !this.headAngle.settled()
                || !this.headAnimation.settled()) {
            return;
        }

        BlazeBurnerBlockEntity self = (BlazeBurnerBlockEntity) (Object) this;
        Level level = self.getLevel();
        Minecraft minecraft = Minecraft.getInstance();
        // Only the level the client is currently showing is handled; other levels and virtual
        // burners tick normally.
        if (level == null || !level.isClientSide || level != minecraft.level || self.isVirtual()) {
            return;
        }

        BlazeBurnerBlock.HeatLevel heatLevel = self.getHeatLevelFromBlock();
        boolean active = heatLevel.isAtLeast(BlazeBurnerBlock.HeatLevel.FADING) && self.isValidBlockAbove();
        // When active, the stored generation is passed as the current one, so the two compared
        // values match and player changes are ignored; when inactive, the live generation is
        // compared with the stored one.
        long playerGeneration = active
                ? this.stellar$lastAnimationPlayerGeneration
                : BlazeBurnerClientState.getPlayerStateGeneration(minecraft.player);
        // The active head faces away from the block's facing, wrapped into 0 to 360; for example,
        // a horizontal angle of 270 gives (270 + 180) % 360 = 90. A missing FACING property falls
        // back to SOUTH, and inactive burners aim at 0.
        float activeAngleTarget = active
                ? (AngleHelper.horizontalAngle(self.getBlockState().getOptionalValue(BlazeBurnerBlock.FACING).orElse(Direction.SOUTH)) + 180f) % 360f
                : 0f;
        if (BlazeBurnerAnimationPolicy.shouldSkip(
                this.stellar$animationStateInitialized,
                active,
                this.stellar$lastAnimationActive,
                playerGeneration,
                this.stellar$lastAnimationPlayerGeneration,
                this.headAngle.settled(),
                this.headAnimation.settled(),
                this.headAngle.getChaseTarget(),
                this.headAnimation.getChaseTarget(),
                activeAngleTarget)) {
            // Cancelling returns before the original body, so the RETURN hook below is not reached
            // and the stored inputs stay as the last real tick left them.
            ci.cancel();
        }
    }

    @Inject(method = "tickAnimation()V", at = @At("RETURN"), require = 1, remap = false)
    private void stellarcreateoptimization$rememberAnimationInputs(CallbackInfo ci) {
        BlazeBurnerBlockEntity self = (BlazeBurnerBlockEntity) (Object) this;
        Level level = self.getLevel();
        Minecraft minecraft = Minecraft.getInstance();
        // Clearing the flag makes the next HEAD check let the original run instead of trusting
        // stale inputs.
        if (level == null || level != minecraft.level || self.isVirtual()) {
            this.stellar$animationStateInitialized = false;
            return;
        }
        this.stellar$animationStateInitialized = true;
        // Active is read from the head animation's target as the original tick set it, rather than
        // being recomputed here.
        this.stellar$lastAnimationActive = this.headAnimation.getChaseTarget() == 1f;
        if (!this.stellar$lastAnimationActive) {
            // The generation is updated only while inactive; while active, the last inactive value
            // is kept and reused by the HEAD check.
            this.stellar$lastAnimationPlayerGeneration = BlazeBurnerClientState.getPlayerStateGeneration(minecraft.player);
        }
    }

    /**
     * Uses the shared player state unless the level supports Flywheel visualization.
     */
    @WrapOperation(method = "tickAnimation()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;isInvisible()Z", remap = true), require = 1, remap = false)
    private boolean stellarcreateoptimization$sharePlayerInvisibility(LocalPlayer player, Operation<Boolean> original) {
        if (VisualizationManager.supportsVisualization(player.clientLevel)) {
            return original.call(player);
        }
        return BlazeBurnerClientState.isPlayerInvisible(player);
    }

    @WrapOperation(method = "tickAnimation()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;getX()D", remap = true), require = 1, remap = false)
    private double stellarcreateoptimization$sharePlayerX(LocalPlayer player, Operation<Double> original) {
        // Follows the same rule as the invisibility wrap, so the position read in one tick comes
        // from the same source as the visibility check.
        if (VisualizationManager.supportsVisualization(player.clientLevel)) {
            return original.call(player);
        }
        return BlazeBurnerClientState.getPlayerX(player);
    }

    @WrapOperation(method = "tickAnimation()V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;getZ()D", remap = true), require = 1, remap = false)
    private double stellarcreateoptimization$sharePlayerZ(LocalPlayer player, Operation<Double> original) {
        if (VisualizationManager.supportsVisualization(player.clientLevel)) {
            return original.call(player);
        }
        return BlazeBurnerClientState.getPlayerZ(player);
    }

    // Throttles smoke and flame particles; other particles pass through unchanged.
    @WrapOperation(
            method = "spawnParticles(Lcom/simibubi/create/content/processing/burner/BlazeBurnerBlock$HeatLevel;D)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V", remap = true),
            require = 3,
            remap = false
    )
    private void stellarcreateoptimization$tuneParticles(
            Level level,
            ParticleOptions particle,
            double x,
            double y,
            double z,
            double vx,
            double vy,
            double vz,
            Operation<Void> original) {
        // Identity comparisons are enough here because these particle types are shared singleton
        // instances.
        BlockPos pos = ((BlazeBurnerBlockEntity) (Object) this).getBlockPos();
        // Smoke either spawns or is dropped, based on the per-position check; returning keeps it
        // from reaching the flame branch.
        if (particle == ParticleTypes.LARGE_SMOKE) {
            if (BlazeBurnerClientState.shouldSpawnSmoke(level, pos)) {
                original.call(level, particle, x, y, z, vx, vy, vz);
            }
            return;
        }
        // Every other particle type spawns exactly as the original call would.
        if (particle != ParticleTypes.FLAME && particle != ParticleTypes.SOUL_FIRE_FLAME) {
            original.call(level, particle, x, y, z, vx, vy, vz);
            return;
        }
        if (!BlazeBurnerClientState.shouldSpawnFlame(level, pos)) {
            return;
        }
        // Only the vertical velocity is adjusted under particle LOD; position and horizontal
        // velocity are passed through unchanged.
        double resolvedVy = StellarClientConfig.blazeBurner().particleLod()
                ? BlazeBurnerClientState.slowFlameVerticalVelocity(vy)
                : vy;
        original.call(level, particle, x, y, z, vx, resolvedVy, vz);
    }
}
