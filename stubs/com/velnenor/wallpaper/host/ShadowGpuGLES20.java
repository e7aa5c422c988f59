package com.velnenor.wallpaper.host;

import android.opengl.GLES20;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GPU's buffer names, which Robolectric's GLES20 shadow doesn't hand out.
 */
@Implements(GLES20.class)
public class ShadowGpuGLES20 extends ShadowGLES20 {
    static final AtomicInteger sNames = new AtomicInteger();

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = sNames.incrementAndGet();
        }
    }
}
