/*
 * Hooks Iris's fully buffered multi-buffer source so that several rendering caches can draw their
 * own queued VBOs inside its batching. Each time the source returns a buffer for a render type,
 * that buffer and the source itself (`this`) are handed to the caches so they can record a buffer
 * context. When the source ends a batch, whether plain or by transparency type, every cache draws
 * what it has queued for that render type. This happens just before the original
 * `clearRenderState` call, so the render state is still set up while they draw. Most caches take
 * part only when Embeddium is loaded. Failures from any step are collected and rethrown once,
 * after all steps have run.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.waterwheel;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.belt.BeltBodyVboCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltMainInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.BeltShadowInstanceCache;
import org.quatelor.stellarcreateoptimization.client.belt.FunnelFlapCompatibility;
import org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerVboCache;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemInstanceCache;
import org.quatelor.stellarcreateoptimization.client.chute.ChuteItemRenderScope;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticVboCache;
import org.quatelor.stellarcreateoptimization.client.displayboard.iris.DisplayBoardCogVboCache;
import org.quatelor.stellarcreateoptimization.client.frogport.FrogportVboCache;
import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticVboCache;

/**
 * Iris/Oculus {@code FullyBufferedMultiBufferSource} 集成：
 * 在 {@code getBuffer} 返回时捕获 buffer context，
 * 并在 {@code RenderType.clearRenderState()} 之前绘制各缓存排队的 VBO。
 */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource")
public abstract class OculusFullyBufferedVboMixin {
    /**
     * Whether Embeddium is loaded; most caches are only driven when it is present.
     */
    @Unique
    private static final boolean STELLAR_HAS_EMBEDDIUM = ModList.get().isLoaded("embeddium");

    // ── require=1/allow=1：目标方法注入失败时直接报错 ──

    /**
     * 将 {@code getBuffer} 返回的 buffer 交给各缓存捕获 context。
     * <p>
     * Chute 物品渲染作用域内只由 Chute 缓存捕获。</p>
     */
    @Inject(
        method = {"getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;",
            "m_6299_(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"},
        at = @At("RETURN"),
        require = 1,
        allow = 1,
        remap = false
    )
    private void stellar$captureVboBufferContext(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
        // Both conditions must hold. Without Embeddium, a call inside the chute scope falls
        // through to the normal capture path below.
        if (STELLAR_HAS_EMBEDDIUM && ChuteItemRenderScope.canCaptureBuffer()) {
            // Inside the chute item scope the buffer goes to the chute cache only.
            ChuteItemInstanceCache.captureBufferContext(this, renderType, cir.getReturnValue());
            // Returning here means no other cache, not even the display board cache, sees a buffer
            // captured inside the chute scope.
            return;
        }
        // The display board cache is the only one that captures without Embeddium, which matches
        // its unconditional draw in the shared helper.
        DisplayBoardCogVboCache.captureBufferContext(this, renderType, cir.getReturnValue());
        // Every cache gets the same source and render type, so each decides for itself whether the
        // buffer is relevant to it.
        if (STELLAR_HAS_EMBEDDIUM) {
            BlazeBurnerVboCache.captureBufferContext(this, renderType, cir.getReturnValue());
            FrogportVboCache.captureBufferContext(this, renderType, cir.getReturnValue());
            PersistentKineticVboCache.captureBufferContext(this, renderType, cir.getReturnValue());
            BeltBodyVboCache.captureBufferContext(this, renderType, cir.getReturnValue());
            BeltMainInstanceCache.captureBufferContext(this, renderType, cir.getReturnValue());
            BeltShadowInstanceCache.captureBufferContext(this, renderType, cir.getReturnValue());
            FunnelFlapCompatibility.captureBufferContext(this, renderType, cir.getReturnValue());
        }
    }

    /**
     * 在 {@code endBatch()} 调用 {@code RenderType.clearRenderState()} <b>之前</b>
     * 绘制各缓存排队的 VBO。
     */
    @WrapOperation(
        method = {"endBatch()V", "m_109911_()V"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V", remap = true),
        require = 1,
        allow = 1,
        remap = false
    )
    private void stellar$drawQueuedVbosBeforeEndBatchClearsRenderType(RenderType renderType, Operation<Void> original) {
        // The method list names `endBatch` under both of its names so the target resolves
        // whichever one is present; `allow = 1` still limits the wrap to a single call site.
        stellar$drawQueuedVbosAndClear(renderType, original);
    }

    /**
     * Typed batches flush through their own `clearRenderState` call, so this second wrap routes
     * them through the same draw-then-clear helper.
     */
    @WrapOperation(
        method = "endBatchWithType(Lnet/irisshaders/batchedentityrendering/impl/TransparencyType;)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V", remap = true),
        require = 1,
        allow = 1,
        remap = false
    )
    private void stellar$drawQueuedVbosBeforeTypedBatchClearsRenderType(RenderType renderType, Operation<Void> original) {
        // Sharing the helper keeps the draw order identical for plain and typed batches.
        stellar$drawQueuedVbosAndClear(renderType, original);
    }

