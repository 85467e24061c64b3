// Stand-in for Create's FactoryPanelBehaviour (com.simibubi.create.content.logistics.factoryBoard): called members only.
package com.simibubi.create.content.logistics.factoryBoard;

import com.simibubi.create.Create;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;

import java.util.UUID;

public class FactoryPanelBehaviour extends FilteringBehaviour {
    public UUID network;

    public FactoryPanelBehaviour(FactoryPanelBlockEntity be) {
        super(be);
    }

    public FactoryPanelBlockEntity panelBE() {
        return (FactoryPanelBlockEntity) blockEntity;
    }

    /**
     * Fixed 0 here; Create counts the filter item held in the linked network.
     */
    public int getLevelInStorage() {
        return 0;
    }

    public int getUnloadedLinks() {
        return Create.LOGISTICS.getUnloadedLinkCount(network);
    }

    public boolean active;
    public FactoryPanelBlock.PanelSlot slot;

    public FactoryPanelPosition getPanelPosition() {
        return new FactoryPanelPosition(getPos(), slot);
    }

    public void tickOutline() {
    }

    /**
     * Reads nothing here; Create restores panel state from the tag.
     */
    public void read(net.minecraft.nbt.CompoundTag nbt, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
    }

    public void setNetwork(UUID network) {
        this.network = network;
    }

    public void enable() {
        active = true;
    }

    public void disable() {
        active = false;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
