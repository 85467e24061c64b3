/*
 * Draws a Create belt block entity's body and optional pulley from a per-entity record that caches
 * the model buffers, the local orientation pose and the scroll parameters derived from the block
 * state. `render` first checks a set of gating conditions. It rebuilds the record when the state,
 * dye colour, pulley presence or world generation changes. For each belt piece it then computes a
 * scrolling UV offset from render time and speed, and tries the fixed instance path, the prepared
 * dynamic instance path, the prepared VBO path and finally plain buffer rendering, in that order.
 * `clearWorld` drops all records and advances the generation.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltRenderer;
import com.simibubi.create.content.kinetics.belt.BeltSlope;

import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.math.AngleHelper;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

/**
 * Keeps the local Create transform chain and VBO fanout for stable belt models.
 */
public final class BeltPreparedBodyCache {
    /**
     * Once this many entities are cached, the whole map is cleared rather than evicting single
     * entries.
     */
    private static final int MAX_RECORDS = 65536;
    /**
     * Weak keys let a record be collected once its block entity is no longer referenced elsewhere.
     */
    private static final Map<BeltBlockEntity, Record> RECORDS = new WeakHashMap<>();
    /**
     * Scratch matrix overwritten on every non-shadow call, so its value is only meaningful inside
     * the current call.
     */
    private static final Matrix4f BODY_POSE = new Matrix4f();

    /**
     * Re-entrancy guard: while set, a nested render call returns false at once.
     */
    private static boolean rendering;
    /**
     * Stamped into each Record when it is built; clearWorld increments it so older records fail
     * the match check.
     */
    private static long generation = 1;

    private BeltPreparedBodyCache() {
    }

    /**
     * Returns true when this method drew the belt body and pulley, and false when it drew nothing,
     * in which case the caller must render the belt itself.
     */
    public static boolean render(BeltBlockEntity be, PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        if (rendering || !BeltGeometryRenderContext.isBodyActive() || !(be.getLevel() instanceof ClientLevel)
                || be.isRemoved() || !StellarClientConfig.beltBodyVbo().enabled()
                || !ShadersModHelper.isShaderPackInUse()) {
            return false;
        }

        BlockState state = be.getBlockState();
        if (!AllBlocks.BELT.has(state)) {
            return false;
        }

        // An undyed belt maps to null, and the colour is compared by identity against the cached
        // record.
        DyeColor color = be.color.orElse(null);
        boolean hasPulley = be.hasPulley();
        Record record = RECORDS.get(be);
        // Any change in block state, colour, pulley or generation rebuilds the record; for
        // example, dyeing a belt changes `color` and forces a rebuild.
        if (record == null || record.state != state || record.color != color || record.hasPulley != hasPulley
                || record.generation != generation) {
            record = new Record(state, color, hasPulley);
            // Clearing before the put keeps the map at no more than `MAX_RECORDS` entries.
            if (RECORDS.size() >= MAX_RECORDS) {
                RECORDS.clear();
            }
            RECORDS.put(be, record);
            BeltBodyVboDiagnostics.preparedBuild();
        }
        // Unsupported records stay cached, so the support check is not repeated each frame; they
        // keep returning false until a rebuild condition fires.
        if (!record.supported) {
            return false;
        }

        // Reset in the finally block, so an exception while drawing cannot leave later calls
        // permanently refused.
        rendering = true;
        try {
            VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
            boolean shadowPass = BeltGeometryRenderBatch.isShadowPass();
            // The combined pose is only used by the fixed path, which the shadow pass never takes.
            if (!shadowPass) {
                BODY_POSE.set(poseStack.last().pose()).mul(record.local.last().pose());
            }

            float speed = be.getSpeed();
            // A dyed belt counts as moving even at zero speed: with speed 0 the scroll is 0, but u
            // and vOffset still carry the base offset to the dyed sprite.
            boolean move = speed != 0 || color != null;
            // `axisStep` is +1 or -1, so the sign of time flips with the facing's axis direction.
            float time = AnimationTickHolder.getRenderTime(be.getLevel()) * record.axisStep;
            if (record.reverseScroll) {
                speed = -speed;
            }
            // Example: speed 32 and time 63 give 32 * 63 / 504 = 4.0.
            double twoUnitsPerRevolution = speed * time / 504.0;
            for (Piece piece : record.pieces) {
                double movingUV = twoUnitsPerRevolution + (piece.bottom ? .5 : 0);
                // Keeps only the fraction in [0, 1), also for negatives: 4.25 on the bottom piece
                // becomes 4.75 then 0.75, and -0.25 becomes 0.75.
                movingUV -= Math.floor(movingUV);
                // Scales the fraction by the target sprite's V height and the slope multiplier,
                // e.g. 0.75 * 0.1 * 0.5 = 0.0375.
                float v = move ? (float)(movingUV * piece.spriteSize * record.scrollMultiplier) : 0f;
                float u = move ? piece.baseU : 0f;
                float vOffset = move ? piece.baseV + v : 0f;
                // The fixed path draws with the precomputed `BODY_POSE` and the UV offsets; when
                // it succeeds, the buffer-based paths below are skipped for this piece.
                if (!shadowPass && BeltMainInstanceCache.renderFixed(piece.main, piece.source, light, BODY_POSE, u, vOffset, consumer)) {
                    continue;
                }

                // The cached buffer is shared, so transforms and shift from earlier calls must be
                // reset before reuse.
                SuperByteBuffer beltBuffer = piece.buffer.reset().light(light);
                // The cast is valid because a record is only supported when every piece buffer
                // implements this access interface.
                if (move) {
                    ((BeltSpriteShiftCacheAccess)(Object)beltBuffer).stellar$setBeltScrollingSpriteShift(
                            piece.shift, 0, v);
                }
                // Applies the belt's rotation about the block centre, built once in the Record.
                beltBuffer.transform(record.local);
                // The shadow pass goes through the compatibility renderer; otherwise prepared
                // instancing is tried before the prepared VBO.
                boolean rendered = shadowPass
                        ? BeltBodyVboCompatibility.render(beltBuffer, poseStack, consumer)
                        : BeltMainInstanceCache.renderPreparedDynamic(beltBuffer, poseStack, consumer, piece.main)
                                || BeltBodyVboCache.renderPrepared(beltBuffer, poseStack, consumer, true, piece.vbo);
                // Direct rendering is the last resort when no faster path drew the piece.
                if (!rendered) {
                    beltBuffer.renderInto(poseStack, consumer);
                }
            }

            if (record.pulley != null) {
                // Re-derives the pulley's spin from the block entity each frame, so the pulley
                // animates even though its buffer is cached.
                SuperByteBuffer pulleyBuffer = KineticBlockEntityRenderer.standardKineticRotationTransform(
                        record.pulley.reset(), be, light);
                boolean renderedPulley = shadowPass
                        ? BeltBodyVboCompatibility.renderDynamic(pulleyBuffer, poseStack, consumer)
                        : BeltMainInstanceCache.renderPreparedDynamic(pulleyBuffer, poseStack, consumer, record.pulleyMain)
                                || BeltBodyVboCache.renderPrepared(pulleyBuffer, poseStack, consumer, false, record.pulleyVbo);
                if (!renderedPulley) {
                    pulleyBuffer.renderInto(poseStack, consumer);
                }
            }
            // Counted only when the whole belt was drawn by this method.
            BeltBodyVboDiagnostics.preparedHit();
            return true;
        } finally {
            rendering = false;
        }
    }

