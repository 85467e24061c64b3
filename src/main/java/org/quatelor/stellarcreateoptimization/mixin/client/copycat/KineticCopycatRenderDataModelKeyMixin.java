/*
 * Intercepts both static factory methods of a Copycats render-data class at their start. When
 * CopycatKineticModelKeys.get returns a non-null object for the arguments, that object is returned
 * in place of running the factory; a null result lets the factory run unchanged. @Coerce lets the
 * model and block entity be typed as Object, so their classes are not needed at compile time.
 * @Pseudo allows the target class to be absent, and remap = false keeps its names unmapped.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.copycat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.quatelor.stellarcreateoptimization.client.copycat.CopycatKineticModelKeys;

@Pseudo
@Mixin(
	targets = "com.copycatsplus.copycats.foundation.copycat.model.kinetic.KineticCopycatRenderData")
public abstract class KineticCopycatRenderDataModelKeyMixin {
	@Inject(
		method = "of(Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/ICopycatPartialModel;Lcom/copycatsplus/copycats/foundation/copycat/ICopycatBlockEntity;)Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/KineticCopycatRenderData;",
		at = @At("HEAD"),
		cancellable = true,
		require = 1,
		remap = false
	)
	private static void stellar$reuseShaftKey(
		@Coerce Object model,
		@Coerce Object blockEntity,
		CallbackInfoReturnable<Object> cir
	) {
		// This overload has no property string, so the lookup receives null for the property.
		Object key = CopycatKineticModelKeys.get(model, blockEntity, null);
		if (key != null) {
			// On a cancellable inject, setReturnValue skips the rest of the factory and returns
			// key to its caller.
			cir.setReturnValue(key);
		}
	}

	@Inject(
		method = "of(Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/ICopycatPartialModel;Lcom/copycatsplus/copycats/foundation/copycat/multistate/IMultiStateCopycatBlockEntity;Ljava/lang/String;)Lcom/copycatsplus/copycats/foundation/copycat/model/kinetic/KineticCopycatRenderData;",
		at = @At("HEAD"),
		cancellable = true,
		require = 1,
		remap = false
	)
	private static void stellar$reuseCogKey(
		@Coerce Object model,
		@Coerce Object blockEntity,
		String property,
		CallbackInfoReturnable<Object> cir
	) {
		// This overload forwards its property string to the lookup instead of null.
		Object key = CopycatKineticModelKeys.get(model, blockEntity, property);
		if (key != null) {
			cir.setReturnValue(key);
		}
	}
}
