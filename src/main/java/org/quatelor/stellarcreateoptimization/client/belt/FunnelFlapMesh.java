/*
 * Turns a belt-style vertex source describing a funnel flap at rest into a 64-byte-per-vertex
 * mesh. build checks the source's vertices, fills a native CPU mirror from the baked template plus
 * the source's colour and light, and uploads the same bytes once into a static VertexBuffer.
 * replay draws flaps four at a time: it applies each group's light to a scratch copy of the mirror
 * and packs each flap's transform and data into the integer rows passed to
 * BeltShadowInstanceReplay.draw. The mesh owns both the GPU buffer and the mirror and frees them
 * in close.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

/** Complete rest-pose flap CPU mirror backed by one immutable GPU replay template. */
final class FunnelFlapMesh implements AutoCloseable {
	/**
	 * Per-vertex byte layout: position floats at 0, colour at 12, UV0 floats at 16, packed light
	 * at 24, normal floats at 28, mid texture coordinate at 40 and tangent at 48, ending at 64.
	 */
	static final int STRIDE = 64;
	/**
	 * The three custom float elements are registered under fresh ids at class load, and build
	 * refuses to run if the format's total size differs from STRIDE.
	 */
	private static final VertexFormat FORMAT = VertexFormat.builder()
		.add("Position", VertexFormatElement.POSITION).add("Color", VertexFormatElement.COLOR).add("UV0", VertexFormatElement.UV0).add("UV2", VertexFormatElement.UV2)
		.add("Normal", register(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.NORMAL, 3, 0))
		.add("mc_midTexCoord", register(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 2, 0))
		.add("at_tangent", register(VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4, 0)).build();
	/**
	 * geometry is the native rest-pose mirror, owned by this mesh and freed in close; vertices is
	 * the vertex count it holds.
	 */
	final VertexBuffer buffer; final ByteBuffer geometry; final int vertices; final long bytes;

	private FunnelFlapMesh(VertexBuffer buffer, ByteBuffer geometry, int vertices) {
		this.buffer = buffer; this.geometry = geometry; this.vertices = vertices; this.bytes = vertices * 134L;
	}

	/**
	 * Scans upward from id 0 for the first unused element id and registers there; ids up to 31 are
	 * usable, and running past 31 throws during class initialisation.
	 */
	private static VertexFormatElement register(VertexFormatElement.Type type, VertexFormatElement.Usage usage, int count, int element) {
		int id = 0; while (VertexFormatElement.byId(id) != null) if (++id >= 32) throw new IllegalStateException("Too many VertexFormatElements");
		return VertexFormatElement.register(id, element, type, usage, count);
	}

