// Stand-in for Iris's FullyBufferedMultiBufferSource (net.irisshaders.batchedentityrendering.impl): buffers nothing.
package net.irisshaders.batchedentityrendering.impl;

import net.minecraft.client.renderer.MultiBufferSource;

public class FullyBufferedMultiBufferSource extends MultiBufferSource.BufferSource {
}
