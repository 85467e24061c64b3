// Stand-in for Iris's TransparencyType (net.irisshaders.batchedentityrendering.impl): the batch groups by transparency.
package net.irisshaders.batchedentityrendering.impl;

public enum TransparencyType {
    OPAQUE,
    OPAQUE_DECAL,
    GENERAL_TRANSPARENT,
    DECAL,
    WATER_MASK,
    LINES
}
