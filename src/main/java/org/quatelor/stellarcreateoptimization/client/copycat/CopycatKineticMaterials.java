/*
 * Chooses the render layer for Copycats shaft and small-cogwheel renderers from the block's copied
 * material rather than from the copycat block state. selectShaftRenderType wraps the original
 * layer selection. When the renderer, entity and state all qualify, it reads the material through
 * a per-entity-class reader from READERS and passes that material to the original call. In every
 * other case it passes the state through unchanged. Readers are method-handle chains built once
 * per class from publicGetter and nullSafe, and any failure while building or invoking one turns
 * that reader off.
 */
package org.quatelor.stellarcreateoptimization.client.copycat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

public final class CopycatKineticMaterials {
    private static final String SHAFT_RENDERER = "com.copycatsplus.copycats.content.copycat.shaft.CopycatShaftRenderer";
    private static final String COG_RENDERER = "com.copycatsplus.copycats.content.copycat.cogwheel.CopycatCogWheelRenderer";
    private static final String STORAGE = "com.copycatsplus.copycats.foundation.copycat.multistate.MaterialItemStorage";

    /**
     * Computed at most once per entity class and then shared. A class that is neither copycat
     * entity, or whose API shape does not match, gets a reader with a null getter.
     */
    private static final ClassValue<Reader> READERS = new ClassValue<>() {
        @Override
        protected Reader computeValue(Class<?> type) {
            try {
                MethodHandle getter;
                if (type.getName().equals("com.copycatsplus.copycats.content.copycat.shaft.CopycatShaftBlockEntity")) {
                    getter = publicGetter(type, "getMaterial", BlockState.class);
                } else if (type.getName().equals("com.copycatsplus.copycats.content.copycat.cogwheel.CopycatCogWheelBlockEntity")) {
                    Method storage = type.getDeclaredMethod("getMaterialItemStorage");
                    Class<?> storageType = storage.getReturnType();
                    // Exact name checks on both return types keep the chain below from binding to
                    // an unexpected storage or item class.
                    if (!storageType.getName().equals(STORAGE)) {
                        throw new NoSuchMethodException("Unsupported Copycats material storage");
                    }
                    Method item = storageType.getDeclaredMethod("getMaterialItem", String.class);
                    Class<?> itemType = item.getReturnType();
                    if (!itemType.getName().equals(STORAGE + "$MaterialItem")) {
                        throw new NoSuchMethodException("Unsupported Copycats material item");
                    }
                    MethodHandle getStorage = publicGetter(type, "getMaterialItemStorage", storageType);
                    // Binds the String argument at position 1, after the receiver, so the handle
                    // always asks the storage for the "shaft" item.
                    MethodHandle getItem = MethodHandles.insertArguments(
                        publicGetter(storageType, "getMaterialItem", itemType, String.class), 1, "shaft");
                    // Chains entity to storage to item to material. The nullSafe wrappers turn a
                    // null storage or item into a null material, which selectShaftRenderType
                    // treats as a fallback.
                    getter = MethodHandles.filterReturnValue(
                        MethodHandles.filterReturnValue(getStorage, nullSafe(getItem)),
                        nullSafe(publicGetter(itemType, "material", BlockState.class)));
                } else {
                    return new Reader(null);
                }
                // Retyping to (Object)BlockState gives every reader the same type, matching the
                // invokeExact call site below.
                return new Reader(getter.asType(MethodType.methodType(BlockState.class, Object.class)));
            } catch (Exception | LinkageError exception) {
                StellarCreateOptimization.LOGGER.warn(
                    "Unsupported Copycats shaft material API for {}; retaining original layer selection",
                    type.getName(), exception);
                return new Reader(null);
            }
        }
    };
    /**
     * These limit the diagnostic log to one line per part until clearDiagnostics resets them.
     */
    private static boolean shaftLogged;
    private static boolean cogShaftLogged;

