// Stand-in for Create's LogisticallyLinkedClientHandler (com.simibubi.create.content.logistics.packagerLink): the members the client mixin names; draws nothing.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.UUID;

public class LogisticallyLinkedClientHandler {
    private static UUID previouslyHeldFrequency;

    public static void tick() {
    }
}