	static FunnelFlapMesh build(BeltBodyVboSource source) {
		int count = source.stellar$beltVertexCount();
		// Quads need a positive vertex count that is a multiple of four; more than 16384 vertices,
		// or a layout not matching STRIDE, returns null.
		if (count <= 0 || count > 16384 || (count & 3) != 0 || FORMAT.getVertexSize() != STRIDE) return null;
		// Every vertex must have no overlay, the top bit clear in both 16-bit halves of its packed
		// light, and coordinates within 1024 on each axis; one failing vertex rejects the whole
		// mesh.
		for (int i = 0; i < count; ++i) if (source.stellar$beltOverlay(i) != OverlayTexture.NO_OVERLAY || (source.stellar$beltLight(i) & 0x80008000) != 0
			|| Math.abs(source.stellar$beltX(i)) > 1024.0F || Math.abs(source.stellar$beltY(i)) > 1024.0F
			|| Math.abs(source.stellar$beltZ(i)) > 1024.0F) return null;
		BeltBulkVertexWriter.BakedTemplate template = BeltBulkVertexWriter.getOrBake(source); if (template == null) return null;
		ByteBuffer mirror = MemoryUtil.memAlloc(count * STRIDE); VertexBuffer buffer = null;
		// The upload changes the bound vertex array and array buffer, so both are saved here and
		// restored in finally.
		int vao = GL11C.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING), vbo = GL11C.glGetInteger(GL15C.GL_ARRAY_BUFFER_BINDING);
		try {
			for (int i = 0; i < count; ++i) {
				// vertexData holds 5 floats per vertex (x, y, z, u, v) and quadData 9 floats per
				// quad, shared by its four vertices; vertex 5 gives o = 320, v = 25 and q = 9, the
				// second quad.
				int o = i * STRIDE, v = i * 5, q = i / 4 * 9;
				for (int a = 0; a < 3; ++a) {
					mirror.putFloat(o + a * 4, template.vertexData[v + a]);
					// quadData[q+2..q+4] fills the normal; [q] and [q+1] fill the mid texture
					// coordinate and [q+5..q+8] the tangent below.
					mirror.putFloat(o + 28 + a * 4, template.quadData[q + 2 + a]);
				}
				mirror.putInt(o + 12, source.stellar$beltColor(i));
				mirror.putFloat(o + 16, template.vertexData[v + 3]);
				mirror.putFloat(o + 20, template.vertexData[v + 4]);
				mirror.putInt(o + 24, source.stellar$beltLight(i));
				mirror.putFloat(o + 40, template.quadData[q]);
				mirror.putFloat(o + 44, template.quadData[q + 1]);
				for (int a = 0; a < 4; ++a) mirror.putFloat(o + 48 + a * 4, template.quadData[q + 5 + a]);
			}
			// The builder receives the mirror's bytes verbatim, so the GPU and CPU copies match;
			// the 256-byte floor only sets the builder's initial size.
			try (ByteBufferBuilder builder = new ByteBufferBuilder(Math.max(256, mirror.capacity()))) {
				MemoryUtil.memCopy(MemoryUtil.memAddress(mirror), builder.reserve(mirror.capacity()), mirror.capacity());
				ByteBufferBuilder.Result result = builder.build(); if (result == null) throw new IllegalStateException("Empty funnel template upload");
				VertexFormat.Mode mode = VertexFormat.Mode.QUADS;
				// For QUADS the index count is 6 per 4 vertices, e.g. 12 for 8 vertices, and least
				// picks the smallest index type that can address count vertices.
				MeshData rendered = new MeshData(result, new MeshData.DrawState(FORMAT, count, mode.indexCount(count), mode, VertexFormat.IndexType.least(count)));
				buffer = new VertexBuffer(VertexBuffer.Usage.STATIC); buffer.bind(); buffer.upload(rendered);
			}
			// Nulling the locals hands ownership to the mesh, so the finally block frees them only
			// when an exception left them unowned.
			FunnelFlapMesh mesh = new FunnelFlapMesh(buffer, mirror, count); buffer = null; mirror = null; return mesh;
		} finally {
			if (buffer != null) buffer.close(); if (mirror != null) MemoryUtil.memFree(mirror);
			GlStateManager._glBindVertexArray(vao); GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo); BufferUploader.invalidate();
		}
	}

	/**
	 * instances holds 20 floats per flap, read in groups of four flaps; each group's light comes
	 * from floats 12 and 13 of its first flap.
	 */
	void replay(float[] instances, int count) {
		ByteBuffer lit = MemoryUtil.memAlloc(geometry.capacity());
		try {
			MemoryUtil.memCopy(MemoryUtil.memAddress(geometry), MemoryUtil.memAddress(lit), geometry.capacity());
			int[] ordinary = new int[80];
			for (int o = 0; o < count; o += 4) {
				// For example, floats 240 and 15 give light 240 | 15 << 16 = 0xF00F0.
				int row = o * 20, light = (int) instances[row + 12] | (int) instances[row + 13] << 16;
				// Reading the rest light from geometry rather than lit makes each group start from
				// the baked value, so no group inherits an earlier group's brighter light.
				for (int r = 0; r < vertices; ++r) lit.putInt(r * STRIDE + 24, SuperByteBuffer.maxLight(geometry.getInt(r * STRIDE + 24), light));
				for (int flap = 0; flap < 4; ++flap) {
					int src = row + flap * 20, dst = flap * 20;
					// Each flap fills 20 ints: 0–11 are the raw float bits of its transform, 16–18
					// are integer-converted, and 19 packs two 16-bit values low then high; slots
					// 12–15 are never written and stay zero.
					for (int i = 0; i < 12; ++i) ordinary[dst + i] = Float.floatToRawIntBits(instances[src + i]);
					for (int i = 0; i < 3; ++i) ordinary[dst + 16 + i] = (int) instances[src + 16 + i];
					ordinary[dst + 19] = (int) instances[src + 14] & 0xFFFF | ((int) instances[src + 15] & 0xFFFF) << 16;
				}
				// A false result for geometry that build already accepted is raised as an error
				// rather than skipped.
				if (!BeltShadowInstanceReplay.draw(lit, vertices, ordinary, 4)) throw new IllegalStateException("Accepted funnel flap geometry could not be replayed");
			}
		} finally { MemoryUtil.memFree(lit); }
	}

	/**
	 * The native mirror is freed even if closing the GPU buffer throws.
	 */
	@Override public void close() {
		try { buffer.close(); }
		finally { MemoryUtil.memFree(geometry); }
	}
}
