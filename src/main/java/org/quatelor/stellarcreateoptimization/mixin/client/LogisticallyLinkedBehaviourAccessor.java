/*
 * Gives static access to the private CLIENT_LINKS cache of LogisticallyLinkedBehaviour, which
 * holds weak references to behaviours grouped by UUID and then by an integer key.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import com.google.common.cache.Cache;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LogisticallyLinkedBehaviour.class, remap = false)
public interface LogisticallyLinkedBehaviourAccessor {
    @Accessor("CLIENT_LINKS")
    static Cache<UUID, Cache<Integer, WeakReference<LogisticallyLinkedBehaviour>>> stellar$getClientLinks() {
        // Mixin replaces this body when the accessor is applied; the throw runs only if it is not
        // applied.
        throw new AssertionError();
    }
}
