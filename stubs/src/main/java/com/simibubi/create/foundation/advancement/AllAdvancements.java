// Stand-in for Create's AllAdvancements (com.simibubi.create.foundation.advancement): the advancements this project names.
package com.simibubi.create.foundation.advancement;

public class AllAdvancements {
    public static final CreateAdvancement COGS = new CreateAdvancement();
}