    /**
     * Call when the world changes; the generation bump invalidates any record built before the
     * call.
     */
    public static void clearWorld() {
        RECORDS.clear();
        ++generation;
    }

    /**
     * Per-entity data computed once from block state, colour and pulley presence, then reused
     * until one of them changes.
     */
    private static final class Record {
        final BlockState state;
        final DyeColor color;
        final boolean hasPulley;
        final boolean reverseScroll;
        final boolean supported;
        /**
         * Field initialisers run before the constructor body, so this captures the generation
         * current at build time.
         */
        final long generation = BeltPreparedBodyCache.generation;
        final int axisStep;
        final float scrollMultiplier;
        final PoseStack local = new PoseStack();
        final Piece[] pieces;
        final SuperByteBuffer pulley;
        final BeltMainInstanceCache.Prepared pulleyMain = new BeltMainInstanceCache.Prepared();
        final BeltBodyVboCache.Prepared pulleyVbo = new BeltBodyVboCache.Prepared();

        Record(BlockState state, DyeColor color, boolean hasPulley) {
            this.state = state;
            this.color = color;
            this.hasPulley = hasPulley;

            BeltSlope slope = state.getValue(BeltBlock.SLOPE);
            BeltPart part = state.getValue(BeltBlock.PART);
            Direction facing = state.getValue(BeltBlock.HORIZONTAL_FACING);
            Direction.AxisDirection axisDirection = facing.getAxisDirection();
            boolean diagonal = slope == BeltSlope.DOWNWARD || slope == BeltSlope.UPWARD;
            boolean sideways = slope == BeltSlope.SIDEWAYS;
            boolean start = part == BeltPart.START;
            boolean end = part == BeltPart.END;
            boolean downward = slope == BeltSlope.DOWNWARD;
            boolean alongX = facing.getAxis() == Direction.Axis.X;
            axisStep = axisDirection.getStep();
            // `^` binds tighter than `&&`, so the first case is diagonal && (downward ^ alongX); a
            // flat belt scrolls reversed only along X, and a sideways belt only when facing
            // negative.
            reverseScroll = diagonal && downward ^ alongX
                    || !sideways && !diagonal && alongX
                    || sideways && axisDirection == Direction.AxisDirection.NEGATIVE;
            // Diagonal pieces scroll by 0.375 of the sprite per unit; all other slopes scroll by
            // 0.5.
            scrollMultiplier = diagonal ? .375f : .5f;

            // Rotates about the block centre: yaw from facing plus 180 for upward and 270 for
            // sideways, roll 90 for sideways, and pitch 90 for vertical and sideways belts.
            TransformStack.of(local)
                    .center()
                    .rotateYDegrees(AngleHelper.horizontalAngle(facing) + (slope == BeltSlope.UPWARD ? 180 : 0)
                            + (sideways ? 270 : 0))
                    .rotateZDegrees(sideways ? 90 : 0)
                    .rotateXDegrees(diagonal || slope == BeltSlope.HORIZONTAL ? 0 : 90)
                    .uncenter();

            // Downward belts and positive-facing vertical belts see their ends reversed, so start
            // and end swap to pick the matching end-cap partial.
            if (slope == BeltSlope.DOWNWARD || slope == BeltSlope.VERTICAL && axisDirection == Direction.AxisDirection.POSITIVE) {
                boolean swap = start;
                start = end;
                end = swap;
            }

            // Diagonal belts have a single piece, and segment 0 is always the bottom one.
            pieces = new Piece[diagonal ? 1 : 2];
            boolean supported = true;
            for (int segment = 0; segment < pieces.length; ++segment) {
                boolean bottom = segment == 0;
                SuperByteBuffer buffer = CachedBuffers.partial(
                        BeltRenderer.getBeltPartial(diagonal, start, end, bottom), state);
                SpriteShiftEntry shift = BeltRenderer.getSpriteShiftEntry(color, diagonal, bottom);
                pieces[segment] = new Piece(buffer, shift, bottom);
                // The record is supported only if every piece has a VBO source and the buffer and
                // both sprites expose the access interfaces used above.
                supported &= pieces[segment].source != null
                        && buffer instanceof BeltSpriteShiftCacheAccess
                        && shift.getOriginal() instanceof BeltSpriteRawUvAccess
                        && shift.getTarget() instanceof BeltSpriteRawUvAccess;
            }

            if (hasPulley) {
                // The pulley axle points up on sideways belts; otherwise it runs clockwise of the
                // facing.
                Direction axleFacing = sideways ? Direction.UP : state.getValue(BeltBlock.HORIZONTAL_FACING)
                        .getClockWise();
                pulley = CachedBuffers.partialDirectional(AllPartialModels.BELT_PULLEY, state, axleFacing, () -> {
                    PoseStack matrixStack = new PoseStack();
                    PoseTransformStack transform = TransformStack.of(matrixStack);
                    transform.center();
                    if (axleFacing.getAxis() == Direction.Axis.X) {
                        transform.rotateYDegrees(90);
                    }
                    if (axleFacing.getAxis() == Direction.Axis.Y) {
                        transform.rotateXDegrees(90);
                    }
                    transform.rotateXDegrees(90);
                    transform.uncenter();
                    return matrixStack;
                });
                // A pulley that is not a VBO source marks the whole record unsupported.
                supported &= pulley instanceof BeltBodyVboSource;
            } else {
                pulley = null;
            }

            this.supported = supported;
        }
    }

