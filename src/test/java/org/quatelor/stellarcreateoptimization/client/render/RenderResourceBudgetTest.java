/*
 * Exercises the per-frame accounting in RenderResourceBudget. tryBuild hands out a BuildTicket
 * drawn from a per-frame upload budget that only beginFrame refills. tryRetain hands out a Lease
 * counted against a retention cap. beginFrame reports Pressure only when a refused retain was
 * blocked by what is already held. hold records every granted handle, and release closes them all
 * and starts a new frame, so usage never carries from one test into the next.
 */
package org.quatelor.stellarcreateoptimization.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RenderResourceBudgetTest {
    /**
     * The sizes used here put the frame's upload budget at 8 MiB and the retention cap at 128 MiB.
     */
    private static final long MIB = 1024L * 1024L;
    /**
     * Every non-null ticket or lease that a test was granted, closed after the test.
     */
    private final List<AutoCloseable> held = new ArrayList<>();

    @AfterEach
    void release() throws Exception {
        for (AutoCloseable closeable : held) {
            closeable.close();
        }
        // A new frame clears the refused-retain record and restores the full upload budget for the
        // next test.
        RenderResourceBudget.beginFrame();
    }

    @Test
    void buildsShareTheFramesStaticUploadBudget() {
        RenderResourceBudget.beginFrame();
        RenderResourceBudget.BuildTicket first = hold(RenderResourceBudget.tryBuild(8 * MIB, 0, 0));
        assertNotNull(first);
        // The first ticket used the whole 8 MiB, so even one more byte is refused in this frame.
        assertNull(RenderResourceBudget.tryBuild(1, 0, 0));
        first.close();
        // Closing returns the retained bytes, not the frame's upload budget.
        assertNull(RenderResourceBudget.tryBuild(1, 0, 0));
        RenderResourceBudget.beginFrame();
        assertNotNull(hold(RenderResourceBudget.tryBuild(1, 0, 0)));
        // With one byte already spent, a zero-byte build is refused too. A 9 MiB build would
        // exceed the full budget even in a fresh frame.
        assertNull(RenderResourceBudget.tryBuild(0, 0, 0));
        assertNull(RenderResourceBudget.tryBuild(9 * MIB, 0, 0));
    }

    @Test
    void onlyRetainsBlockedByCurrentRetentionBecomePressure() {
        RenderResourceBudget.beginFrame();
        // 129 MiB is over the cap by itself, so this refusal does not count as pressure and the
        // next frame is inactive.
        assertNull(RenderResourceBudget.tryRetain(129 * MIB, 0));
        assertFalse(RenderResourceBudget.beginFrame().active());

        RenderResourceBudget.Lease full = hold(RenderResourceBudget.tryRetain(128 * MIB, 0));
        assertNotNull(full);
        assertNull(RenderResourceBudget.tryRetain(MIB, 0));
        // The 1 MiB refusal happened only because 128 MiB is held, so the next frame reports GPU
        // pressure but no CPU pressure.
        RenderResourceBudget.Pressure pressure = RenderResourceBudget.beginFrame();
        assertTrue(pressure.needsGpu());
        assertFalse(pressure.needsCpu());
        full.close();
        // The Pressure object already returned stops reporting GPU need once the lease closes, so
        // it follows live retention rather than keeping a snapshot.
        assertFalse(pressure.needsGpu());
        assertFalse(RenderResourceBudget.beginFrame().active());
    }

    @Test
    void ticketsHoldScratchAndReleaseUncommittedRetention() {
        RenderResourceBudget.beginFrame();
        // While this ticket is open, its reservation blocks even the smallest canStartBuild check.
        RenderResourceBudget.BuildTicket ticket = hold(RenderResourceBudget.tryBuild(MIB, MIB, 64 * MIB));
        assertNotNull(ticket);
        assertFalse(RenderResourceBudget.canStartBuild(1, 0, 1));
        // commit turns the ticket's retention into a Lease that outlives the ticket. Closing the
        // ticket then frees its scratch, so a new build may start.
        RenderResourceBudget.Lease kept = hold(ticket.commit());
        ticket.close();
        assertTrue(RenderResourceBudget.canStartBuild(1, 0, 1));
        // A ticket commits at most once and cannot commit after it is closed.
        assertThrows(IllegalStateException.class, ticket::commit);
        // The committed lease still holds its bytes, so a full 128 MiB retain does not fit.
        assertNull(RenderResourceBudget.tryRetain(128 * MIB, 0));
        kept.close();
        // A second close of the same lease is tolerated, and the full 128 MiB retain that follows
        // shows the bytes were not released twice.
        kept.close();
        assertNotNull(hold(RenderResourceBudget.tryRetain(128 * MIB, 128 * MIB)));

        assertNull(RenderResourceBudget.tryBuild(MIB, 0, 0));
    }

    private <T extends AutoCloseable> T hold(T closeable) {
        // Refused requests return null and are not recorded, so tests can pass any result through
        // hold.
        if (closeable != null) {
            held.add(closeable);
        }
        return closeable;
    }
}
