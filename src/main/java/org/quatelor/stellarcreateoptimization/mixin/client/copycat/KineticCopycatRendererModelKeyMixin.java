/*
 * Redirects both lookups of a kinetic copycat's render data through CopycatKineticModelKeys. A key
 * from that class is used when it has one; otherwise the renderer's own
 * KineticCopycatRenderData.of runs as before. The shaft variant passes no layer and the
 * multi-state cog variant passes its layer string. Parameters and results are coerced to Object so
 * this class never names the copycat mod's types.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.copycat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticModelKeys;

@Pseudo
@Mixin(targets = "com.copycatsplus.copycats.foundation.copycat.model.kinetic.KineticCopycatRenderer")
public abstract class KineticCopycatRendererModelKeyMixin {
    /**
     * With require and allow both 1, mixin application fails unless the of(...) call appears
     * exactly once in the two-argument getRenderedBuffer.
     */
    @WrapOperation(
        method = "getRenderedBuffer(Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/ICopycatPartialModel;Lcom/copycatsplus/copycats/foundation/copycat/ICopycatBlockEntity;)Lnet/createmod/catnip/render/SuperByteBuffer;",
        at = @At(
            value = "INVOKE",
            target = "Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/KineticCopycatRenderData;of(Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/ICopycatPartialModel;Lcom/copycatsplus/copycats/foundation/copycat/ICopycatBlockEntity;)Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/KineticCopycatRenderData;",
            remap = false
        ),
        require = 1,
        allow = 1,
        remap = false
    )
    private static @Coerce Object stellar$reuseShaftKey(
        @Coerce Object partialModel,
        @Coerce Object blockEntity,
        Operation<Object> original
    ) {
        // A null layer marks the single-state lookup; a null result from get means no reusable
        // key, so the original factory call still builds one.
        Object key = CopycatKineticModelKeys.get(partialModel, blockEntity, null);
        return key != null ? key : original.call(partialModel, blockEntity);
    }

    /**
     * Matches the three-argument overload, whose of(...) call carries a layer name; it must
     * likewise occur exactly once.
     */
    @WrapOperation(
        method = "getRenderedBuffer(Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/ICopycatPartialModel;Lcom/copycatsplus/copycats/foundation/copycat/multistate/IMultiStateCopycatBlockEntity;Ljava/lang/String;)Lnet/createmod/catnip/render/SuperByteBuffer;",
        at = @At(
            value = "INVOKE",
            target = "Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/KineticCopycatRenderData;of(Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/ICopycatPartialModel;Lcom/copycatsplus/copycats/foundation/copycat/multistate/IMultiStateCopycatBlockEntity;Ljava/lang/String;)Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/KineticCopycatRenderData;",
            remap = false
        ),
        require = 1,
        allow = 1,
        remap = false
    )
    private static @Coerce Object stellar$reuseCogKey(
        @Coerce Object partialModel,
        @Coerce Object blockEntity,
        String layer,
        Operation<Object> original
    ) {
        // The layer is forwarded both to the key lookup and to the fallback call, so different
        // layers of one block entity can resolve to different keys.
        Object key = CopycatKineticModelKeys.get(partialModel, blockEntity, layer);
        return key != null ? key : original.call(partialModel, blockEntity, layer);
    }
}
