/*
 * Declares one accessor through which an implementing class hands out its Blaze Burner
 * TemplateMesh.
 */
package org.quatelor.stellarcreateoptimization.client.blazeburner;

import net.createmod.catnip.render.TemplateMesh;

public interface BlazeBurnerTemplateAccess {
    TemplateMesh stellar$getBlazeBurnerTemplate();
}
