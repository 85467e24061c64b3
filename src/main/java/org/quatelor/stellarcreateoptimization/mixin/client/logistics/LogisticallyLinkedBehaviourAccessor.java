/*
 * Exposes Create's static client link cache to other client code. The cache is keyed first by
 * frequency UUID and then by an integer, and it holds weak references to linked behaviours.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.logistics;

import com.google.common.cache.Cache;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LogisticallyLinkedBehaviour.class)
public interface LogisticallyLinkedBehaviourAccessor {
    @Accessor(value = "CLIENT_LINKS", remap = false)
    static Cache<UUID, Cache<Integer, WeakReference<LogisticallyLinkedBehaviour>>> stellar$getClientLinks() {
        // The mixin replaces this body with the generated accessor, so the throw only runs if the
        // mixin was not applied.
        throw new AssertionError();
    }
}
