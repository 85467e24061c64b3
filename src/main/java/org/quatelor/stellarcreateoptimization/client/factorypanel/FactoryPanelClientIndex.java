/*
 * Keeps a client-side index of factory panel behaviours grouped by network frequency, so every
 * panel on one frequency can be outlined. update and remove keep REGISTRATIONS (weak, keyed by
 * panel) and PANELS_BY_FREQUENCY in step, and they ignore calls made off the client main thread.
 * collect walks one frequency's set for the player, drops stale entries, refreshes cached boxes
 * and feeds LinkedOutlineBatchRenderer. Panels that have been garbage-collected are swept out
 * through a reference queue by update, remove and collect.
 */
package org.quatelor.stellarcreateoptimization.client.factorypanel;

import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelConnectionHandler;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.quatelor.stellarcreateoptimization.client.logistics.LinkedOutlineBatchRenderer;

public final class FactoryPanelClientIndex {
    private static final int OUTLINE_DISTANCE = 64;
    /**
     * Panels closer than OUTLINE_DISTANCE are drawn; panels between that and this radius are only
     * prewarmed.
     */
    private static final int PREWARM_DISTANCE = 80;
    private static final Map<UUID, Set<Registration>> PANELS_BY_FREQUENCY = new HashMap<>();
    /**
     * Weak keys let a discarded panel leave this map by itself, but its Registration stays in
     * PANELS_BY_FREQUENCY until cleanupCollectedPanels or collect removes it.
     */
    private static final Map<FactoryPanelBehaviour, Registration> REGISTRATIONS = new WeakHashMap<>();
    /**
     * Receives each PanelReference after its panel is collected, so the matching Registration can
     * be removed.
     */
    private static final ReferenceQueue<FactoryPanelBehaviour> COLLECTED_PANELS = new ReferenceQueue<>();

    private static ClientLevel currentLevel;

    private FactoryPanelClientIndex() {
    }

    /**
     * Registers the panel under panel.network when it is eligible, and otherwise unregisters it.
     * An existing registration on the same frequency is kept, along with its cached bounds and
     * prewarm generation. A frequency change replaces the registration, which resets that cache.
     */
    public static void update(FactoryPanelBehaviour panel) {
        if (!Minecraft.getInstance().isSameThread()) {
            return;
        }
        cleanupCollectedPanels();

        boolean eligible = panel.blockEntity.getLevel() != null
                && panel.blockEntity.getLevel().isClientSide()
                && panel.active
                && panel.network != null
                && !panel.blockEntity.isRemoved();

        Registration previous = REGISTRATIONS.get(panel);
        if (eligible && previous != null && previous.frequency.equals(panel.network)) {
            return;
        }

        // The old entry is cleared from both maps; removeRegistration also drops the frequency key
        // once its set is empty.
        if (previous != null) {
            REGISTRATIONS.remove(panel);
            removeRegistration(previous);
        }
        if (!eligible) {
            return;
        }

        Registration registration = new Registration(panel, panel.network);
        REGISTRATIONS.put(panel, registration);
        PANELS_BY_FREQUENCY.computeIfAbsent(panel.network, ignored -> new HashSet<>()).add(registration);
    }

    public static void remove(FactoryPanelBehaviour panel) {
        if (!Minecraft.getInstance().isSameThread()) {
            return;
        }
        cleanupCollectedPanels();
        Registration registration = REGISTRATIONS.remove(panel);
        if (registration != null) {
            removeRegistration(registration);
        }
    }