    private CopycatKineticMaterials() {
    }

    public static RenderType selectShaftRenderType(
        KineticBlockEntityRenderer<?> renderer,
        KineticBlockEntity entity,
        BlockState state,
        Operation<RenderType> original
    ) {
        String rendererName = renderer.getClass().getName();
        boolean shaft = rendererName.equals(SHAFT_RENDERER);
        // && binds tighter than ||, so the first clause holds only when the renderer is neither
        // copycat renderer. The state must also be the very object the entity currently holds, so
        // renders of any other state keep the original layer.
        if (!shaft && !rendererName.equals(COG_RENDERER)
            || entity == null || state != entity.getBlockState()
            || !CopycatKineticVboCache.canSelectShaftMaterial(entity)
            || (shaft
                ? !CopycatKineticVboCache.isCopycatShaft(entity)
                : !CopycatKineticVboCache.isSmallCopycatCogwheel(entity))) {
            return original.call(renderer, entity, state);
        }
        Reader reader = READERS.get(entity.getClass());
        if (reader.getter != null) {
            try {
                // invokeExact needs the call site typed exactly (Object)BlockState, hence both
                // casts.
                BlockState material = (BlockState) reader.getter.invokeExact((Object) entity);
                if (material != null) {
                    RenderType selected = original.call(renderer, entity, material);
                    if (selected != null) {
                        if (CopycatKineticVboCache.diagnosticsEnabled()
                            && (shaft ? !shaftLogged : !cogShaftLogged)) {
                            if (shaft) shaftLogged = true;
                            else cogShaftLogged = true;
                            StellarCreateOptimization.LOGGER.info(
                                "Copycats VBO shaft material: part={}, material={}, layer={}",
                                shaft ? "SHAFT" : "SMALL_COG_SHAFT", material, selected);
                        }
                        return selected;
                    }
                }
            } catch (Throwable failure) {
                // This Reader is the shared per-class instance, so one failure disables material
                // selection for every entity of that class.
                reader.getter = null;
                StellarCreateOptimization.LOGGER.warn(
                    "Copycats shaft material selection failed for {}; retaining original layer selection",
                    entity.getClass().getName(), failure);
            }
        }
        return original.call(renderer, entity, state);
    }

    /**
     * getDeclaredMethod finds only methods declared on owner itself. Anything without the exact
     * return type, or that is not a public concrete instance method, throws, which computeValue
     * logs before falling back.
     */
    private static MethodHandle publicGetter(
        Class<?> owner, String name, Class<?> result, Class<?>... parameters
    ) throws ReflectiveOperationException {
        Method method = owner.getDeclaredMethod(name, parameters);
        int modifiers = method.getModifiers();
        if (method.getReturnType() != result || !Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)
            || Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)) {
            throw new NoSuchMethodException(owner.getName() + "." + name);
        }
        return MethodHandles.publicLookup().unreflect(method);
    }

    // Wraps a getter so that a null receiver yields null instead of invoking it.
    private static MethodHandle nullSafe(MethodHandle getter) throws ReflectiveOperationException {
        // guardWithTest needs the test to take the getter's leading parameter, so Objects.nonNull
        // is retyped from Object to input.
        Class<?> input = getter.type().parameterType(0);
        MethodHandle present = MethodHandles.publicLookup().findStatic(
            Objects.class, "nonNull", MethodType.methodType(boolean.class, Object.class))
            .asType(MethodType.methodType(boolean.class, input));
        MethodHandle empty = MethodHandles.dropArguments(
            MethodHandles.constant(getter.type().returnType(), null), 0, input);
        return MethodHandles.guardWithTest(present, getter, empty);
    }

    static void clearDiagnostics() {
        cogShaftLogged = false;
        shaftLogged = false;
    }

    private static final class Reader {
        MethodHandle getter;

        Reader(MethodHandle getter) {
            this.getter = getter;
        }
    }
}
