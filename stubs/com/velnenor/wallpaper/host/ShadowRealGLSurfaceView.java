package com.velnenor.wallpaper.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Replaces Robolectric's own GLSurfaceView shadow, which skips the view's constructor, onPause and
 * onResume, so that the real view and its GL thread run.
 */
@Implements(GLSurfaceView.class)
public class ShadowRealGLSurfaceView extends ShadowSurfaceView {
}
