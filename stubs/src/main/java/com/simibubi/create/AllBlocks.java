// Stand-in for Create's AllBlocks (com.simibubi.create): the entries this project names.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.encased.EncasedShaftBlock;
import com.simibubi.create.content.decoration.girder.GirderEncasedShaftBlock;
import com.simibubi.create.content.kinetics.steamEngine.PoweredShaftBlock;
import com.tterrag.registrate.util.entry.BlockEntry;

/**
 * Each entry is built straight from a block constructor, unlike Create's AllBlocks, which
 * registers its blocks through Registrate.
 */
public class AllBlocks {
    public static final BlockEntry<com.simibubi.create.content.kinetics.belt.BeltBlock> BELT = new BlockEntry<>(com.simibubi.create.content.kinetics.belt.BeltBlock::new);
    public static final BlockEntry<CrushingWheelBlock> CRUSHING_WHEEL = new BlockEntry<>(CrushingWheelBlock::new);
    public static final BlockEntry<ShaftBlock> SHAFT = new BlockEntry<>(ShaftBlock::new);
    public static final BlockEntry<CogWheelBlock> COGWHEEL = new BlockEntry<>(CogWheelBlock::small);
    public static final BlockEntry<CogWheelBlock> LARGE_COGWHEEL = new BlockEntry<>(CogWheelBlock::large);
    public static final BlockEntry<EncasedShaftBlock> ANDESITE_ENCASED_SHAFT = new BlockEntry<>(EncasedShaftBlock::new);
    public static final BlockEntry<EncasedShaftBlock> BRASS_ENCASED_SHAFT = new BlockEntry<>(EncasedShaftBlock::new);
    public static final BlockEntry<GirderEncasedShaftBlock> METAL_GIRDER_ENCASED_SHAFT = new BlockEntry<>(GirderEncasedShaftBlock::new);
    public static final BlockEntry<PoweredShaftBlock> POWERED_SHAFT = new BlockEntry<>(PoweredShaftBlock::new);
}
