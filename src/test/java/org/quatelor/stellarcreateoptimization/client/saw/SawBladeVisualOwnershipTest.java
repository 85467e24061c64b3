/*
 * Tests the protocol that decides which visual owns a saw's blade. A Token wraps an owner
 * callback, and claim installs a token in the saw's owner slot. When a different owner claims, the
 * previous owner is asked to release, while the same owner claiming again replaces its token
 * silently. clear removes a token only if it is still the installed one. OwnedSaw backs the slot
 * with an AtomicReference, whose compareAndSet is what makes stale clears fail.
 */
package org.quatelor.stellarcreateoptimization.client.saw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.saw.SawBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class SawBladeVisualOwnershipTest {
    @Test
    void aNewOwnerReleasesTheOldAndStaleClearsAreIgnored() {
        OwnedSaw saw = new OwnedSaw();
        List<SawBladeVisualOwnership.Token> released = new ArrayList<>();
        // Like the blade visual, an owner asked to release clears its own token.
        SawBladeVisualOwner first = token -> {
            released.add(token);
            SawBladeVisualOwnership.clear(saw, token);
        };
        // The second owner only records release requests and never clears itself, so its token
        // stays until the explicit clear further down.
        SawBladeVisualOwner second = released::add;
        SawBladeVisualOwnership.Token firstToken = new SawBladeVisualOwnership.Token(first, null, false);
        SawBladeVisualOwnership.Token secondToken = new SawBladeVisualOwnership.Token(second, null, false);

        assertTrue(SawBladeVisualOwnership.claim(saw, firstToken));
        assertSame(firstToken, saw.stellar$getSawBladeVisualOwner());
        // The same owner replaces its own token without a release.
        SawBladeVisualOwnership.Token renewed = new SawBladeVisualOwnership.Token(first, null, true);
        assertTrue(SawBladeVisualOwnership.claim(saw, renewed));
        // Re-claiming by the same owner triggered no release callback.
        assertTrue(released.isEmpty());

        assertTrue(SawBladeVisualOwnership.claim(saw, secondToken));
        // The release went to the token that was actually installed, the renewed one, not to
        // firstToken.
        assertEquals(List.of(renewed), released);
        assertSame(secondToken, saw.stellar$getSawBladeVisualOwner());

        // firstToken is no longer installed, so this clear is stale and leaves secondToken in
        // place.
        SawBladeVisualOwnership.clear(saw, firstToken);
        assertSame(secondToken, saw.stellar$getSawBladeVisualOwner());
        SawBladeVisualOwnership.clear(saw, secondToken);
        assertNull(saw.stellar$getSawBladeVisualOwner());
    }

    @Test
    void anOwnedBladeCancelsTheRendererDrawUntilReleasedButNoLongerOwnsThePass() {
        OwnedSaw saw = new OwnedSaw();
        assertFalse(SawBladeVisualOwnership.shouldCancelOriginal(saw));

        // This owner ignores release requests, so its token stays installed for the rest of the
        // test.
        SawBladeVisualOwnership.Token token = new SawBladeVisualOwnership.Token(ignored -> { }, null, false);
        SawBladeVisualOwnership.claim(saw, token);
        // Outside a Colorwheel world the environment no longer matches: a release is requested
        // once, and the visual keeps the blade until it handles that request.
        assertTrue(SawBladeVisualOwnership.shouldCancelOriginal(saw));
        assertTrue(token.releaseRequested());
        // requestRelease returns false once a release has already been requested, so the request
        // is made only once.
        assertFalse(token.requestRelease());
        assertTrue(SawBladeVisualOwnership.shouldCancelOriginal(saw));
        assertFalse(SawBladeVisualOwnership.ownsCurrentRenderPass(saw));
        // The saw does not own the current pass, so capture returns null.
        assertNull(SawBladeVisualOwnership.capture(saw));
    }

    /**
     * The owner slot the blade-ownership mixin adds to saws.
     */
    private static final class OwnedSaw extends SawBlockEntity implements SawBladeVisualAccess {
        /**
         * The slot compares tokens by reference, which is the basis of the compare-and-set checks
         * in claim and clear.
         */
        private final AtomicReference<SawBladeVisualOwnership.Token> owner = new AtomicReference<>();

        OwnedSaw() {
            super(null, BlockPos.ZERO, new Block().defaultBlockState());
        }

        @Override
        public SawBladeVisualOwnership.Token stellar$getSawBladeVisualOwner() {
            return owner.get();
        }

        @Override
        public boolean stellar$compareAndSetSawBladeVisualOwner(SawBladeVisualOwnership.Token expected,
                SawBladeVisualOwnership.Token updated) {
            // Returns false, and leaves the slot unchanged, when it holds a token other than the
            // expected one.
            return owner.compareAndSet(expected, updated);
        }
    }
}