    /**
     * 依次绘制各缓存队列并执行原始 clearRenderState；
     * 所有步骤都会执行，异常合并后在最后统一抛出。
     */
    @Unique
    private void stellar$drawQueuedVbosAndClear(RenderType renderType, Operation<Void> original) {
        // Holds the first throwable raised, with any later ones attached to it as suppressed
        // exceptions.
        Throwable failure = null;
        if (STELLAR_HAS_EMBEDDIUM) {
            try {
                // The copycat cache only draws here and captures nothing in the getBuffer hook.
                // Because it is the first step, its throwable is stored directly with no merge.
                CopycatKineticVboCache.drawQueued(this, renderType);
            } catch (Throwable throwable) {
                failure = throwable;
            }
        }
        // Each step has its own try block, so one failing cache cannot stop the caches after it
        // from drawing.
        try {
            DisplayBoardCogVboCache.drawQueued(this, renderType);
        } catch (Throwable throwable) {
            failure = stellar$mergeFailure(failure, throwable);
        }
        if (STELLAR_HAS_EMBEDDIUM) {
            try {
                ChuteItemInstanceCache.drawQueued(this, renderType);
            } catch (Throwable throwable) {
                failure = stellar$mergeFailure(failure, throwable);
            }
            try {
                BlazeBurnerVboCache.drawQueued(this, renderType);
            } catch (Throwable throwable) {
                failure = stellar$mergeFailure(failure, throwable);
            }
            try {
                FrogportVboCache.drawQueued(this, renderType);
            } catch (Throwable throwable) {
                failure = stellar$mergeFailure(failure, throwable);
            }
            try {
                PersistentKineticVboCache.drawQueued(this, renderType);
            } catch (Throwable throwable) {
                failure = stellar$mergeFailure(failure, throwable);
            }
            try {
                BeltMainInstanceCache.drawQueued(this, renderType);
            } catch (Throwable throwable) {
                failure = stellar$mergeFailure(failure, throwable);
            }
            try {
                BeltBodyVboCache.drawQueued(this, renderType);
            } catch (Throwable throwable) {
                failure = stellar$mergeFailure(failure, throwable);
            }
            try {
                BeltShadowInstanceCache.drawQueued(this, renderType);
            } catch (Throwable throwable) {
                failure = stellar$mergeFailure(failure, throwable);
            }
            try {
                FunnelFlapCompatibility.drawQueued(this, renderType);
            } catch (Throwable throwable) {
                failure = stellar$mergeFailure(failure, throwable);
            }
        }
        // The original `clearRenderState` runs last and still runs when a cache threw, so the
        // render type's state is always reset.
        try {
            original.call(renderType);
        } catch (Throwable throwable) {
            failure = stellar$mergeFailure(failure, throwable);
        }
        // For example, if the blaze burner and frogport caches both throw, the blaze burner
        // throwable is rethrown with the frogport one suppressed inside it.
        if (failure != null) {
            // The helper always throws, and `throw` on its result satisfies the compiler without
            // wrapping checked throwables.
            throw stellar$unchecked(failure);
        }
    }

    /**
     * Combines failures by keeping the first one as the primary and returning it.
     */
    @Unique
    private static Throwable stellar$mergeFailure(Throwable first, Throwable next) {
        if (first == null) {
            return next;
        }
        // The identity check is needed because `addSuppressed` throws `IllegalArgumentException`
        // if a throwable is asked to suppress itself, as it would when one instance is reported
        // twice.
        if (first != next) {
            first.addSuppressed(next);
        }
        return first;
    }

    /**
     * Rethrows any throwable without wrapping it.
     */
    @Unique
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException stellar$unchecked(Throwable throwable) throws T {
        // `T` is erased at runtime, so this cast never fails and lets a checked throwable pass the
        // compiler unwrapped. The declared return value is never produced.
        throw (T) throwable;
    }
}
