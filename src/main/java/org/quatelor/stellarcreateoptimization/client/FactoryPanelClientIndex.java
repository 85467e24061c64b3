/*
 * Groups active client-side factory panels by network UUID, so the panels on the player's
 * frequency can be outlined without scanning the level. update and remove keep the
 * panel-to-registration map and the per-frequency sets in step. Weak references enqueued once a
 * panel is collected remove that panel's registration on the next public call. collect removes
 * entries that are stale or from another level, caches each panel's outline box, prewarms it
 * within PREWARM_DISTANCE and adds it to LinkedOutlineBatchRenderer within OUTLINE_DISTANCE.
 * Nothing is synchronized, so every method is meant for one thread.
 */
package org.quatelor.stellarcreateoptimization.client;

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

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FactoryPanelClientIndex {
    /**
     * Distances in blocks, compared with BlockPos.closerThan. Prewarming reaches farther than
     * drawing, so bounds are ready before a panel comes into outline range.
     */
    private static final int OUTLINE_DISTANCE = 64;
    private static final int PREWARM_DISTANCE = 80;
    private static final Map<UUID, Set<Registration>> PANELS_BY_FREQUENCY = new HashMap<>();
    /**
     * Weak keys drop their own entry once a panel is collected; the per-frequency sets are cleaned
     * through COLLECTED_PANELS instead.
     */
    private static final Map<FactoryPanelBehaviour, Registration> REGISTRATIONS = new WeakHashMap<>();
    private static final ReferenceQueue<FactoryPanelBehaviour> COLLECTED_PANELS = new ReferenceQueue<>();
    /**
     * Level seen by the last collect; a different level triggers a purge of registrations from
     * other levels.
     */
    private static ClientLevel currentLevel;

    private FactoryPanelClientIndex() {
    }

    /**
     * Keeps the existing registration when the panel is still eligible on the same network, so its
     * cached bounds and prewarm state survive. Otherwise the old entry is removed and a new one is
     * made when eligible. For example, a panel moving from network A to B leaves A's set, which is
     * dropped if now empty, and joins B's.
     */
    public static void update(FactoryPanelBehaviour panel) {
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
        cleanupCollectedPanels();
        Registration registration = REGISTRATIONS.remove(panel);
        if (registration != null) {
            removeRegistration(registration);
        }
    }

    /**
     * The level check runs even for a null frequency, so switching levels always removes
     * registrations from other levels.
     */
    public static void collect(@Nullable UUID frequency, LocalPlayer player) {
        cleanupCollectedPanels();
        ClientLevel level = player.clientLevel;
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
            // Invalid entries leave both maps right away; a collected panel has no REGISTRATIONS
            // entry left to remove.
            if (!isValid(panel, registration, level)) {
                iterator.remove();
                if (panel != null) {
                    REGISTRATIONS.remove(panel);
                }
                continue;
            }
            BlockPos panelPos = panel.getPos();
            if (!playerPos.closerThan(panelPos, PREWARM_DISTANCE)) {
                continue;
            }

            BlockState state = panel.blockEntity.getBlockState();
            FactoryPanelBlock.PanelSlot slot = panel.slot;
            // Bounds are rebuilt on first use or when the block state, slot or position differs;
            // the state and slot are compared by identity.
            boolean geometryChanged = registration.bounds == null
                    || registration.state != state
                    || registration.slot != slot
                    || !panelPos.equals(registration.pos);
            if (geometryChanged) {
                registration.state = state;
                registration.pos = panelPos.immutable();
                registration.slot = slot;
                // The negative inflate shrinks the box by the same amount on every side.
                registration.bounds = FactoryPanelConnectionHandler.getBB(state, panel.getPanelPosition())
                        .inflate(-0.01171875);
            }
            // Prewarms again whenever the renderer's cache generation differs from the one this
            // box was last prewarmed for.
            if (geometryChanged || registration.prewarmedGeneration != outlineCacheGeneration) {
                LinkedOutlineBatchRenderer.prewarm(registration.bounds);
                registration.prewarmedGeneration = outlineCacheGeneration;
            }
            if (!playerPos.closerThan(panelPos, OUTLINE_DISTANCE)) {
                continue;
            }
            LinkedOutlineBatchRenderer.add(registration.bounds);
        }
        // Empty sets are dropped so the map never holds keys with no panels.
        if (registrations.isEmpty()) {
            PANELS_BY_FREQUENCY.remove(frequency);
        }
    }

    /**
     * Drains the queue so references to discarded registrations are not processed against the
     * fresh maps later.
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
     * Each queued reference carries its registration, which is taken out of its frequency set; the
     * WeakHashMap has already dropped the REGISTRATIONS entry itself.
     */
    private static void cleanupCollectedPanels() {
        PanelReference reference;
        while ((reference = (PanelReference) COLLECTED_PANELS.poll()) != null) {
            removeRegistration(reference.registration);
        }
    }

    /**
     * Removes registrations whose panel is gone or belongs to another level, dropping any
     * frequency left empty.
     */
    private static void removeRegistrationsOutside(ClientLevel level) {
        Iterator<Map.Entry<UUID, Set<Registration>>> frequencyIterator = PANELS_BY_FREQUENCY.entrySet().iterator();
        while (frequencyIterator.hasNext()) {
            Set<Registration> registrations = frequencyIterator.next().getValue();
            Iterator<Registration> registrationIterator = registrations.iterator();
            while (registrationIterator.hasNext()) {
                Registration registration = registrationIterator.next();
                FactoryPanelBehaviour panel = registration.panel.get();
                if (panel == null || panel.getWorld() != level) {
                    registrationIterator.remove();
                    if (panel != null) {
                        REGISTRATIONS.remove(panel);
                    }
                }
            }
            if (registrations.isEmpty()) {
                frequencyIterator.remove();
            }
        }
    }

    /**
     * Registration does not override equals, so removal matches this exact instance.
     */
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
     * One panel's membership in a frequency set, plus the geometry and prewarm generation cached
     * for it by collect. prewarmedGeneration starts at Long.MIN_VALUE to mark it as not yet
     * prewarmed.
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
            // The registration holds the panel only weakly, while the reference holds the
            // registration strongly, so the registration can still be found and removed after the
            // panel is collected.
            this.panel = new PanelReference(panel, this);
        }
    }

    /**
     * Enqueued in COLLECTED_PANELS once its panel is collected, carrying the registration that
     * cleanupCollectedPanels must remove.
     */
    private static final class PanelReference extends WeakReference<FactoryPanelBehaviour> {
        private final Registration registration;

        private PanelReference(FactoryPanelBehaviour panel, Registration registration) {
            super(panel, COLLECTED_PANELS);
            this.registration = registration;
        }
    }
}
