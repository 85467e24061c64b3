// Stand-in for Create's LogisticallyLinkedBehaviour (com.simibubi.create.content.logistics.packagerLink): the client link cache and the validity check.
package com.simibubi.create.content.logistics.packagerLink;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.lang.ref.WeakReference;
import java.util.UUID;

import javax.annotation.Nullable;

public class LogisticallyLinkedBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<LogisticallyLinkedBehaviour> TYPE = new BehaviourType<>("logistically_linked");

    /**
     * Never filled in this stub, so lookups find nothing; Create keeps loaded links here.
     */
    private static final Cache<UUID, Cache<Integer, WeakReference<LogisticallyLinkedBehaviour>>> CLIENT_LINKS =
            CacheBuilder.newBuilder().build();

    public LogisticallyLinkedBehaviour(SmartBlockEntity be) {
        super(be);
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public static boolean isValidLink(@Nullable LogisticallyLinkedBehaviour behaviour) {
        return behaviour != null && !behaviour.blockEntity.isRemoved();
    }
}
