/*
 * Tracks, in static state, whether a mechanical arm is being drawn inside a scope where extended
 * vertex handling applies. A scope opens only for an exact ArmBlockEntity in the client's current
 * level, and only while Iris is loaded with a shader pack in use. The enter methods raise a shared
 * depth counter and the exit methods lower it. cogOwner and partOwner record which arm owns the
 * cog or parts scope, so isCogActive and isPartActive can test by identity. Each successful enter
 * must be paired with its matching exit.
 */
package org.quatelor.stellarcreateoptimization.client.mechanicalarm;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;

import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import net.minecraft.client.Minecraft;

public final class MechanicalArmExtendedVertexScope {

    /**
     * Count of open scopes, read by isActive. exit stops it at zero, so an unmatched exit cannot
     * drive it negative.
     */
    private static int renderDepth;

    private static ArmBlockEntity cogOwner;

    private static ArmBlockEntity partOwner;

    private static boolean partsBulkWriterActive;

    private MechanicalArmExtendedVertexScope() {
    }

    /**
     * When either check fails it returns false and leaves the depth unchanged. A true result must
     * later be matched by exactly one exit call.
     */
    public static boolean enter(ArmBlockEntity blockEntity, boolean bulkWriterEnabled) {
        if (!bulkWriterEnabled || !isEligible(blockEntity)) {
            return false;
        }

        renderDepth++;
        return true;
    }

    public static void exit() {
        if (renderDepth > 0) {
            renderDepth--;
        }
    }

    public static boolean enterCog(ArmBlockEntity blockEntity) {
        if (!enter(blockEntity, true)) {
            return false;
        }

        cogOwner = blockEntity;
        return true;
    }

    /**
     * Meant to follow an enterCog that returned true. It clears the owner first and then drops the
     * depth by one.
     */
    public static void exitCog() {
        cogOwner = null;
        exit();
    }

    public static boolean isCogActive(KineticBlockEntity blockEntity) {
        return cogOwner == blockEntity;
    }

    /**
     * The owner is recorded even when bulkWriterEnabled is false, so isPartActive can be true
     * while the depth stays unchanged. partsBulkWriterActive remembers whether exitParts has to
     * decrement.
     */
    public static boolean enterParts(ArmBlockEntity blockEntity, boolean bulkWriterEnabled) {
        if (!isEligible(blockEntity)) {
            return false;
        }

        partOwner = blockEntity;
        partsBulkWriterActive = bulkWriterEnabled;
        if (bulkWriterEnabled) {
            renderDepth++;
        }
        return true;
    }

    public static void exitParts() {
        partOwner = null;
        if (partsBulkWriterActive) {
            partsBulkWriterActive = false;
            exit();
        }
    }

    public static boolean isPartActive(KineticBlockEntity blockEntity) {
        return partOwner == blockEntity;
    }

    public static boolean isActive() {
        return renderDepth > 0;
    }

    private static boolean isEligible(ArmBlockEntity blockEntity) {
        // The class comparison is by identity, so subclasses of ArmBlockEntity are never eligible.
        return blockEntity.getClass() == ArmBlockEntity.class && blockEntity.getLevel() != null
            && blockEntity.getLevel() == Minecraft.getInstance().level && ShadersModHelper.IS_IRIS_LOADED
            && ShadersModHelper.isShaderPackInUse();
    }
}
