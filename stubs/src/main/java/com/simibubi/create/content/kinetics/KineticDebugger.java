// Stand-in for Create's KineticDebugger (com.simibubi.create.content.kinetics): called members only; the debugger is never active.
package com.simibubi.create.content.kinetics;

public class KineticDebugger {
    public static boolean isActive() {
        return false;
    }
}
