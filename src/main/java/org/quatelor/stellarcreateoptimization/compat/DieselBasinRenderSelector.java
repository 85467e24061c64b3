/*
 * Mixin dynamic target selector, registered as stellar:dieselBasinRender, that picks out the
 * handler method merged into the target class by the diesel-generators BasinRendererMixin. match
 * first reads the MixinMerged annotation and requires that mixin with a priority below 1300, then
 * defers to the inherited descriptor match set up in the constructor. When parsed with the
 * argument "stacks", the method must also pass supportsArrayStacks, a bytecode shape check on how
 * it builds and passes its item list.
 */
package org.quatelor.stellarcreateoptimization.compat;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.injection.selectors.ElementNode;
import org.spongepowered.asm.mixin.injection.selectors.ISelectorContext;
import org.spongepowered.asm.mixin.injection.selectors.ITargetSelector;
import org.spongepowered.asm.mixin.injection.selectors.ITargetSelectorDynamic;
import org.spongepowered.asm.mixin.injection.selectors.InvalidSelectorException;
import org.spongepowered.asm.mixin.injection.selectors.MatchResult;
import org.spongepowered.asm.mixin.injection.selectors.dynamic.DynamicSelectorDesc;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.util.Annotations;
import org.spongepowered.asm.util.Quantifier;

@ITargetSelectorDynamic.SelectorId(value = "dieselBasinRender", namespace = "stellar")
public final class DieselBasinRenderSelector extends DynamicSelectorDesc {
    private static final String MIXIN = "com.jesz.createdieselgenerators.mixins.BasinRendererMixin";
    /**
     * True when parsed from "stacks"; it turns on the extra bytecode check in match.
     */
    private final boolean arrayStacks;

    private DieselBasinRenderSelector(ISelectorContext context, boolean arrayStacks) {
        // The owner is the mixin's target class. Argument types come from a handler descriptor
        // (basin entity, float, pose stack, buffer source, two ints, CallbackInfo) with a void
        // return, and Quantifier.SINGLE asks for one match.
        super(null, "dieselBasinRender", Type.getObjectType(context.getMixin().getTargetClassRef()), null,
                Type.getArgumentTypes("(Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V"),
                Type.VOID_TYPE, Quantifier.SINGLE, List.of(), false);
        this.arrayStacks = arrayStacks;
    }

    public static DieselBasinRenderSelector parse(String input, ISelectorContext context) {
        // Only an empty argument or "stacks" is accepted; anything else throws
        // InvalidSelectorException while selectors are parsed.
        if (!input.isEmpty() && !input.equals("stacks")) {
            throw new InvalidSelectorException("Expected an empty Diesel basin selector or 'stacks'");
        }
        return new DieselBasinRenderSelector(context, input.equals("stacks"));
    }

    @Override
    public ITargetSelector configure(ITargetSelector.Configure request, String... data) {
        // Arguments are validated, but no configuration changes this selector, so the same
        // instance is returned.
        request.checkArgs(data);
        return this;
    }

    @Override
    public <TNode> MatchResult match(ElementNode<TNode> node) {
        // A null node, or a node without a method, falls through to NONE instead of throwing.
        MethodNode method = node == null ? null : node.getMethod();
        AnnotationNode merged = method == null ? null : Annotations.getVisible(method, MixinMerged.class);
        if (merged == null || !MIXIN.equals(Annotations.getValue(merged, "mixin"))) {
            return MatchResult.NONE;
        }

        Integer priority = Annotations.getValue(merged, "priority");
        // A missing priority also rejects the method. Because && binds tighter than ||, the shape
        // check runs only for "stacks" and only after the priority test passes.
        if (priority == null || priority >= 1300 || arrayStacks && !supportsArrayStacks(method)) {
            return MatchResult.NONE;
        }
        // Only after these checks does the descriptor comparison decide the result.
        return super.match(node);
    }