    /**
     * The level-change sweep runs even when the frequency is null.
     */
    public static void collect(@Nullable UUID frequency, LocalPlayer player) {
        cleanupCollectedPanels();

        ClientLevel level = player.clientLevel;
        // On a level switch, registrations whose panel is gone or lives in another level are
        // dropped.
        if (currentLevel != level) {
            removeRegistrationsOutside(level);
            currentLevel = level;
        }
        if (frequency == null) {
            return;
        }

        Set<Registration> registrations = PANELS_BY_FREQUENCY.get(frequency);
        if (registrations == null) {
            return;
        }

        BlockPos playerPos = player.blockPosition();
        long outlineCacheGeneration = LinkedOutlineBatchRenderer.cacheGeneration();
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            FactoryPanelBehaviour panel = registration.panel.get();
            // Panels that are collected, inactive, moved to another frequency, removed or in
            // another level are taken out through the iterator, the only way to change the set
            // mid-walk. They also leave REGISTRATIONS when the panel still exists.
            if (!isValid(panel, registration, level)) {
                iterator.remove();
                if (panel != null) {
                    REGISTRATIONS.remove(panel);
                }
                continue;
            }

            BlockPos panelPos = panel.getPos();
            // Panels 80 or more blocks away stay registered but skip all cache and rendering work.
            if (!playerPos.closerThan(panelPos, PREWARM_DISTANCE)) {
                continue;
            }

            BlockState state = panel.blockEntity.getBlockState();
            FactoryPanelBlock.PanelSlot slot = panel.slot;
            // State is compared by reference. A change of state, slot or position rebuilds the box
            // from getBB, shrunk slightly on every side.
            boolean geometryChanged = registration.bounds == null
                    || registration.state != state
                    || registration.slot != slot
                    || !panelPos.equals(registration.pos);
            if (geometryChanged) {
                registration.state = state;
                registration.pos = panelPos.immutable();
                registration.slot = slot;
                registration.bounds = FactoryPanelConnectionHandler.getBB(state, panel.getPanelPosition()).inflate(-.01171875);
            }

            // The box is also prewarmed when the renderer's cache generation has moved; for
            // example, a box prewarmed at generation 4 is prewarmed again once cacheGeneration
            // returns 5.
            if (geometryChanged || registration.prewarmedGeneration != outlineCacheGeneration) {
                LinkedOutlineBatchRenderer.prewarm(registration.bounds);
                registration.prewarmedGeneration = outlineCacheGeneration;
            }

            if (playerPos.closerThan(panelPos, OUTLINE_DISTANCE)) {
                LinkedOutlineBatchRenderer.add(registration.bounds);
            }
        }

        // Removes the key if the sweep emptied the set, so no empty sets remain in the map.
        if (registrations.isEmpty()) {
            PANELS_BY_FREQUENCY.remove(frequency);
        }
    }

    /**
     * Drains queued references and forgets the level, so the next collect treats its level as new.
     */
    public static void clear() {
        PANELS_BY_FREQUENCY.clear();
        REGISTRATIONS.clear();
        while (COLLECTED_PANELS.poll() != null) {
        }
        currentLevel = null;
    }

    private static boolean isValid(@Nullable FactoryPanelBehaviour panel, Registration registration, ClientLevel level) {
        return panel != null
                && panel.active
                && registration.frequency.equals(panel.network)
                && !panel.blockEntity.isRemoved()
                && panel.getWorld() == level;
    }

    /**
     * Each queued PanelReference carries its Registration, so the entry can be removed from its
     * frequency set after the panel itself is gone.
     */
    private static void cleanupCollectedPanels() {
        PanelReference reference;
        while ((reference = (PanelReference) COLLECTED_PANELS.poll()) != null) {
            removeRegistration(reference.registration);
        }
    }

    private static void removeRegistrationsOutside(ClientLevel level) {
        Iterator<Map.Entry<UUID, Set<Registration>>> frequencyIterator = PANELS_BY_FREQUENCY.entrySet().iterator();
        while (frequencyIterator.hasNext()) {
            Set<Registration> registrations = frequencyIterator.next().getValue();
            Iterator<Registration> registrationIterator = registrations.iterator();
            while (registrationIterator.hasNext()) {
                Registration registration = registrationIterator.next();
                FactoryPanelBehaviour panel = registration.panel.get();
                if (panel != null && panel.getWorld() == level) {
                    continue;
                }
                registrationIterator.remove();
                if (panel != null) {
                    REGISTRATIONS.remove(panel);
                }
            }
            if (registrations.isEmpty()) {
                frequencyIterator.remove();
            }
        }
    }

    private static void removeRegistration(Registration registration) {
        Set<Registration> registrations = PANELS_BY_FREQUENCY.get(registration.frequency);
        if (registrations != null) {
            registrations.remove(registration);
            if (registrations.isEmpty()) {
                PANELS_BY_FREQUENCY.remove(registration.frequency);
            }
        }
    }

    /**
     * Compared by identity, since it overrides neither equals nor hashCode. The mutable fields
     * cache the geometry behind bounds and the generation that was last prewarmed.
     */
    private static final class Registration {
        private final UUID frequency;
        private final PanelReference panel;
        private BlockState state;
        private BlockPos pos;
        private FactoryPanelBlock.PanelSlot slot;
        private AABB bounds;
        private long prewarmedGeneration = Long.MIN_VALUE;

        private Registration(FactoryPanelBehaviour panel, UUID frequency) {
            this.frequency = frequency;
            this.panel = new PanelReference(panel, this);
        }
    }

    /**
     * Registered with COLLECTED_PANELS and holds its Registration so that cleanup can find it.
     */
    private static final class PanelReference extends WeakReference<FactoryPanelBehaviour> {
        private final Registration registration;

        private PanelReference(FactoryPanelBehaviour panel, Registration registration) {
            super(panel, COLLECTED_PANELS);
            this.registration = registration;
        }
    }
}
