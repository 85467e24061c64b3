/*
 * Calls the two private wrapper methods of SingleAxisRotatingVisualMixin by reflection, in tick
 * order. Counting Operation lambdas take the place of the wrapped setColor and setChanged calls.
 * The first tick writes and marks the color. The same RGB with a different alpha writes and marks
 * nothing. A one-step change in the blue byte writes and marks again.
 */
package org.quatelor.stellarcreateoptimization.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.kinetics.base.RotatingInstance;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.createmod.catnip.theme.Color;

import org.junit.jupiter.api.Test;

class SingleAxisRotatingVisualMixinTest {
    /**
     * These fields are incremented by the lambdas. Each test starts them at zero because JUnit
     * makes a new instance per test method.
     */
    private int colorWrites;
    private int changes;

    @Test
    void unchangedColorIsNeitherWrittenNorUploaded() throws Throwable {
        SingleAxisRotatingVisualMixin visual = new SingleAxisRotatingVisualMixin() { };
        RotatingInstance instance = new RotatingInstance();
        // args[0] is the instance and args[1] the color. The write is passed through, so the
        // instance really holds the last color written.
        Operation<RotatingInstance> setColor = args -> {
            colorWrites++;
            return ((RotatingInstance) args[0]).setColor((Color) args[1]);
        };
        Operation<Void> setChanged = args -> {
            changes++;
            return null;
        };

        tick(visual, instance, new Color(0x12FF80), setColor, setChanged);
        // Alpha is ignored: only the RGB bytes are compared.
        tick(visual, instance, new Color(0xFF12FF80), setColor, setChanged);
        assertEquals(1, colorWrites);
        assertEquals(1, changes);
        // Only the lowest byte differs from the earlier color, and that is enough for a second
        // write and a second mark.
        tick(visual, instance, new Color(0x12FF81), setColor, setChanged);
        assertEquals(2, colorWrites);
        assertEquals(2, changes);
    }

    /** The two wrappers in the order tick calls them. */
    private static void tick(SingleAxisRotatingVisualMixin visual, RotatingInstance instance, Color color,
            Operation<RotatingInstance> setColor, Operation<Void> setChanged) throws Throwable {
        invoke(visual, "stellar$writeColorOnlyWhenChanged", instance, color, setColor);
        invoke(visual, "stellar$markColorChangeOnlyWhenNeeded", instance, setChanged);
    }

    /**
     * Takes the first declared method with that name, whatever its parameters, so overloads
     * sharing a name are never tried. The cause of an InvocationTargetException is rethrown, so
     * failures inside the mixin surface as themselves.
     */
    private static void invoke(Object target, String name, Object... args) throws Throwable {
        for (Method method : SingleAxisRotatingVisualMixin.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    method.invoke(target, args);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause();
                }
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
