package org.quatelor.stellarcreateoptimization.mixin.client.kinetic;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.renderer.RenderType;

import org.quatelor.stellarcreateoptimization.client.waterwheel.PersistentKineticBufferContextAccess;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Lets each BufferBuilder carry the persistent kinetic cache's context: the batching owner and
 * render type it was handed out for, the frame epoch of that binding, and the draw queue attached
 * to it.
 */
@Mixin(BufferBuilder.class)
public abstract class BufferBuilderPersistentKineticMixin implements PersistentKineticBufferContextAccess {
    @Unique private Object stellar$persistentKineticOwner;
    @Unique private RenderType stellar$persistentKineticRenderType;
    @Unique private Object stellar$persistentKineticQueue;
    /**
     * The cache never uses epoch 0, so 0 means unbound.
     */
    @Unique private long stellar$persistentKineticContextKey;

    @Override
    public boolean stellar$hasPersistentKineticContext(long contextKey) {
        return this.stellar$persistentKineticOwner != null && this.stellar$persistentKineticContextKey == contextKey;
    }

    @Override
    public Object stellar$getPersistentKineticOwner() {
        return this.stellar$persistentKineticOwner;
    }

    @Override
    public RenderType stellar$getPersistentKineticRenderType() {
        return this.stellar$persistentKineticRenderType;
    }

    @Override
    public Object stellar$getPersistentKineticQueue() {
        return this.stellar$persistentKineticQueue;
    }

    @Override
    public void stellar$bindPersistentKineticContext(Object owner, RenderType renderType, long contextKey) {
        // A queue attached for another owner or render type must not be reused for this one.
        if (this.stellar$persistentKineticOwner != owner || this.stellar$persistentKineticRenderType != renderType) {
            this.stellar$persistentKineticQueue = null;
        }
        this.stellar$persistentKineticOwner = owner;
        this.stellar$persistentKineticRenderType = renderType;
        this.stellar$persistentKineticContextKey = contextKey;
    }

    @Override
    public void stellar$setPersistentKineticQueue(Object queue) {
        this.stellar$persistentKineticQueue = queue;
    }

    @Override
    public void stellar$clearPersistentKineticContext() {
        this.stellar$persistentKineticOwner = null;
        this.stellar$persistentKineticRenderType = null;
        this.stellar$persistentKineticQueue = null;
        this.stellar$persistentKineticContextKey = 0L;
    }
}
