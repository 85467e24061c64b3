/*
 * Sizes, fills and uploads a static vertex buffer from a BufferBuilder, and makes sure the
 * builder's native memory is released. Callers take an UploadScope from begin, write through
 * builder(), call finishUpload once to get the VertexBuffer, and close the scope in every case,
 * for example with try-with-resources. The scope records which resource it still owns (the
 * rendered buffer or the VertexBuffer being built) so that close releases only what has not been
 * handed on.
 */
package org.quatelor.stellarcreateoptimization.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.irisshaders.batchedentityrendering.impl.MemoryTrackingBuffer;

/**
 * Short-lived BufferBuilder-to-VertexBuffer upload scope.
 *
 * <p>Call {@link #builderAllocationBytes(int, VertexFormat)} before allocation to get the
 * constructor capacity passed to {@link BufferBuilder}, enforce the buffer size limit, and
 * compute the allocation size without allocating.</p>
 */
public final class StaticVboUploader {
	private static final int BUFFER_BUILDER_ALLOCATION_MULTIPLIER = 6;
	private static final int MAX_BUFFER_BYTES = Integer.MAX_VALUE - 1;

	private StaticVboUploader() {
	}

	public static UploadScope begin(int vertexCount, VertexFormat format) {
		return new UploadScope(vertexCount, format);
	}

	/**
	 * Rounds the byte need up to a multiple of the multiplier. For example, 4 vertices of stride
	 * 28 need 112 bytes plus 28 of headroom, which is 140; the capacity is (140+5)/6 = 24 and the
	 * method returns 144. Exact arithmetic throws ArithmeticException on overflow.
	 */
	public static long builderAllocationBytes(int vertexCount, VertexFormat format) {
		if (vertexCount <= 0) {
			throw new IllegalArgumentException("Static VBO upload requires at least one vertex");
		}
		int stride = format.m_86020_();
		long vertexBytes = Math.multiplyExact((long) vertexCount, stride);
		// Reserve one extra vertex of headroom beyond the vertex data.
		long requiredBytes = Math.addExact(vertexBytes, stride);
		if (requiredBytes > MAX_BUFFER_BYTES) {
			throw new IllegalArgumentException("Static VBO exceeds BufferBuilder capacity");
		}
		long constructorCapacity = (requiredBytes + BUFFER_BUILDER_ALLOCATION_MULTIPLIER - 1L)
			/ BUFFER_BUILDER_ALLOCATION_MULTIPLIER;
		return constructorCapacity * BUFFER_BUILDER_ALLOCATION_MULTIPLIER;
	}

	public static final class UploadScope implements AutoCloseable {
		private final BufferBuilder builder;
		private final MemoryTrackingBuffer tracked;
		private BufferBuilder.RenderedBuffer rendered;
		private VertexBuffer vertexBuffer;
		private boolean finished;
		private boolean closed;

		private UploadScope(int vertexCount, VertexFormat format) {
			long allocatedBytes = builderAllocationBytes(vertexCount, format);
			int constructorCapacity = Math.toIntExact(
				allocatedBytes / BUFFER_BUILDER_ALLOCATION_MULTIPLIER
			);
			this.builder = new BufferBuilder(constructorCapacity);
			// This is the same object as builder. The cast throws ClassCastException if the
			// runtime BufferBuilder is not a MemoryTrackingBuffer.
			this.tracked = (MemoryTrackingBuffer) this.builder;
			boolean started = false;
			try {
				this.builder.m_166779_(VertexFormat.Mode.QUADS, format);
				started = true;
			} finally {
				// If starting the builder throws, the buffer is freed here, because the caller
				// never receives a scope it could close.
				if (!started) {
					this.tracked.freeAndDeleteBuffer();
				}
			}
		}

		public BufferBuilder builder() {
			if (this.closed || this.finished) {
				throw new IllegalStateException("Static VBO upload scope is no longer writable");
			}
			return this.builder;
		}

		public VertexBuffer finishUpload() {
			if (this.closed || this.finished) {
				throw new IllegalStateException("Static VBO upload scope was already consumed");
			}
			// The scope is marked finished before the builder is finished, so a failure cannot be
			// retried against half-consumed state.
			this.finished = true;
			this.rendered = this.builder.m_231175_();
			if (this.rendered == null) {
				throw new IllegalStateException("Static VBO upload produced no rendered buffer");
			}
			boolean bound = false;
			VertexBuffer result;
			try {
				this.vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
				bound = true;
				this.vertexBuffer.m_85921_();
				// The field is cleared before the rendered buffer is handed over, so close will
				// not release data the VertexBuffer now owns. Until then, vertexBuffer stays in
				// its field so that close can close it if the upload throws.
				BufferBuilder.RenderedBuffer owned = this.rendered;
				this.rendered = null;
				this.vertexBuffer.m_231221_(owned);
				result = this.vertexBuffer;
			} finally {
				if (bound) {
					VertexBuffer.m_85931_();
				}
			}
			// Once the upload succeeds, the caller owns the buffer, so close must leave it alone.
			this.vertexBuffer = null;
			return result;
		}

		@Override
		public void close() {
			// A repeated close does nothing. The nested finally blocks run every release step even
			// if an earlier one throws, and the tracked buffer is freed last.
			if (this.closed) {
				return;
			}
			this.closed = true;
			try {
				if (this.rendered != null) {
					this.rendered.m_231200_();
				}
			} finally {
				try {
					if (this.vertexBuffer != null) {
						this.vertexBuffer.close();
					}
				} finally {
					this.tracked.freeAndDeleteBuffer();
				}
			}
		}
	}
}
