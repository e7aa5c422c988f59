package com.velnenor.wallpaper.host;

import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for EGL, which Robolectric can't reach: GLSurfaceView's EglHelper gets a surface and a
 * context that draw nowhere, so the real GL thread runs the renderer. Each swap is a frame drawn.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
    /** Frames drawn since the last reset. */
    public static final AtomicInteger sFrames = new AtomicInteger();

    @Implementation
    protected void start() {
    }

    @Implementation
    protected boolean createSurface() {
        return true;
    }

    @Implementation
    protected GL createGL() {
        return null;
    }

    @Implementation
    protected int swap() {
        sFrames.incrementAndGet();
        return EGL10.EGL_SUCCESS;
    }

    @Implementation
    protected void destroySurface() {
    }

    @Implementation
    protected void finish() {
    }

    @Resetter
    public static void reset() {
        sFrames.set(0);
    }
}