    // Accepts only a method that builds one LinkedList in local 9, adds local 12 to it once
    // and then passes it to renderItemsOnMold once.
    private static boolean supportsArrayStacks(MethodNode method) {
        // The counters are compared at the end, so one extra allocation, store, load, add or
        // render call fails the method even when each one looked right on its own.
        int allocations = 0;
        int stores = 0;
        int loads = 0;
        int additions = 0;
        int renders = 0;
        boolean initialized = false;

        for (AbstractInsnNode instruction : method.instructions) {
            // Every instruction on local 9 must be an object store or an object load; any other
            // opcode on that slot rejects the method at once.
            if (instruction instanceof VarInsnNode variable && variable.var == 9) {
                if (variable.getOpcode() == Opcodes.ASTORE) {
                    stores++;
                } else if (variable.getOpcode() == Opcodes.ALOAD) {
                    loads++;
                } else {
                    return false;
                }
            }

            if (instruction instanceof TypeInsnNode type && type.desc.equals("java/util/LinkedList")) {
                // Neighbours are found with nextCode, which skips labels and line-number nodes.
                // The required run is NEW LinkedList, DUP, INVOKESPECIAL LinkedList.<init>()V,
                // ASTORE 9.
                AbstractInsnNode duplicate = nextCode(type);
                AbstractInsnNode constructor = nextCode(duplicate);
                AbstractInsnNode store = nextCode(constructor);
                if (type.getOpcode() != Opcodes.NEW
                        || duplicate == null || duplicate.getOpcode() != Opcodes.DUP
                        || !(constructor instanceof MethodInsnNode init)
                        || init.getOpcode() != Opcodes.INVOKESPECIAL
                        || !init.owner.equals("java/util/LinkedList")
                        || !init.name.equals("<init>")
                        || !init.desc.equals("()V")
                        || !(store instanceof VarInsnNode storeVariable)
                        || storeVariable.getOpcode() != Opcodes.ASTORE
                        || storeVariable.var != 9) {
                    return false;
                }
                allocations++;
                // Marks that the list now exists, so an add or render call seen before the
                // allocation is rejected.
                initialized = true;
            }

            if (instruction instanceof MethodInsnNode invocation) {
                if (invocation.owner.equals("java/util/List")
                        && invocation.name.equals("add")
                        && invocation.desc.equals("(Ljava/lang/Object;)Z")) {
                    // Operands are read backwards from the call: the instruction just before must
                    // be ALOAD 12 and the one before that ALOAD 9, so only local 12 added to the
                    // list in local 9 counts. A call whose owner is LinkedList rather than List is
                    // not counted here.
                    AbstractInsnNode stack = previousCode(invocation);
                    AbstractInsnNode list = previousCode(stack);
                    if (!initialized
                            || !(stack instanceof VarInsnNode stackLoad)
                            || stackLoad.getOpcode() != Opcodes.ALOAD
                            || stackLoad.var != 12
                            || !(list instanceof VarInsnNode listLoad)
                            || listLoad.getOpcode() != Opcodes.ALOAD
                            || listLoad.var != 9) {
                        return false;
                    }
                    additions++;
                }

                if (invocation.owner.equals("com/jesz/createdieselgenerators/content/molds/MoldItemRenderer")
                        && invocation.name.equals("renderItemsOnMold")
                        && invocation.desc.equals("(Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILjava/util/List;F)V")) {
                    // The render call must come after exactly one add.
                    if (!initialized || additions != 1) {
                        return false;
                    }
                    renders++;
                }
            }
        }

        // Trace of the accepted shape: NEW, DUP, <init>, ASTORE 9 gives allocations 1 and stores
        // 1; ALOAD 9, ALOAD 12, List.add gives loads 1 and additions 1; ALOAD 9 passed to
        // renderItemsOnMold gives loads 2 and renders 1. A third use of the list raises loads to 3
        // and fails.
        return allocations == 1 && stores == 1 && loads == 2 && additions == 1 && renders == 1;
    }

    private static AbstractInsnNode nextCode(AbstractInsnNode instruction) {
        while (instruction != null && (instruction = instruction.getNext()) != null) {
            // Labels, line numbers and frames have opcode -1, so only real bytecode is returned;
            // null means the instruction list ran out.
            if (instruction.getOpcode() >= 0) {
                return instruction;
            }
        }
        return null;
    }

    private static AbstractInsnNode previousCode(AbstractInsnNode instruction) {
        // Same skipping as nextCode, walking backwards.
        while (instruction != null && (instruction = instruction.getPrevious()) != null) {
            if (instruction.getOpcode() >= 0) {
                return instruction;
            }
        }
        return null;
    }
}
