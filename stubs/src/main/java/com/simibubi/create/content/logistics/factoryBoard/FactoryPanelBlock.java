// Stand-in for Create's FactoryPanelBlock (com.simibubi.create.content.logistics.factoryBoard): the panel slot enum only.
package com.simibubi.create.content.logistics.factoryBoard;

public class FactoryPanelBlock {
    public enum PanelSlot {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }
}
