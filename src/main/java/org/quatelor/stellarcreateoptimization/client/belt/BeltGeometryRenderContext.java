/*
 * Tracks, for each belt render in progress, whether its body geometry is being emitted and whether
 * it should be skipped, on a shared static stack so nested renders keep their own state. begin
 * pushes a pooled State, records the belt and marks the body active; finishBody clears that flag,
 * and end pops the state. Every begin needs a matching end. The query methods read only the top
 * state, and return false or null when nothing is pushed. When the mod check is true, begin pushes
 * nothing, so every query sees an empty stack.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import net.neoforged.fml.loading.LoadingModList;

public final class BeltGeometryRenderContext {
    private static final ContextStack CONTEXTS = new ContextStack();

    // Body tracking is disabled entirely when Iris Flywheel is loaded.
    private static final boolean IRIS_FLYWHEEL_LOADED = LoadingModList.get().getModFileById("irisflw") != null;

    private BeltGeometryRenderContext() {
    }

    public static void begin(BeltBlockEntity belt) {
        if (IRIS_FLYWHEEL_LOADED) {
            return;
        }
        State state = CONTEXTS.push();
        state.belt = belt;
        state.bodyActive = true;
        // The skip flag can only be set during the shadow pass, and only when the shadow cull
        // cache rejects this belt.
        state.skipBody = BeltGeometryRenderBatch.isShadowPass() && BeltShadowCullCache.shouldCull(belt);
    }

    public static boolean shouldSkipBody() {
        State state = current();
        return state != null && state.skipBody;
    }

    public static boolean isBodyActive() {
        State state = current();
        // A skipped body never counts as active, even before finishBody is called.
        return state != null && state.bodyActive && !state.skipBody;
    }

    public static BeltBlockEntity currentBelt() {
        State state = current();
        return state == null ? null : state.belt;
    }

    /**
     * Gives exactly the isBodyActive result.
     */
    public static boolean captureBodyCall() {
        return isBodyActive();
    }

    public static void finishBody() {
        State state = current();
        if (state == null || !state.bodyActive) {
            return;
        }
        // Only the active flag is cleared, so shouldSkipBody and currentBelt still answer for this
        // belt until end is called.
        state.bodyActive = false;
    }

    public static void end() {
        // Calling end with nothing pushed, such as every call while the mod check is true, does
        // nothing.
        State state = CONTEXTS.current();
        if (state == null) {
            return;
        }
        CONTEXTS.pop();
    }

    private static State current() {
        return CONTEXTS.current();
    }

    /**
     * Reusable States are kept in an array that doubles when full. For example, a third nested
     * push grows it from 2 to 4 slots, and slots 2 and 3 get fresh States.
     */
    private static final class ContextStack {
        private State[] states = {new State(), new State()};
        private int depth;

        State push() {
            if (this.depth == this.states.length) {
                State[] expanded = new State[this.states.length * 2];
                System.arraycopy(this.states, 0, expanded, 0, this.states.length);
                for (int index = this.states.length; index < expanded.length; index++) {
                    expanded[index] = new State();
                }
                this.states = expanded;
            }
            State state = this.states[this.depth++];
            // Both push and pop reset the slot, so a reused State never carries an earlier belt or
            // its flags.
            state.reset();
            return state;
        }

        State current() {
            return this.depth == 0 ? null : this.states[this.depth - 1];
        }

        void pop() {
            if (this.depth == 0) {
                return;
            }
            this.states[--this.depth].reset();
        }
    }

    private static final class State {
        private BeltBlockEntity belt;
        private boolean bodyActive;
        private boolean skipBody;

        void reset() {
            this.belt = null;
            this.bodyActive = false;
            this.skipBody = false;
        }
    }
}
