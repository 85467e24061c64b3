// Stand-in for Create's AllPartialModels (com.simibubi.create): called members only; each part is an identity key.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

/**
 * Each part in this stub is a bare object with no model location; the game's parts each name a
 * model resource to load.
 */
public class AllPartialModels {
    public static final PartialModel BELT_PULLEY = new PartialModel();
    public static final PartialModel ARM_BASE = new PartialModel();
    public static final PartialModel ARM_CLAW_BASE = new PartialModel();
    public static final PartialModel ARM_CLAW_BASE_GOGGLES = new PartialModel();
    public static final PartialModel ARM_CLAW_GRIP_LOWER = new PartialModel();
    public static final PartialModel ARM_CLAW_GRIP_UPPER = new PartialModel();
    public static final PartialModel ARM_LOWER_BODY = new PartialModel();
    public static final PartialModel ARM_UPPER_BODY = new PartialModel();
    public static final PartialModel BLAZE_BURNER_RODS = new PartialModel();
    public static final PartialModel BLAZE_BURNER_RODS_2 = new PartialModel();
    public static final PartialModel BLAZE_BURNER_SUPER_RODS = new PartialModel();
    public static final PartialModel BLAZE_BURNER_SUPER_RODS_2 = new PartialModel();
    public static final PartialModel CHAIN_CONVEYOR_GUARD = new PartialModel();
    public static final PartialModel SAW_BLADE_HORIZONTAL_ACTIVE = new PartialModel();
    public static final PartialModel SAW_BLADE_HORIZONTAL_INACTIVE = new PartialModel();
    public static final PartialModel SAW_BLADE_HORIZONTAL_REVERSED = new PartialModel();
    public static final PartialModel SAW_BLADE_VERTICAL_ACTIVE = new PartialModel();
    public static final PartialModel SAW_BLADE_VERTICAL_INACTIVE = new PartialModel();
    public static final PartialModel SAW_BLADE_VERTICAL_REVERSED = new PartialModel();
}