    /**
     * One belt segment: its cached buffer, its sprite shift, and the UV offsets and prepared
     * handles used by render.
     */
    private static final class Piece {
        final SuperByteBuffer buffer;
        final BeltBodyVboSource source;
        final SpriteShiftEntry shift;
        final boolean bottom;
        final float spriteSize;
        final float baseU;
        final float baseV;
        final BeltMainInstanceCache.Prepared main = new BeltMainInstanceCache.Prepared();
        final BeltBodyVboCache.Prepared vbo = new BeltBodyVboCache.Prepared();

        Piece(SuperByteBuffer buffer, SpriteShiftEntry shift, boolean bottom) {
            this.buffer = buffer;
            // A null source here makes the owning Record unsupported.
            source = buffer instanceof BeltBodyVboSource sourceBuffer ? sourceBuffer : null;
            this.shift = shift;
            this.bottom = bottom;
            // V height of the target sprite; the scroll fraction is scaled by it.
            spriteSize = shift.getTarget().getV1() - shift.getTarget().getV0();
            if (shift.getOriginal() instanceof BeltSpriteRawUvAccess original
                    && shift.getTarget() instanceof BeltSpriteRawUvAccess target) {
                // Offset between the raw origins of the target and original sprites, which moves
                // original UVs onto the target sprite; it stays zero when either sprite lacks the
                // raw-UV interface.
                baseU = target.stellar$getRawU0() - original.stellar$getRawU0();
                baseV = target.stellar$getRawV0() - original.stellar$getRawV0();
            } else {
                baseU = 0f;
                baseV = 0f;
            }
        }
    }
}
