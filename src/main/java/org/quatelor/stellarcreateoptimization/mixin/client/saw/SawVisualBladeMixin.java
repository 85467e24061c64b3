/*
 * Gives SawVisual its own Flywheel blade instance, built from SawBladeModelCache. After
 * construction and after every update, refreshBlade first honours a pending release request and
 * then captures the ownership environment. It rebuilds the blade when the partial or facing
 * changes, and only re-transforms it when the quarter turn alone changes. Each blade is tied to a
 * token claimed on the block entity through SawBladeVisualOwnership. Releasing deletes the
 * instance, clears the cached fields and clears the claim. The light, crumbling and delete hooks
 * keep the blade in step with the visual's own instances.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.saw;

import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawVisual;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.function.Consumer;

import net.createmod.catnip.math.AngleHelper;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.quatelor.stellarcreateoptimization.client.saw.SawBladeModelCache;
import org.quatelor.stellarcreateoptimization.client.saw.SawBladeVisualOwner;
import org.quatelor.stellarcreateoptimization.client.saw.SawBladeVisualOwnership;

@Mixin(SawVisual.class)
public abstract class SawVisualBladeMixin extends KineticBlockEntityVisual<SawBlockEntity> implements SawBladeVisualOwner {

    /**
     * The current blade, or null when this visual holds none.
     */
    @Unique
    private TransformedInstance stellar$blade;

    /**
     * The partial, facing and quarter turn below record what the blade was built with.
     * refreshBlade compares them against the current state to decide between rebuilding and
     * re-transforming.
     */
    @Unique
    private PartialModel stellar$bladePartial;

    @Unique
    private Direction stellar$bladeFacing;

    @Unique
    private boolean stellar$bladeQuarterTurn;

    /**
     * The claim held on the block entity. Null means no claim and no blade.
     */
    @Unique
    private SawBladeVisualOwnership.Token stellar$bladeToken;

    protected SawVisualBladeMixin(VisualizationContext context, SawBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }

    /**
     * Injected at RETURN so the base visual is fully constructed before refreshBlade uses the
     * block entity and the instancer provider.
     */
    @Inject(method = "<init>(Ldev/engine_room/flywheel/api/visualization/VisualizationContext;"
                    + "Lcom/simibubi/create/content/kinetics/saw/SawBlockEntity;F)V",
            at = @At("RETURN"), require = 1, allow = 1, remap = false)
    private void stellar$createBlade(VisualizationContext context, SawBlockEntity blockEntity, float partialTick, CallbackInfo ci) {
        this.stellar$refreshBlade();
    }

    @Inject(method = "update(F)V", at = @At("TAIL"), require = 1, allow = 1, remap = false)
    private void stellar$updateBlade(float partialTick, CallbackInfo ci) {
        this.stellar$refreshBlade();
    }

    @Inject(method = "updateLight(F)V", at = @At("TAIL"), require = 1, allow = 1, remap = false)
    private void stellar$updateBladeLight(float partialTick, CallbackInfo ci) {
        // Relights the blade together with the visual's own instances.
        if (this.stellar$blade != null) this.relight(this.stellar$blade);
    }

    @Inject(method = "_delete()V", at = @At("HEAD"), require = 1, allow = 1, remap = false)
    private void stellar$deleteBlade(CallbackInfo ci) {
        // Runs at the head of _delete, before the base visual is torn down. With a null token,
        // nothing happens.
        this.stellar$releaseSawBlade(this.stellar$bladeToken);
    }

    @Inject(method = "collectCrumblingInstances(Ljava/util/function/Consumer;)V",
            at = @At("TAIL"), require = 1, allow = 1, remap = false)
    private void stellar$collectBladeCrumbling(Consumer<Instance> consumer, CallbackInfo ci) {
        // Adds the blade so the block-breaking crumble overlay also covers it.
        if (this.stellar$blade != null) consumer.accept(this.stellar$blade);
    }

    @SuppressWarnings("all")
    @Override
    public void stellar$releaseSawBlade(SawBladeVisualOwnership.Token token) {
        // A null token or a stale one returns without effect, so releasing an old token cannot
        // delete a newer blade.
        if (token == null || token != this.stellar$bladeToken) return;

        if (this.stellar$blade != null) this.stellar$blade.delete();
        this.stellar$blade = null;
        this.stellar$bladePartial = null;
        this.stellar$bladeFacing = null;
        this.stellar$bladeQuarterTurn = false;
        this.stellar$bladeToken = null;
        // The claim on the block entity is cleared only after all local fields have been reset.
        SawBladeVisualOwnership.clear(this.blockEntity, token);
    }

    @Unique
    private void stellar$refreshBlade() {
        SawBladeVisualOwnership.Token currentToken = this.stellar$bladeToken;
        // A release request on the current token is honoured before anything else.
        if (currentToken != null && currentToken.releaseRequested()) this.stellar$releaseSawBlade(currentToken);

        SawBladeVisualOwnership.Environment environment = SawBladeVisualOwnership.capture(this.blockEntity);
        // Without an environment the blade is dropped and nothing is built.
        if (environment == null) {
            this.stellar$releaseSawBlade(this.stellar$bladeToken);
            return;
        }
        // If the pipeline or shadow setting changed since the claim, the blade is released. The
        // check below then finds the blade null and rebuilds it under the new environment.
        if (this.stellar$bladeToken != null
                && (this.stellar$bladeToken.pipeline() != environment.pipeline()
                || this.stellar$bladeToken.shadowEnabled() != environment.shadowEnabled())) {
            this.stellar$releaseSawBlade(this.stellar$bladeToken);
        }

        BlockState state = this.blockEntity.getBlockState();
        PartialModel partial = stellar$selectPartial(state, this.blockEntity.getSpeed());
        Direction facing = state.getValue(SawBlock.FACING);
        // The quarter turn applies only to vertical saws whose AXIS_ALONG_FIRST_COORDINATE is
        // true.
        boolean quarterTurn = !SawBlock.isHorizontal(state)
                && state.getValue(SawBlock.AXIS_ALONG_FIRST_COORDINATE);

        // Example: speed going from 0 to 32 switches the inactive partial to the active one,
        // forcing a new instance. Flipping only the axis flag keeps the instance and re-transforms
        // it.
        if (this.stellar$blade == null || this.stellar$bladePartial != partial || this.stellar$bladeFacing != facing) {
            // On failure, replaceBlade has already released the current blade.
            if (!this.stellar$replaceBlade(partial, facing, quarterTurn, environment)) return;
        } else if (this.stellar$bladeQuarterTurn != quarterTurn) {
            this.stellar$applyTransform(this.stellar$blade, quarterTurn);
            this.stellar$bladeQuarterTurn = quarterTurn;
        }
    }

    @SuppressWarnings("all")
    @Unique
    private boolean stellar$replaceBlade(PartialModel partial, Direction facing, boolean quarterTurn,
                                         SawBladeVisualOwnership.Environment environment) {
        TransformedInstance replacement = null;
        // The instance is fully set up before any state changes. A RuntimeException deletes
        // whatever was created, releases the current blade, and reports failure.
        try {
            Model model = SawBladeModelCache.get(partial, facing);
            replacement = this.instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
            replacement.color(255, 255, 255);
            replacement.overlay(OverlayTexture.NO_OVERLAY);
            this.relight(replacement);
            this.stellar$applyTransform(replacement, quarterTurn);
        } catch (RuntimeException ignored) {
            if (replacement != null) replacement.delete();
            this.stellar$releaseSawBlade(this.stellar$bladeToken);
            return false;
        }

        // The token records the pipeline and shadow setting that refreshBlade later compares
        // against.
        SawBladeVisualOwnership.Token replacementToken = new SawBladeVisualOwnership.Token(this, environment.pipeline(),
                environment.shadowEnabled());
        // If the claim is refused, the new instance is deleted and the current blade is released
        // as well.
        if (!SawBladeVisualOwnership.claim(this.blockEntity, replacementToken)) {
            replacement.delete();
            this.stellar$releaseSawBlade(this.stellar$bladeToken);
            return false;
        }

        // The new blade and token are installed before the old instance is deleted and the old
        // claim cleared.
        TransformedInstance previous = this.stellar$blade;
        SawBladeVisualOwnership.Token previousToken = this.stellar$bladeToken;
        this.stellar$blade = replacement;
        this.stellar$bladePartial = partial;
        this.stellar$bladeFacing = facing;
        this.stellar$bladeQuarterTurn = quarterTurn;
        this.stellar$bladeToken = replacementToken;

        if (previous != null) previous.delete();
        if (previousToken != null) SawBladeVisualOwnership.clear(this.blockEntity, previousToken);
        return true;
    }

    @Unique
    private void stellar$applyTransform(TransformedInstance instance, boolean quarterTurn) {
        // Starting from the identity transform stops repeated calls from stacking rotations. The
        // instance is moved to the visual position and, for a quarter turn, rotated 90 degrees
        // about its centre on Y.
        instance.setIdentityTransform().translate(this.getVisualPosition());
        if (quarterTurn) instance.rotateYCentered(AngleHelper.rad(90));
        // Marks the instance as changed so Flywheel picks up the new transform.
        instance.setChanged();
    }

    @Unique
    private static PartialModel stellar$selectPartial(BlockState state, float speed) {
        if (SawBlock.isHorizontal(state)) {
            if (speed > 0) return AllPartialModels.SAW_BLADE_HORIZONTAL_ACTIVE;
            if (speed < 0) return AllPartialModels.SAW_BLADE_HORIZONTAL_REVERSED;
            return AllPartialModels.SAW_BLADE_HORIZONTAL_INACTIVE;
        }

        if (speed > 0) return AllPartialModels.SAW_BLADE_VERTICAL_ACTIVE;
        if (speed < 0) return AllPartialModels.SAW_BLADE_VERTICAL_REVERSED;
        return AllPartialModels.SAW_BLADE_VERTICAL_INACTIVE;
    }
}
