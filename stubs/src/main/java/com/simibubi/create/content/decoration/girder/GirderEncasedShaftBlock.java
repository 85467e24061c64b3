// Stand-in for Create's GirderEncasedShaftBlock (com.simibubi.create.content.decoration.girder): block identity only.
package com.simibubi.create.content.decoration.girder;

import com.simibubi.create.content.kinetics.base.HorizontalAxisKineticBlock;

public class GirderEncasedShaftBlock extends HorizontalAxisKineticBlock {
}
