package com.velnenor.wallpaper.host;

import android.opengl.GLES30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the GPU's vertex array names, which Robolectric doesn't hand out.
 */
@Implements(GLES30.class)
public class ShadowGpuGLES30 {

    @Implementation
    protected static void glGenVertexArrays(int n, int[] arrays, int offset) {
        ShadowGpuGLES20.glGenBuffers(n, arrays, offset);
    }
}
