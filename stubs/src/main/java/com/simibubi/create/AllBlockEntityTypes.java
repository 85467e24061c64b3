// Stand-in for Create's AllBlockEntityTypes (com.simibubi.create): called members only.
package com.simibubi.create;

import com.simibubi.create.content.logistics.chute.ChuteBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

public class AllBlockEntityTypes {
    public static final BlockEntityEntry<ChuteBlockEntity> CHUTE = new BlockEntityEntry<>();
}
