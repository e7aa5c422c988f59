/*
 * Builds one axis-aligned rectangle as GPU buffers: four vertices holding position and texture
 * coordinates, plus six indices forming two triangles. init must run on a thread with a current GL
 * context before render is called. render binds nothing itself, so the caller must bind this index
 * buffer and set up vertex attributes first. clean deletes both buffers.
 */
package com.velnenor.wallpaper.liquid;

import static android.opengl.GLES30.GL_ARRAY_BUFFER;
import static android.opengl.GLES30.GL_ELEMENT_ARRAY_BUFFER;
import static android.opengl.GLES30.GL_STATIC_DRAW;
import static android.opengl.GLES30.glBindBuffer;
import static android.opengl.GLES30.glBufferData;
import static android.opengl.GLES30.glDeleteBuffers;
import static android.opengl.GLES30.glGenBuffers;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class IndexedQuad {
    /**
     * Stays -1 until init runs, and clean deletes only once this is positive.
     */
    private int mVertexBufferHandle = -1;
    private int mIndexBufferHandle = -1;

    public void init(float left, float bottom, float right, float top, float depth) throws Utils.InvalidHandleException {
        int[] handles = {-1, -1};
        glGenBuffers(2, handles, 0);
        mVertexBufferHandle = Utils.verifyHandle(handles[0], "VertexBuffer");
        mIndexBufferHandle = Utils.verifyHandle(handles[1], "IndexBuffer");

        // Five floats per vertex, counter-clockwise from bottom-left; U and V map the corners onto
        // the whole texture, 0 to 1.
        float[] vertexes = {
            // X, Y, Z, U, V
            left, bottom, depth, 0.0f, 0.0f,
            right, bottom, depth, 1.0f, 0.0f,
            right, top, depth, 1.0f, 1.0f,
            left, top, depth, 0.0f, 1.0f
        };

        // Fill the vertexBuffer with the vertices
        glBindBuffer(GL_ARRAY_BUFFER,  mVertexBufferHandle);
        // Direct buffer in native byte order so GL can read it; 20 floats times 4 bytes gives 80
        // bytes.
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertexes.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexes);
        // Rewind so glBufferData reads from the first float, not the end left by put.
        vertexBuffer.position(0);
        glBufferData(GL_ARRAY_BUFFER,  vertexBuffer.capacity() * 4, vertexBuffer, GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER,  0);

        // Fill the indexBuffer with the indices
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER,  mIndexBufferHandle);
        // Triangles (0,1,2) and (0,2,3) split the quad along the bottom-left to top-right
        // diagonal.
        short[] indexes = { 0, 1, 2, 0, 2, 3 };
        ShortBuffer indexBuffer = ByteBuffer.allocateDirect(2 * indexes.length)
            .order(ByteOrder.nativeOrder()).asShortBuffer();
        indexBuffer.put(indexes);
        indexBuffer.position(0);
        // Size in bytes: 6 shorts times 2 gives 12.
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GL_STATIC_DRAW);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER,  0);
    }

    public void clean() {
        // Only the vertex handle is checked, since both handles come from the same glGenBuffers
        // call in init.
        if (mVertexBufferHandle > 0) {
            int[] handles = {mVertexBufferHandle, mIndexBufferHandle};
            glDeleteBuffers(2, handles, 0);
        }
    }

    public void render() {
        // Draws six unsigned-short indices from byte offset 0 of whichever element buffer is
        // bound.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, 0);
    }

    /** VBO handle for the vertex buffer that describes the quad. */
    public int getVertexBufferHandle() {
        return mVertexBufferHandle;
    }

    /** VBO handle for the index buffer that describes the quad. */
    public int getIndexBufferHandle() {
        return mIndexBufferHandle;
    }
}
